/*
 * Checks push payload maps against one session and recipient, turning accepted ones into
 * ManagerPushRoute, and builds or reads back replicamanager notification links. A link made by
 * link with a canonical session UUID and a valid event id is read back by open as the same id.
 */
package tz.co.julio.replica.manager

import java.net.URI
import java.util.UUID

object ManagerPushRouting {
    const val APP = "tz.co.julio.replica.manager"

    /**
     * True only when the string equals UUID's own lowercase rendering, so uppercase input fails;
     * unparsable input gives false.
     */
    private fun uuid(value: String) = runCatching {
        UUID.fromString(value).toString() == value
    }.getOrDefault(false)

    fun parse(data: Map<String, String>, session: String, owner: Int): ManagerPushRoute? {
        if (
            owner <= 0 ||
            data["type"] != "manager-event" ||
            data["application_id"] != APP ||
            data["session_id"] != session ||
            data["recipient"] != owner.toString()
        ) return null
        val event = data["event_id"].orEmpty()
        val business = data["business_id"].orEmpty()
        // Event ids take 1 to 19 digits, no leading zero, and must fit a Long: 9223372036854775808
        // passes the regex but fails toLongOrNull.
        if (
            !uuid(session) ||
            !uuid(business) ||
            !event.matches(Regex("[1-9][0-9]{0,18}")) ||
            event.toLongOrNull() == null
        ) return null
        return ManagerPushRoute(session, event, business, owner)
    }

    fun link(session: String, event: String) =
        "replicamanager://notification/$session/$event"

    // Returns the event id of a notification link for this session, or null if the link doesn't match.
    fun open(value: String, session: String): String? =
        runCatching {
            val uri = URI(value)
            val parts = uri.path.orEmpty().split('/').filter(String::isNotEmpty)
            if (
                uri.scheme != "replicamanager" ||
                uri.host != "notification" ||
                uri.port != -1 ||
                uri.userInfo != null ||
                uri.query != null ||
                uri.fragment != null ||
                parts.size != 2 ||
                parts[0] != session ||
                !uuid(session)
            ) return null
            parts[1].takeIf {
                it.matches(Regex("[1-9][0-9]{0,18}")) && it.toLongOrNull() != null
            }
        }.getOrNull()
}
