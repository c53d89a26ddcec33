package tz.co.julio.replica.manager

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import tz.co.julio.replica.stub.ManagerStubServer

/** What the screen shows, as text: each text, field value and described image, one a line, in screen order. */
fun screenText(compose: ComposeTestRule): String {
    val lines = mutableListOf<String>()
    fun visit(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { lines += "[${it.text}]" }
        node.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { lines += "($it)" }
        node.children.forEach(::visit)
    }
    compose.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::visit)
    return lines.joinToString("\n")
}

/**
 * Registered with Espresso, it settles the Compose content of every window but the activity's own
 * each time a test waits for the screen. Robolectric never marks a dialog's window visible, so it is
 * never drawn, and a text field in it keeps a measure pending that only drawing would settle.
 * Measuring and placing it here settles it without drawing, which in Robolectric's default graphics
 * mode fails on the first icon.
 */
object DialogWindowsSettled : IdlingResource {
    override fun getName() = "dialog windows settled"
    override fun registerIdleTransitionCallback(callback: IdlingResource.ResourceCallback?) = Unit

    override fun isIdleNow(): Boolean {
        val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        (global.javaClass.getMethod("getWindowViews").invoke(global) as List<*>).filterIsInstance<View>()
            .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION }.forEach(::settle)
        return true
    }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun settle(view: View) {
        if (view is ViewRootForTest && view.hasPendingMeasureOrLayout) view.measureAndLayoutForTest()
        if (view is ViewGroup) view.children.forEach(::settle)
    }
}

/**
 * What the screen tests share: the app, Amina Crafts' id, and finding, waiting for, tapping and
 * typing into what the screen shows, the way a person would.
 */
abstract class ManagerScreenTest {
    abstract val compose: ComposeTestRule
    protected val app = ApplicationProvider.getApplicationContext<ManagerApp>()
    protected val crafts = "f2c18f5b-e13a-4ca6-85b6-0cb8b0c41ae1"
    /** The server replacement, back at its seed for each test. */
    protected val server = ManagerStubServer.shared().apply { reset() }

    init { IdlingRegistry.getInstance().register(DialogWindowsSettled) }

    /** Where sheets stand over pages: every list is scrolled, the top one first, and the last match is tapped. */
    protected open val topmost = false

    protected fun named(text: String) = hasText(text) or hasContentDescription(text)

    protected fun has(text: String) = compose.onAllNodes(named(text)).fetchSemanticsNodes().isNotEmpty()

    /** Waits until [matcher] finds a node, scrolling the lists toward it; fails with what the screen shows. */
    private fun await(matcher: SemanticsMatcher, what: String) = runCatching {
        compose.waitUntil(30_000) {
            if (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
                val lists = compose.onAllNodes(hasScrollToNodeAction())
                (if (topmost) lists.fetchSemanticsNodes().indices.reversed() else 0..0).forEach { runCatching { lists[it].performScrollToNode(matcher) } }
            }
            compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
        }
    }.getOrElse { throw AssertionError("\"$what\" not shown in:\n${screenText(compose)}", it) }

    protected fun see(text: String) = await(named(text), text)

    protected fun tap(text: String) {
        see(text)
        compose.waitUntil(30_000) {
            runCatching { compose.onAllNodes(named(text)).run { if (topmost) onLast() else onFirst() }.apply { runCatching { performScrollTo() } }.performClick() }.isSuccess
        }
    }

    /** Replaces the text of the field labelled [label], or else of the first whose label holds it. */
    protected fun type(label: String, text: String) {
        val exact = hasSetTextAction() and hasText(label)
        val field = hasSetTextAction() and hasText(label, substring = true)
        await(field, label)
        compose.onAllNodes(if (compose.onAllNodes(exact).fetchSemanticsNodes().isEmpty()) field else exact).onFirst()
            .apply { runCatching { performScrollTo() } }.performTextReplacement(text)
    }

    private val started = mutableListOf<ActivityScenario<ManagerActivity>>()

    /** Signs [user] in (none when null) and opens the app. */
    protected fun start(user: String? = "amina", password: String = "amina-pass-1", intent: Intent = Intent(app, ManagerActivity::class.java)): ActivityScenario<ManagerActivity> {
        if (user != null) runBlocking { app.repository.signIn(user, password) }
        return ActivityScenario.launch<ManagerActivity>(intent).also(started::add)
    }

    /** The opened app is closed, so nothing it still shows (a sheet, a spinner) keeps the next test's screen from settling. */
    @After
    fun closeStarted() = started.forEach(ActivityScenario<ManagerActivity>::close)

    private val models = ViewModelStore()

    /** A model of the test's own, as the activity makes it; cleared after the test, so its realtime socket and reloads stop there. */
    protected fun model(): ManagerModel = ViewModelProvider(models, object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ManagerModel(app.repository) as T
    })["model-${UUID.randomUUID()}", ManagerModel::class.java]

    @After
    fun clearModels() = models.clear()
}
