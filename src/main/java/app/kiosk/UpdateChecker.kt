/*
 * Compares the versionCode the server offers with the installed one. When the offer is higher, it
 * downloads the APK into memory and commits it through a PackageInstaller session. Both the rpc
 * and the download block, so the caller must keep this off the main thread.
 */
package app.kiosk

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Installs the newest app version that the device server offers, when it is newer than this one. */
object UpdateChecker {
  fun checkUpdate(context: Context) {
    val res = DeviceApi().rpc("kiosk_app_version", JSONObject())
    val installed = context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode
    // A missing versionCode reads as 0, so it never triggers an install.
    if (res.optLong("versionCode", 0) <= installed) return
    val apk =
      OkHttpClient().newCall(Request.Builder().url(res.getString("url")).build()).execute().use {
        check(it.isSuccessful) { "APK-Download ${it.code}" }
        it.body!!.bytes()
      }
    val installer = context.packageManager.packageInstaller
    val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
    installer.openSession(id).use { session ->
      session.openWrite("update.apk", 0, apk.size.toLong()).use { it.write(apk) }
      val done = Intent("ch.cyrelin.device.UPDATE").setPackage(context.packageName)
      // The session id doubles as the PendingIntent request code, and setPackage limits the result
      // intent to this app.
      session.commit(PendingIntent.getBroadcast(context, id, done, PendingIntent.FLAG_IMMUTABLE).intentSender)
    }
  }
}
