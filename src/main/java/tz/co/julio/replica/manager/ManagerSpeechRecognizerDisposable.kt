/*
 * When its effect is disposed, this cancels any running recognition and destroys the recognizer; a
 * null recognizer does nothing.
 */
package tz.co.julio.replica.manager

import android.speech.SpeechRecognizer

import androidx.compose.runtime.DisposableEffectResult

class ManagerSpeechRecognizerDisposable(private val recognizer: SpeechRecognizer?) : DisposableEffectResult {
    override fun dispose() { recognizer?.cancel(); recognizer?.destroy() }
}
