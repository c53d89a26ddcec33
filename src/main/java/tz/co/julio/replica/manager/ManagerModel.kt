/*
 * Holds the signed-in Manager screen state in one StateFlow and drives it from repository calls
 * launched in viewModelScope. Sign-in, refresh, selection, notification taps and logout all
 * copy-update that state, and a generation counter lets later actions discard results from a
 * refresh still in flight. Realtime signals and a foreground polling loop both end in refresh()
 * followed by emitting the selected business id on changes. foreground(true) must be called after
 * connecting for realtime and polling to start.
 */
package tz.co.julio.replica.manager

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONException
import org.json.JSONObject

// Owns authenticated Manager state.
class ManagerModel(val repository: ManagerRepository) : ViewModel() {
    private val mutable = MutableStateFlow(ManagerState(loading = true))
    val state: StateFlow<ManagerState> = mutable.asStateFlow()
    /**
     * Bumped by refresh, select, openNotification and logout; a refresh whose captured value no
     * longer matches drops its bootstrap result.
     */
    private var generation = 0
    val changes = MutableSharedFlow<String>(extraBufferCapacity = 1)
    private var reconcile: Job? = null
    /**
     * Debounces realtime signals: each one cancels the pending tick, so a burst of signals within
     * 350 ms leads to one refresh.
     */
    private val realtime = ManagerRealtime(repository, viewModelScope) {
        reconcile?.cancel()
        reconcile = viewModelScope.launch { realtimeTick() }
    }
    private var recovery: Job? = null

    private suspend fun realtimeTick() {
        delay(350L)
        refresh()
        // Emitting only after refresh lets collectors reload with the selection refresh just
        // settled on.
        mutable.value.selected?.let { changes.emit(it) }
    }

    init {
        viewModelScope.launch {
                try {
                    val connection = repository.connection()
                    mutable.update {
                        it.copy(
                            connected = connection != null,
                            userName = connection?.optJSONObject("user")?.optString("name").orEmpty(),
                        )
                    }
                    if (connection != null) refresh()
                } catch (_: Exception) {
                    // Storage failures surface as a prompt to reconnect.
                    mutable.update { it.copy(error = "Secure storage could not be opened. Reconnect Manager.") }
                } finally {
                    // Runs on success and failure, so the initial spinner always clears even when
                    // storage throws.
                    mutable.update { it.copy(loading = false) }
                }
        }
    }

    // Realtime updates and recovery polling run only while the screen is
    // visible. Polling re-verifies when the socket is down or the last
    // verification is stale.
    fun foreground(active: Boolean) {
        if (active && mutable.value.connected) {
            realtime.start()
            // The isActive check keeps repeated foreground(true) calls from starting a second
            // loop. Example: with the socket up and verified at 0 s, ticks at 45 s steps skip
            // until 630 s, the first tick 600 000 ms or more past verification, which refreshes.
            if (recovery?.isActive != true) recovery = viewModelScope.launch {
                var verified = SystemClock.elapsedRealtime()
                while (isActive) {
                    delay(45_000)
                    if (!realtime.connected || SystemClock.elapsedRealtime() - verified >= 600_000) {
                        refresh()
                        mutable.value.selected?.let { changes.emit(it) }
                        verified = SystemClock.elapsedRealtime()
                    }
                }
            }
        } else {
            realtime.stop()
            recovery?.cancel()
            recovery = null
        }
    }

    /**
     * Stops the realtime connection; the jobs in viewModelScope are cancelled by ViewModel
     * clearing itself.
     */
    override fun onCleared() {
        realtime.stop()
        super.onCleared()
    }

    fun fail(e: Exception) {
        // Rethrown so coroutine cancellation still propagates instead of showing up as an error
        // message.
        if (e is CancellationException) throw e
        mutable.update {
            if (e is ManagerFailure && e.status == 401) {
                // A 401 replaces the whole state with a fresh ManagerState carrying only this
                // message, dropping all session and business data.
                ManagerState(error = "Your Manager session has ended. Connect again.")
            } else {
                it.copy(error = e.message ?: "Unable to connect. Try again.")
            }
        }
    }
    fun clearError() = mutable.update { it.copy(error = null) }

    // Failures keep the local session; only 401/403 clear business access.
    suspend fun refresh() {
        // Example: refresh A takes 5, then select makes it 6; A returns after bootstrap, and its
        // finally leaves loading alone because 5 != 6.
        val currentGeneration = ++generation
        mutable.update { it.copy(loading = true) }
        try {
            val (account, offline) = repository.bootstrap()
            if (currentGeneration != generation) return
            val businesses = account.objects("businesses")
            // Keeps the current selection if it is still listed, else falls back to the first
            // business id, or null when there are none; e.g. selected "b2" with businesses [b1,
            // b3] becomes "b1".
            val selected = mutable.value.selected?.takeIf { current -> businesses.any { it.optString("id") == current } }
                ?: businesses.firstOrNull()?.optString("id")
            val invitations = account.objects("invitations")
            mutable.update {
                it.copy(
                    connected = true,
                    offline = offline,
                    businesses = businesses,
                    invitations = invitations,
                    selected = selected,
                    userName = account.optJSONObject("user")?.optString("name").orEmpty(),
                    error = null,
                    activity = emptyList(),
                )
            }
            // Activity is fetched only online and only after the state holds the new selection,
            // which loadActivity checks before writing.
            if (!offline) selected?.let { loadActivity(it) }
        } catch (exception: Exception) {
            fail(exception)
            if (
                exception is ManagerFailure &&
                (exception.status == 401 || exception.status == 403)
            ) {
                // Applied after fail(), so a 403 keeps the error text but loses business access; a
                // 401 was already reset by fail().
                mutable.update { it.copy(connected = false, businesses = emptyList(), selected = null, activity = emptyList(), event = null) }
            }
        } finally {
            if (currentGeneration == generation) mutable.update { it.copy(loading = false) }
        }
    }

    fun reload() {
        viewModelScope.launch {
            refresh()
            mutable.value.selected?.let { changes.emit(it) }
            // Restarts realtime and polling, which foreground only starts when the refreshed state
            // is connected.
            foreground(true)
        }
    }

    fun saveDraft(key: String, value: JSONObject) {
        // The draft session is taken before the coroutine starts, so the write is tied to the
        // session current at call time.
        val session = repository.draftSession()
        viewModelScope.launch {
            try {
                repository.draft(key, value, session)
            } catch (exception: Exception) {
                fail(exception)
            }
        }
    }

    suspend fun connect(url: String) {
        mutable.update { it.copy(connecting = true) }
        try {
            repository.complete(url)
            // Marks the session connected and clears old business data before refresh repopulates
            // it, so nothing from a previous account shows meanwhile.
            mutable.update { it.copy(connected = true, businesses = emptyList(), selected = null) }
            refresh()
        } catch (exception: Exception) {
            fail(exception)
        } finally {
            mutable.update { it.copy(connecting = false) }
        }
    }

    private fun authenticate(action: suspend () -> JSONObject) {
        // The connecting flag serialises sign-in attempts; a second call while one runs is
        // ignored.
        if (mutable.value.connecting) return
        mutable.update { it.copy(connecting = true, error = null) }
        viewModelScope.launch {
            try {
                val result = action()
                // An MFA answer holds the challenge to verify; only a full token set signs in.
                if (result.optBoolean("mfa_required")) mutable.update { it.copy(authChallenge = result.getString("challenge")) }
                else {
                    mutable.update { it.copy(authChallenge = null, connected = true) }
                    refresh()
                }
            } catch (exception: Exception) {
                fail(exception)
            } finally {
                mutable.update { it.copy(connecting = false) }
            }
        }
    }

    fun signIn(identifier: String, password: String) =
        authenticate { repository.signIn(identifier, password) }

    fun signInGoogle(activity: ManagerActivity) =
        authenticate { managerGoogleSignIn(activity, repository) }

    fun verifyMfa(code: String, recovery: Boolean) {
        // Without a stored challenge there is nothing to verify, so the call is a no-op.
        val challenge = mutable.value.authChallenge ?: return
        authenticate { repository.verifyMfa(challenge, code, recovery) }
    }

    fun cancelAuthentication() {
        // Ignored mid-request so an in-flight attempt cannot set a challenge after it was
        // cancelled.
        if (!mutable.value.connecting) {
            mutable.update { it.copy(authChallenge = null, error = null) }
        }
    }

    fun select(id: String) {
        // Invalidates any refresh in flight so its result cannot overwrite this selection.
        generation++
        // Keep the authenticated shell and replace only business-scoped data.
        mutable.update { it.copy(selected = id, activity = emptyList()) }
        viewModelScope.launch {
            try {
                if (!mutable.value.offline) loadActivity(id)
            } catch (exception: Exception) {
                fail(exception)
            }
        }
    }

    @Throws(JSONException::class)
    private suspend fun loadActivity(businessId: String) {
        val response = repository.synchronize(businessId)
        // Drops the events if the user selected another business while the sync was running.
        if (mutable.value.selected == businessId) {
            mutable.update { it.copy(activity = response.objects("events")) }
        }
    }

    fun accept(id: String) {
        viewModelScope.launch {
            try {
                repository.call("businesses/$id/accept", "POST")
                // Reloads businesses and invitations so the accepted membership appears.
                refresh()
            } catch (exception: Exception) {
                fail(exception)
            }
        }
    }

    fun closeNotification() = mutable.update { it.copy(event = null) }

    // Resolves the tap against the current session before anything enters the
    // Activity. A tap cannot select a business whose membership is absent.
    suspend fun openNotification(url: String) {
        try {
            // getString throws if the stored connection lacks session_id, and that surfaces
            // through fail(); no connection returns quietly.
            val expectedSession = repository.connection()?.getString("session_id") ?: return
            val eventId = ManagerPushRouting.open(url, expectedSession) ?: return
            val notification = repository.resolveNotification(expectedSession, eventId) ?: return
            val (account, offline) = repository.bootstrap()
            if (offline) return
            // Re-reads the session after bootstrap; a missing id yields an empty string from
            // optString, which fails the comparison below and returns.
            val currentSession = repository.connection()?.optString("session_id") ?: return
            if (currentSession != expectedSession) return
            val businesses = account.objects("businesses")
            val businessId = notification.getString("business_id")
            if (businesses.none { it.optString("id") == businessId }) return
            // Stops a concurrent refresh from replacing the business chosen by the notification.
            generation++
            mutable.update {
                it.copy(
                    connected = true,
                    loading = false,
                    offline = false,
                    businesses = businesses,
                    selected = businessId,
                    event = notification,
                )
            }
        } catch (exception: Exception) {
            fail(exception)
        }
    }

    fun logout() {
        viewModelScope.launch {
            // Invalidates pending refreshes so none repopulate state after the reset.
            generation++
            mutable.update { it.copy(loading = true) }
            try {
                realtime.stop()
                repository.logout()
                // Replaces state with defaults only after the repository logout succeeded; on
                // failure the current session stays and shows the error.
                mutable.value = ManagerState()
            } catch (exception: Exception) {
                fail(exception)
                mutable.update { it.copy(loading = false) }
            }
        }
    }

    // Drops business data once the cached offline lease is no longer valid.
    suspend fun expireOfflineLease() {
        // Skipped when not connected, since there is no business data to drop.
        if (!mutable.value.connected) return
        if (!repository.cachedLease()) {
            mutable.update {
                it.copy(
                    businesses = emptyList(),
                    selected = null,
                    error = "Connect to verify business access. Offline access has expired.",
                    activity = emptyList(),
                )
            }
        }
    }
}

/**
 * Returns an empty list when the key is absent or not an array, and skips non-object elements;
 * e.g. [{"id":"a"}, 3] gives one object.
 */
fun JSONObject.objects(key: String): List<JSONObject> = optJSONArray(key)?.let { array -> (0 until array.length()).mapNotNull { array.optJSONObject(it) } } ?: emptyList()
