/*
 * Carries the session, event id, business id and recipient for one push.
 */
package tz.co.julio.replica.manager

data class ManagerPushRoute(
    val session: String,
    val event: String,
    val business: String,
    val recipient: Int,
)
