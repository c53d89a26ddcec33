/*
 * Labels which kind of request a network failure occurred in.
 */
package tz.co.julio.replica.manager

enum class ManagerNetworkStage {
    API, IMAGE, TRANSFER_START, TRANSFER_CHUNK, TRANSFER_COMPLETE, MEDIA_STATUS
    ;

    companion object {
        /**
         * Example: "media-transfers/x/chunks" gives TRANSFER_CHUNK, "media/ab-1" gives
         * MEDIA_STATUS, and "media/ab/1" gives API because matches needs the whole path.
         */
        fun forPath(path: String): ManagerNetworkStage = when {
            path == "media-transfers" -> TRANSFER_START
            path.startsWith("media-transfers/") && path.endsWith("/chunks") -> TRANSFER_CHUNK
            path.startsWith("media-transfers/") && path.endsWith("/complete") -> TRANSFER_COMPLETE
            path.matches(Regex("media/[A-Za-z0-9-]+")) -> MEDIA_STATUS
            else -> API
        }
    }
}
