/*
 * Immutable snapshot of the manager screen: sign-in progress, connection and loading flags,
 * businesses, invitations, the selected business, activity, an optional event and an error
 * message.
 */
package tz.co.julio.replica.manager

import org.json.JSONObject

data class ManagerState(
    val authChallenge: String? = null, val connecting: Boolean = false,
    val connected: Boolean = false, val loading: Boolean = false, val offline: Boolean = false,
    val businesses: List<JSONObject> = emptyList(), val invitations: List<JSONObject> = emptyList(),
    val selected: String? = null, val userName: String = "", val error: String? = null,
    val activity: List<JSONObject> = emptyList(), val event: JSONObject? = null
)
