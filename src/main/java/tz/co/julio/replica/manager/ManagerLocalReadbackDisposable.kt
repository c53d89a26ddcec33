/*
 * Stops speech and shuts down the TextToSpeech engine when the owning Compose effect is disposed.
 */
package tz.co.julio.replica.manager

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult

class ManagerLocalReadbackDisposable(private val engine: TextToSpeech) : DisposableEffectResult { override fun dispose() { engine.stop(); engine.shutdown() } }
