package tz.co.julio.replica.media

import android.net.Uri
import java.io.File

/**
 * The media to upload: the original uri when nothing was reviewed, or this app's prepared copy
 * (file, shared through the FileProvider uri) after a crop or trim.
 */
data class ReviewedMedia(val uri: Uri, val mime: String, val file: File? = null)
