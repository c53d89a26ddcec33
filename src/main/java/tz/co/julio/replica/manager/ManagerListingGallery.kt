/*
 * Renders a listing's media, given as JSON objects, as a horizontal pager with a dot indicator and
 * a bottom sheet for the tapped item. With no media it shows a placeholder prompt and stops. Each
 * page shows a thumbnail through ManagerPhoto, and a tap stores that item in a state holder. While
 * the holder is non-null, the sheet shows the full image, or ManagerPlayback for video MIME types.
 * Dismissing the sheet or pressing Close clears the holder.
 */
package tz.co.julio.replica.manager

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.json.JSONObject
import tz.co.julio.replica.PhIcons

/** The listing's photos and videos as a swipeable gallery; tapping an item opens it in a bottom sheet. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManagerListingGallery(model: ManagerModel, media: List<JSONObject>) {
    if (media.isEmpty()) {
        Box(
            Modifier.fillMaxWidth().height(150.dp).background(MaterialTheme.colorScheme.surfaceContainerLow),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(PhIcons.Regular.image, null, Modifier.size(30.dp))
                Text("Add listing photos", style = MaterialTheme.typography.labelLarge)
            }
        }
        // Returning here keeps the pager and the sheet from ever running with an empty list, so
        // media[page] always has an item to read.
        return
    }
    val pager = rememberPagerState(pageCount = { media.size })
    // The sheet state is keyed on the ordered list of item ids. Loading media with different ids
    // resets it to null and closes any open sheet.
    val fullscreen = remember(media.map { it.optString("id") }) { mutableStateOf<JSONObject?>(null) }
    // Page keys are the item ids, and Compose lazy layouts need distinct keys. An item without an
    // id gets the empty string from optString.
    HorizontalPager(
        state = pager,
        modifier = Modifier.fillMaxWidth().height(190.dp),
        key = { media[it].optString("id") },
    ) { page ->
        val item = media[page]
        Box(
            Modifier.fillMaxSize().clickable { fullscreen.value = item },
            contentAlignment = Alignment.Center,
        ) {
            // optString turns a JSON null into the text "null", hence that check. A thumbnail_url
            // of null or blank falls back to the full url.
            ManagerPhoto(
                model,
                item.optString("thumbnail_url").takeUnless { it == "null" || it.isBlank() }
                    ?: item.optString("url"),
                Modifier.fillMaxSize(),
                ContentScale.Fit,
            )
            // A plain circle drawn over the thumbnail marks videos, for example mime "video/mp4".
            if (item.optString("mime").startsWith("video/")) {
                Surface(Modifier.size(48.dp), shape = CircleShape, color = MaterialTheme.colorScheme.surface.copy(0.9f)) {}
            }
        }
    }
    // The indicator row only appears for two or more items.
    if (media.size > 1) {
        Row(
            Modifier.fillMaxWidth().padding(8.dp).semantics {
                // currentPage is zero-based, so page 0 of three items reads "Media 1 of 3".
                contentDescription = "Media ${pager.currentPage + 1} of ${media.size}"
            },
            horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.Top,
        ) {
            for (i in media.indices) {
                Box(Modifier.size(6.dp).background(if (i == pager.currentPage) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant.copy(0.28f), CircleShape))
            }
        }
    }
    fullscreen.value?.let { item ->
        ModalBottomSheet(onDismissRequest = { fullscreen.value = null }) {
            if (item.optString("mime").startsWith("video/")) {
                // Playback always uses the full url, never the thumbnail, and passes the mime
                // along.
                ManagerPlayback(model, item.optString("url"), item.optString("mime"))
            } else {
                ManagerPhoto(model, item.optString("url"), Modifier.fillMaxWidth().height(430.dp), ContentScale.Fit)
            }
            // Close clears the same state as a dismiss, so both paths end the sheet the same way.
            TextButton(onClick = { fullscreen.value = null }, Modifier.align(Alignment.End).padding(16.dp)) { Text("Close") }
        }
    }
}
