/*
 * Builds each icon as a 24-by-24 vector holding one black-filled regular polygon whose corners lie
 * on a circle of radius 10 around the centre (12,12). Icons differ only in their number of sides
 * and their rotation, and the tint of an Icon recolours the black fill. Every shape is built once,
 * when Regular is first used, and the capitalised properties return those same instances.
 */
package tz.co.julio.replica

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Placeholder art for the app's icon set: each icon is one plain solid shape (a regular polygon
 * whose number of sides tells icons apart), built as an ImageVector; Icon tints it.
 */
object PhIcons {
    val regular = Regular

    object Regular {
        /**
         * sides must be at least 1, because zero leaves points empty and points[0] throws. turn is
         * in radians and rotates every corner by that amount.
         */
        private fun shape(name: String, sides: Int, turn: Float = 0f): ImageVector {
            // The -PI/2 puts the first corner straight above the centre, for example with 4 sides
            // and no turn the angles are -90°, 0°, 90° and 180°, giving (12,2), (22,12), (12,22)
            // and (2,12), a diamond.
            val points = (0 until sides).map { index ->
                val angle = 2 * PI * index / sides - PI / 2 + turn
                (12 + 10 * cos(angle)).toFloat() to (12 + 10 * sin(angle)).toFloat()
            }
            // The path moves to the first corner, draws a line to each later corner, and Close
            // joins the last corner back to the first.
            val path = listOf(PathNode.MoveTo(points[0].first, points[0].second)) +
                points.drop(1).map { PathNode.LineTo(it.first, it.second) } + PathNode.Close
            // The viewport is also 24 by 24, so the path's coordinates map one-to-one onto the
            // default size and scale with it.
            return ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(path, fill = SolidColor(Color.Black)).build()
        }

        /**
         * A quarter-turn of PI/4 on four sides gives corners at about 12±7.07 on both axes, a
         * square with level edges rather than the diamond of add. Several names share the same
         * sides and turn, so they draw identical shapes.
         */
        val accountBalanceWallet = shape("accountBalanceWallet", 4, (PI / 4).toFloat())
        val add = shape("add", 4)
        val arrowClockwise = shape("arrowClockwise", 7)
        /**
         * A turn of PI flips the triangle, so it points down.
         */
        val attachFile = shape("attachFile", 3, PI.toFloat())
        val autoAwesome = shape("autoAwesome", 5)
        val bolt = shape("bolt", 3)
        val briefcase = shape("briefcase", 6, (PI / 6).toFloat())
        val buildings = shape("buildings", 8)
        val cameraAlt = shape("cameraAlt", 6)
        val chartLineUp = shape("chartLineUp", 3, (PI / 2).toFloat())
        val chatCircle = shape("chatCircle", 24)
        val checkCircle = shape("checkCircle", 16)
        val checklist = shape("checklist", 4, (PI / 8).toFloat())
        val chevronRight = shape("chevronRight", 3, (PI / 2).toFloat())
        val clock = shape("clock", 12)
        val close = shape("close", 4, (PI / 4).toFloat())
        val cloudOff = shape("cloudOff", 9)
        val cloudSync = shape("cloudSync", 10)
        val description = shape("description", 5, PI.toFloat())
        val devices = shape("devices", 6, (PI / 12).toFloat())
        val edit = shape("edit", 3, (PI / 4).toFloat())
        val event = shape("event", 8, (PI / 8).toFloat())
        val expandLess = shape("expandLess", 3)
        val expandMore = shape("expandMore", 3, PI.toFloat())
        val explore = shape("explore", 4, (PI / 3).toFloat())
        val folder = shape("folder", 5, (PI / 5).toFloat())
        val gridView = shape("gridView", 4, (PI / 4).toFloat())
        val headset = shape("headset", 7, PI.toFloat())
        val history = shape("history", 11)
        val image = shape("image", 5, (PI / 10).toFloat())
        val mic = shape("mic", 6, (PI / 3).toFloat())
        val notifications = shape("notifications", 7, (PI / 7).toFloat())
        val people = shape("people", 9, (PI / 9).toFloat())
        val photoLibrary = shape("photoLibrary", 10, (PI / 10).toFloat())
        val refresh = shape("refresh", 12, (PI / 12).toFloat())
        val schedule = shape("schedule", 14)
        val search = shape("search", 20)
        val security = shape("security", 5, (PI / 2).toFloat())
        val settings = shape("settings", 8, (PI / 16).toFloat())
        val verified = shape("verified", 11, (PI / 11).toFloat())
        val videocam = shape("videocam", 4, (PI / 6).toFloat())

        /**
         * JvmName gives each capitalised alias its own getter name, because Bolt and bolt would
         * otherwise both compile to getBolt and clash on the JVM.
         */
        val Bolt @JvmName("getBoltIcon") get() = bolt
        val CheckCircle @JvmName("getCheckCircleIcon") get() = checkCircle
        val CloudOff @JvmName("getCloudOffIcon") get() = cloudOff
        val CloudSync @JvmName("getCloudSyncIcon") get() = cloudSync
        val Image @JvmName("getImageIcon") get() = image
        val Plus @JvmName("getPlusIcon") get() = add
    }
}
