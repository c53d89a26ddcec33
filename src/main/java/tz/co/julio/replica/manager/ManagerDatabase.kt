/*
 * Room database at schema version 2 holding records and outbox entities, with one DAO accessor for
 * each; MIGRATION_1_2 moves version 1 databases forward by creating the outbox table.
 */
package tz.co.julio.replica.manager

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(entities = [ManagerRecord::class, ManagerPending::class], version = 2, exportSchema = false)
abstract class ManagerDatabase : RoomDatabase() {
    abstract fun records(): ManagerDao
    abstract fun outbox(): ManagerOutboxDao

    companion object {
        val MIGRATION_1_2: Migration =
            object : Migration(1, 2) {
                override fun migrate(db: SupportSQLiteDatabase) {
                    // Room checks the migrated schema against ManagerPending, so these columns and
                    // their nullability must match that entity; IF NOT EXISTS stops a rerun
                    // failing.
                    db.execSQL(
                        "CREATE TABLE IF NOT EXISTS manager_outbox (" +
                            "id TEXT NOT NULL PRIMARY KEY, owner INTEGER NOT NULL, " +
                            "session TEXT NOT NULL, business TEXT NOT NULL, path TEXT NOT NULL, " +
                            "method TEXT NOT NULL, payload BLOB NOT NULL, state TEXT NOT NULL, " +
                            "error TEXT, created INTEGER NOT NULL)",
                    )
                }
            }
    }
}
