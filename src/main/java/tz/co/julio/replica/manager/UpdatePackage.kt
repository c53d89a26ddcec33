package tz.co.julio.replica.manager

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File

internal object UpdatePackage {
    @Suppress("DEPRECATION")
    private val SIGNERS = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES

    /** The APK is this app, signed as the installed one, at exactly the release's version code. */
    fun matches(context: Context, file: File, release: AppRelease): Boolean {
        val manager = context.packageManager
        val archive = manager.getPackageArchiveInfo(file.path, SIGNERS) ?: return false
        val installed = manager.getPackageInfo(context.packageName, SIGNERS)
        return archive.packageName == context.packageName &&
            PackageInfoCompat.getLongVersionCode(archive) == release.code.toLong() &&
            signers(archive).isNotEmpty() && signers(archive) == signers(installed)
    }

    @Suppress("DEPRECATION")
    private fun signers(info: PackageInfo): Set<String> =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.signingInfo?.apkContentsSigners else info.signatures)
            .orEmpty().map { it.toCharsString() }.toSet()
}
