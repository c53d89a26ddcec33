/*
 * Carries one media review request and the deferred its reviewer completes.
 */
package tz.co.julio.replica.media

import android.net.Uri
import kotlinx.coroutines.CompletableDeferred

data class MediaReviewRequest(val uri: Uri, val mime: String, val cropOnly: Boolean, val limitMs: Long, val result: CompletableDeferred<ReviewedMedia> = CompletableDeferred())
