/*
 * Offers a fourth calendar load entry point that forwards all of its arguments, in the same order,
 * to managerCalendarLoad.
 */
package tz.co.julio.replica.manager

import androidx.compose.runtime.MutableState
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject

/**
 * It is declared suspend, so callers must invoke it from a coroutine or another suspend function.
 */
suspend fun managerCalendar4Load(model: ManagerModel, base: String, zone: ZoneId, user: JSONObject, day: MutableState<LocalDate>, data: MutableState<JSONObject>, cached: MutableState<Boolean>, products: MutableState<List<JSONObject>>, error: MutableState<String?>) = managerCalendarLoad(model, base, zone, user, day, data, cached, products, error)
