/*
 * Packages an order reload as an object whose invoke forwards the model, path and four state
 * holders unchanged to managerOrderFocusLoad, which decides how they are updated.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal class ManagerOrderLoadAction(private val model: ManagerModel, private val path: String, private val busyState: MutableState<Boolean>, private val dataState: MutableState<JSONObject>, private val cachedState: MutableState<Boolean>, private val errorState: MutableState<String?>) {
suspend fun invoke() = managerOrderFocusLoad(model, path, busyState, dataState, cachedState, errorState)
}
