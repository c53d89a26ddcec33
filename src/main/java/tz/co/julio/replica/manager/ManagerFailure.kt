/*
 * An IOException that carries a numeric status and optional per-field messages.
 */
package tz.co.julio.replica.manager

import java.io.IOException

class ManagerFailure(
    val status: Int,
    message: String,
    val fields: Map<String, String> = emptyMap(),
) : IOException(message)
