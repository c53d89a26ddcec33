/*
 * Waits for uploaded media to finish preparing by re-fetching it until its state reads "ready"
 * (returned) or "failed" (thrown with the failed message), giving up after 80 attempts, 120
 * seconds, or more than three consecutive DNS, connection or timeout failures.
 */
package tz.co.julio.replica.manager

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal suspend fun <T> managerPollMedia(
    initial: T,
    state: (T) -> String,
    failed: (T) -> String,
    fetch: suspend () -> T,
    progress: (String) -> Unit,
    pause: suspend (Long) -> Unit = { delay(it) },
    clock: () -> Long = { System.nanoTime() / 1_000_000 },
): T {
    var current = initial
    var networkFailures = 0
    val started = clock()
    for (attempt in 0 until 80) {
        currentCoroutineContext().ensureActive()
        val mediaState = state(current)
        if (mediaState == "ready") { progress(""); return current }
        if (mediaState == "failed") error(failed(current))
        if (clock() - started >= 120_000) break
        try {
            current = fetch()
            // Resetting here makes only consecutive network failures count toward the limit.
            networkFailures = 0
            progress("Preparing uploaded media…")
        } catch (failure: ManagerTransportFailure) {
            if (failure.problem !in setOf(ManagerNetworkProblem.DNS, ManagerNetworkProblem.CONNECTION, ManagerNetworkProblem.TIMEOUT)) throw failure
            // The fourth consecutive failure rethrows, while the first three pause 1500, 3000 and
            // 6000 ms.
            networkFailures++
            if (networkFailures > 3) throw failure
            progress("Upload received · reconnecting to check preparation…")
            // Back off exponentially on transient network problems
            pause(1_500L shl (networkFailures - 1))
            continue
        }
        // Skipping the pause on a terminal state lets the next iteration return at once.
        if (state(current) !in setOf("ready", "failed")) pause(1_500)
    }
    if (state(current) == "ready") { progress(""); return current }
    if (state(current) == "failed") error(failed(current))
    error("Your upload is saved and is still being prepared. Open Media & storage to check it; do not upload it again.")
}
