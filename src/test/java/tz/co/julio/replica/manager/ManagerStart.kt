package tz.co.julio.replica.manager

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.IdlingRegistry
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/**
 * The program's start (README): ManagerApp and ManagerActivity under Robolectric, against the
 * server replacement, driven by the steps in -Dmanager.steps ("type LABEL=TEXT", "tap TEXT",
 * "toggle", "wait TEXT", separated by ";"; a list is scrolled to the text that a step names), printing what the screen shows after each step; with
 * -Dmanager.png=FILE (and native graphics) it also draws the screen into a PNG.
 */
@RunWith(ManagerTestRunner::class)
class ManagerStart {
    @get:Rule val compose = createAndroidComposeRule<ManagerActivity>()

    @Test
    fun start() {
        IdlingRegistry.getInstance().register(DialogWindowsSettled)
        compose.waitForIdle()
        println("== start\n${screenText(compose)}")
        System.getProperty("manager.steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty).forEach { step ->
            val (verb, rest) = step.substringBefore(' ') to step.substringAfter(' ', "")
            when (verb) {
                "type" -> compose.onNodeWithText(rest.substringBefore('=')).apply { runCatching { performScrollTo() } }.performTextInput(rest.substringAfter('='))
                "tap" -> {
                    runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(rest)) }
                    compose.onAllNodesWithText(rest).onFirst().apply { runCatching { performScrollTo() } }.performClick()
                }
                "toggle" -> compose.onAllNodes(isToggleable()).onFirst().apply { runCatching { performScrollTo() } }.performClick()
                "wait" -> compose.waitUntil(15_000) {
                    runCatching { compose.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(rest, substring = true)) }
                    compose.onAllNodesWithText(rest, substring = true).fetchSemanticsNodes().isNotEmpty()
                }
                else -> error("Unknown step: $step")
            }
            compose.waitForIdle()
            Thread.sleep(500)
            compose.waitForIdle()
            println("== $step\n${screenText(compose)}")
        }
        System.getProperty("manager.png")?.let { path ->
            val root = compose.activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(path).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screen drawn into $path")
        }
    }
}
