/*
 * Passes SpeechRecognizer callbacks into Compose state. The listening flag turns true when the
 * recognizer is ready, and false at the end of speech, on an error or on results. The error and
 * result callbacks are read from State at call time, so the newest lambdas run without building a
 * new listener.
 */
package tz.co.julio.replica.manager

import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class ManagerVoiceInputListener internal constructor(
    private val listening: MutableState<Boolean>,
    private val latestError: State<(String) -> Unit>,
    private val latestResult: State<(String) -> Unit>
) : RecognitionListener {
    override fun onReadyForSpeech(params: Bundle?) { listening.value = true }
    override fun onBeginningOfSpeech() = Unit
    override fun onRmsChanged(rmsdB: Float) = Unit
    override fun onBufferReceived(buffer: ByteArray?) = Unit
    override fun onEndOfSpeech() { listening.value = false }
    override fun onError(code: Int) {
        listening.value = false
        // The numeric code is shown as it comes, because this listener does not map codes to
        // causes.
        latestError.value.invoke("On-device recognition could not finish (code $code). The selected language may not be installed. Use text input; no cloud fallback is used.")
    }
    override fun onResults(results: Bundle?) {
        listening.value = false
        // Only the first hypothesis is passed on. A null bundle or an empty list means no
        // callback.
        results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()?.let { latestResult.value.invoke(it) }
    }
    override fun onPartialResults(partialResults: Bundle?) = Unit
    override fun onEvent(eventType: Int, params: Bundle?) = Unit
}
