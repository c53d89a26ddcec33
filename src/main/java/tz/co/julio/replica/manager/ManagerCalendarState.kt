/*
 * Wraps Compose MutableState holders in small get and set functions and uses them in a suspend
 * loader that fills calendar, cache-flag, product and error state from the repository. The loader
 * reads the selected day, fetches the calendar, and then fetches products only if the role allows
 * it. Writes happen in order, so a later failure leaves the earlier results in place and only sets
 * the error.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * Each pair only reads or writes the holder's value. The setCached and setError setters are
 * private, so the cache flag and error text can only be set by code in this file.
 */
internal fun cached(cache: MutableState<Boolean>): Boolean = cache.value
private fun setCached(cache: MutableState<Boolean>, value: Boolean) { cache.value = value }
internal fun error(messages: MutableState<String?>): String? = messages.value
private fun setError(messages: MutableState<String?>, value: String?) { messages.value = value }
internal fun form(values: MutableState<String>): String = values.value
internal fun setForm(values: MutableState<String>, value: String) { values.value = value }
internal fun day(values: MutableState<LocalDate>): LocalDate = values.value
internal fun setDay(values: MutableState<LocalDate>, value: LocalDate) { values.value = value }
internal fun appointment(values: MutableState<JSONObject?>): JSONObject? = values.value
internal fun setAppointment(values: MutableState<JSONObject?>, value: JSONObject?) { values.value = value }
internal fun selected(values: MutableState<JSONObject?>): JSONObject? = values.value
internal fun setSelected(values: MutableState<JSONObject?>, value: JSONObject?) { values.value = value }
internal fun closure(values: MutableState<JSONObject?>): JSONObject? = values.value
internal fun setClosure(values: MutableState<JSONObject?>, value: JSONObject?) { values.value = value }
internal fun data(values: MutableState<JSONObject>): JSONObject = values.value
internal fun setData(values: MutableState<JSONObject>, value: JSONObject) { values.value = value }
internal fun products(values: MutableState<List<JSONObject>>): List<JSONObject> = values.value
internal fun setProducts(values: MutableState<List<JSONObject>>, value: List<JSONObject>) { values.value = value }
internal fun details(values: MutableState<String>): String = values.value
internal fun setDetails(values: MutableState<String>, value: String) { values.value = value }

// Loads the calendar from the selected day and, when the role may read the catalog, the product list.
internal suspend fun loadManagerCalendar(
    model: ManagerModel,
    base: String,
    zone: ZoneId,
    b: JSONObject,
    dayState: MutableState<LocalDate>,
    dataState: MutableState<JSONObject>,
    cachedState: MutableState<Boolean>,
    productsState: MutableState<List<JSONObject>>,
    errorState: MutableState<String?>,
) {
    try {
        // The query starts at midnight of the chosen day in the given zone, written as a UTC
        // instant. In a zone two hours ahead of UTC, that is 22:00 of the previous day.
        val r = model.repository.cached("$base/calendar?from=" + day(dayState).atStartOfDay(zone).toInstant())
        setData(dataState, r.first)
        setCached(cachedState, r.second)
        // If canManage refuses, the product list keeps its earlier value instead of being cleared.
        if (canManage(b, "catalog.read")) {
            setProducts(productsState, objects(model.repository.cached("$base/products").first, "products"))
        }
        // The error is cleared only after every fetch has succeeded.
        setError(errorState, null)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a cancelled load is not shown as an error.
        throw e
    } catch (e: Exception) {
        // An exception with no message sets the error to null, the same value a successful load
        // leaves.
        setError(errorState, e.message)
    }
}
