/*
 * Holds a message body together with its side label as text.
 */
package tz.co.julio.replica.manager

data class LocalBusinessMessage(
    val side: String,
    val body: String,
)
