package tz.co.julio.replica.media

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView

/** A video surface with the player's own controls, and Save when the caller offers one. */
@Composable
fun ReplicaVideoPlayer(player: Player, modifier: Modifier = Modifier, onSave: (() -> Unit)? = null) = Column {
    AndroidView(factory = { PlayerView(it).apply { this.player = player } }, modifier = modifier)
    onSave?.let { save -> TextButton(save) { Text("Save video") } }
}
