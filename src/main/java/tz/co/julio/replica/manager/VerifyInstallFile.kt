/*
 * Rejects a file unless its size, SHA-256 and package check all match the release, stopping at the
 * first mismatch.
 */
package tz.co.julio.replica.manager

import java.io.File

internal fun ManagerAppUpdates.verifyInstallFile(file: File, release: AppRelease) {
    if (
        !file.isFile ||
        file.length() != release.bytes ||
        DeltaPatch.hash(file) != release.sha256 ||
        !UpdatePackage.matches(app, file, release)
    ) throw IllegalArgumentException("Update verification failed.")
}
