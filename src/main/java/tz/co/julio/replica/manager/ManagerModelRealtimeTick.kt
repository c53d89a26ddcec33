package tz.co.julio.replica.manager

import kotlinx.coroutines.delay

internal suspend fun ManagerModel.realtimeTick() {
    // Waits 350 ms before refreshing; nothing is emitted when no item is selected.
    delay(350L)
    refresh()
    mutable.value.selected?.let { changes.emit(it) }
}
