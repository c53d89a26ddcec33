// Stand-in for the phone's package parser and app signatures: a Robolectric shadow of the package
// manager that reads a package file's manifest (package name, version code) and signing
// certificate (META-INF/CERT.RSA), and reports the installed app as signed with the release key.
package tz.co.julio.replica.device

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import java.util.zip.ZipFile
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo

@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class DevicePackages : ShadowApplicationPackageManager() {
    @Implementation
    override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? = runCatching {
        ZipFile(archiveFilePath).use { zip ->
            val manifest = zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readBytes().decodeToString()
            PackageInfo().apply {
                packageName = Regex("package=\"([^\"]+)\"").find(manifest)!!.groupValues[1]
                longVersionCode = Regex("versionCode=\"([0-9]+)\"").find(manifest)!!.groupValues[1].toLong()
                signed(zip.getEntry("META-INF/CERT.RSA")?.let { zip.getInputStream(it).readBytes() })
            }
        }
    }.getOrNull()

    @Implementation
    override fun getPackageInfo(packageName: String, flags: Int): PackageInfo? =
        super.getPackageInfo(packageName, flags)?.apply {
            if (packageName == RuntimeEnvironment.getApplication().packageName && signingInfo == null) signed(RELEASE_KEY.toByteArray())
        }

    private fun PackageInfo.signed(certificate: ByteArray?) {
        if (certificate == null) return
        signatures = arrayOf(Signature(certificate))
        signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
            Shadow.extract<ShadowSigningInfo>(it).setSignatures(signatures)
        }
    }

    companion object {
        /** The key this build of the app is signed with (the server replacement signs its releases with it). */
        const val RELEASE_KEY = "Replica Manager release key"
    }
}
