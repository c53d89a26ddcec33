/*
 * Application subclass that supplies WorkManager's configuration and holds app-wide shared
 * objects, most created lazily on first access. onCreate calls the appearance, font and local-lock
 * loaders, sets up notification channels and registration, then schedules the outbox, in that
 * order.
 */
package tz.co.julio.replica.manager

import android.app.Application

import androidx.room.Room
import androidx.work.Configuration

import tz.co.julio.replica.media.MediaReviewQueue

class ManagerApp : Application(), Configuration.Provider {
    /** WorkManager starts on its first getInstance (onCreate schedules work), with the defaults. */
    override val workManagerConfiguration get() = Configuration.Builder().build()
    internal val mediaReviews = MediaReviewQueue()
    internal val updateClient by lazy { ManagerNetwork.client() }
    internal val updates by lazy { ManagerAppUpdates(this) }
    internal val diagnostics by lazy { ManagerDiagnostics(this) }
    /**
     * Built once on first use: the Room database gets the version 1-to-2 migration and is passed
     * to the repository along with a vault.
     */
    val repository by lazy {
        ManagerRepository(
            this,
            Room.databaseBuilder(this, ManagerDatabase::class.java, "replica-manager.db")
            .addMigrations(ManagerDatabase.MIGRATION_1_2).build(),
            ManagerVault(this)
        )
    }

    /**
     * Starts false; nothing in this class changes it.
     */
    internal var isForeground = false
    override fun onCreate() {
        super.onCreate()
        ManagerAppearance.load(this)
        ManagerFonts.load(this)
        ManagerLocalLock.load(this)
        ManagerNotifications.channels(this)
        ManagerNotifications.register(this)
        ManagerOutbox.schedule(this)
    }
}
