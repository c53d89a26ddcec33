/*
 * Saves the snapshot as a named template. It checks the name and title, puts the template first in
 * the shared list, caps the list and saves it under key. It then clears the name and error, and
 * failures set errorDelegate instead.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import org.json.JSONArray
import org.json.JSONObject

internal class SaveTemplateTask(
    private val snapshot: JSONObject,
    private val model: ManagerModel,
    private val key: String,
    private val nameDelegate: MutableState<String>,
    private val templatesDelegate: MutableState<List<JSONObject>>,
    private val errorDelegate: MutableState<String?>
) {
    suspend fun run() {
        try {
            // A failed require throws IllegalArgumentException with this message, which the catch
            // below copies into errorDelegate.
            require(nameDelegate.value.isNotBlank()) { "Give the template a name." }
            require(snapshot.optString("title").isNotBlank()) { "Enter listing details first." }
            val item = JSONObject().put("name", nameDelegate.value.trim()).put("data", snapshot)
            // Newest template first, replacing any existing one with the same name
            val saved = listOf(item) + templatesDelegate.value
                .filter { it.optString("name") != nameDelegate.value.trim() }
            // With 10 stored and a new name, the 11-item list loses its last, oldest entry.
            templatesDelegate.value = saved.take(10)
            model.repository.draft(key, JSONObject().put("templates", JSONArray(templatesDelegate.value)))
            nameDelegate.value = ""
            errorDelegate.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorDelegate.value = e.message
        }
    }
}
