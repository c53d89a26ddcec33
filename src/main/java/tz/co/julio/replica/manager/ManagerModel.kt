package tz.co.julio.replica.manager

import org.json.JSONObject

/**
 * A missing or non-array key yields an empty list, and non-object elements are dropped.
 */
fun JSONObject.objects(key: String): List<JSONObject> = optJSONArray(key)?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } } ?: emptyList()
