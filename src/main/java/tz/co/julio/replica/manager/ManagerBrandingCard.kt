/*
 * Renders one branding image slot as a column: a thumbnail of the stored media when an id is set,
 * otherwise a placeholder icon, then the label and actions. Choosing an image first writes this
 * slot's key into the shared target state and then launches the image-only picker, so the slot is
 * recorded before the picker returns. Removing calls setBrand with a null value for the slot. The
 * shared upload state disables both buttons while it holds non-blank text.
 */
package tz.co.julio.replica.manager

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import tz.co.julio.replica.PhIcons

// Card content for one branding image slot: preview, picker and remove actions.
@Composable
internal fun BrandingCard(id: String?, model: ManagerModel, slot: String, label: String, picker: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri?>, scope: CoroutineScope, business: String, settings: MutableState<JSONObject?>, upload: MutableState<String>, target: MutableState<String>, error: MutableState<String?>, branding: MutableState<List<JSONObject>>) {
    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // A null id means the slot has no image. The base URL loses any trailing slash before the
        // path is appended, so a base ending in '/' still joins with a single slash.
        if (id != null) {
            // Logos are shown fitted inside the thumbnail frame, other images are cropped.
            val imageUrl = ManagerNetwork.base(BuildConfig.BASE_URL).toString().trimEnd('/') + "/api/manager/v1/media/" + id + "/file?thumbnail=1"
            ManagerPhoto(model = model, photoUrl = imageUrl, modifier = Modifier.fillMaxWidth().height(110.dp), contentScale = if (slot == "logo_id") ContentScale.Fit else ContentScale.Crop)
        } else {
            // The placeholder uses the same slot check as the preview: a buildings icon for the
            // logo slot and a generic image icon for every other slot.
            Box(modifier = Modifier.fillMaxWidth().height(110.dp), contentAlignment = Alignment.Center) { ManagerIcon(if (slot == "logo_id") PhIcons.regular.buildings else PhIcons.regular.image) }
        }
        Text(label, style = MaterialTheme.typography.titleSmall)
        // Whitespace-only text in upload counts as idle, because isNotBlank is false for it.
        val uploading = upload.value.isNotBlank()
        OutlinedButton(onClick = {
            target.value = slot
            picker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
        }, modifier = Modifier.fillMaxWidth(), enabled = !uploading, contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)) { Text(if (id == null) "Add image" else "Replace") }
        // Remove appears only when an image exists. It shares the uploading guard, so a removal
        // cannot start during an upload.
        if (id != null) TextButton(onClick = { setBrand(scope, upload, error, model, business, settings, branding, slot, null) }, enabled = !uploading) { Text("Remove") }
    }
}
