/*
 * Keeps the device in a foreground service that shows a persistent notification and starts a
 * background worker in a supervised IO coroutine scope. runLoop polls the server with a heartbeat
 * roughly every 8 s. It copies the returned settings into shared preferences, wipes them on revoke
 * or a new wipe sequence, and broadcasts a CONFIG intent within the app when the URL, the screen
 * mode or the reload counter changes. Paired devices with a printer IP and a pa_ key then claim
 * print jobs, send them to the printer and report each outcome back. Every state is shown by
 * replacing the notification under one fixed id.
 */
package ch.cyrelin.device

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import app.kiosk.DeviceApi
import app.kiosk.KioskPrefs
import app.kiosk.KioskServiceLauncher
import app.kiosk.PrinterSoapClient
import app.kiosk.UpdateChecker
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Foreground-Dienst: Heartbeat alle 8 s, bei geänderter Konfiguration Broadcast;
 * Druckaufträge holen und an den Drucker senden. Die Notification hält den Dienst
 * im Vordergrund.
 */
class KioskService : Service() {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, and IO suits the
     * blocking network and preference calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val apiClient = DeviceApi()
    private val printerClient = PrinterSoapClient()
    /**
     * Set in onCreate, so runLoop must not run before the service is created.
     */
    private lateinit var prefs: KioskPrefs
    /**
     * Tracks the single worker so that repeated start commands do not launch a second one.
     */
    private var job: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        prefs = KioskPrefs(this)
        val nm = getSystemService(NotificationManager::class.java)
        // Re-creating a channel with the same id does not add a duplicate, so each onCreate can
        // repeat this call. LOW importance shows the notification without sound.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL, getString(R.string.notif_channel), NotificationManager.IMPORTANCE_LOW),
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = getString(R.string.notif_running)
        startForeground(NOTIF_ID, buildNotification(text))
        // Launches a new worker only when none exists or the previous one has finished or been
        // cancelled.
        if (job == null || job?.isActive != true) {
            job = scope.launch { KioskServiceLauncher(this@KioskService).run() }
        }
        // Asks the system to recreate the service after it is killed. onStartCommand then runs
        // again and restarts the worker.
        return START_STICKY
    }

    override fun onDestroy() {
        job?.cancel()
        // Cancelling the scope also makes scope.isActive false, which ends the while loop in
        // runLoop.
        scope.cancel()
        super.onDestroy()
    }

    private fun showNotification(text: String) {
        val nm = getSystemService(NotificationManager::class.java)
        nm.notify(NOTIF_ID, buildNotification(text))
    }

    /**
     * FLAG_IMMUTABLE is required for PendingIntents on current Android versions. Tapping the
     * notification opens MainActivity.
     */
    private fun buildNotification(text: String): Notification {
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val title = getString(R.string.notif_title)
        // For example, a 6000-character text keeps its first 5120 characters. Shorter strings pass
        // through unchanged.
        val textTrunc = if (text.length > MAX_TEXT_LENGTH)
            text.subSequence(0, MAX_TEXT_LENGTH)
        else
            text
        val titleTrunc = if (title.length > MAX_TEXT_LENGTH)
            title.subSequence(0, MAX_TEXT_LENGTH)
        else
            title

        return Notification.Builder(this, CHANNEL)
            .setWhen(System.currentTimeMillis())
            .setSmallIcon(R.drawable.ic_launcher)
            .setOngoing(true)
            .setContentTitle(titleTrunc)
            .setContentText(textTrunc)
            .setContentIntent(openApp)
            .setNumber(0)
            .build()
    }

    /**
     * Runs until the scope is cancelled. Each round either returns early through continue or ends
     * with tick++ and an 8 s pause.
     */
    suspend fun runLoop() {
        var tick = 0
        while (scope.isActive) {
            try {
                if (!prefs.isPaired) {
                    // The continue skips tick++ and the 8 s delay, so an unpaired device rechecks
                    // every 4 s and the tick counter stays where it is.
                    showNotification("Nicht gekoppelt").also { delay(4000) }
                    continue
                }
                // The error stored by the previous failed round goes out with this heartbeat. It
                // is cleared only once a heartbeat succeeds.
                val token = prefs.sp.getString("kd_token", "") ?: ""
                val err = prefs.sp.getString("last_error", "") ?: ""
                val hb = apiClient.heartbeat(token, err)
                // For example, if wipe_seq is stored as 2 and the server sends 3, every preference
                // is cleared, listeners are told, and the round restarts after 3 s.
                if (hb.revoked || hb.wipe || hb.wipeSeq > prefs.sp.getInt("wipe_seq", 0)) {
                    // Vom Server entkoppelt oder neuer Löschauftrag → lokal löschen.
                    prefs.sp.edit().clear().apply()
                    sendBroadcast(Intent("ch.cyrelin.device.CONFIG").setPackage(packageName))
                    showNotification("Entkoppelt").also { delay(3000) }
                    continue
                }

                // Only the URL, screen mode and reload counter set this flag. Role, label, printer
                // IP and camera are stored silently.
                var changed = false
                val storedUrl = prefs.sp.getString("kiosk_url", "") ?: ""
                // A blank URL from the server never overwrites the stored one. A URL with
                // surrounding spaces is compared and stored trimmed.
                if (hb.url.isNotBlank() && hb.url.trim() != storedUrl) {
                    prefs.sp.edit().putString("kiosk_url", hb.url.trim()).apply()
                    changed = true
                }
                if (hb.role != (prefs.sp.getString("role", "") ?: "")) {
                    prefs.sp.edit().putString("role", hb.role).apply()
                }
                if (hb.label != (prefs.sp.getString("label", "") ?: "")) {
                    prefs.sp.edit().putString("label", hb.label).apply()
                }
                if (hb.printerIp.trim() != (prefs.sp.getString("printer_ip", "") ?: "")) {
                    prefs.sp.edit().putString("printer_ip", hb.printerIp.trim()).apply()
                }
                if (hb.camera != prefs.sp.getBoolean("camera", false)) {
                    prefs.sp.edit().putBoolean("camera", hb.camera).apply()
                }
                if (hb.screenOn != prefs.sp.getBoolean("screen_on", true)) {
                    prefs.sp.edit().putBoolean("screen_on", hb.screenOn).apply()
                    changed = true
                }
                // Reload is a counter, not a flag: stored 3 and sent 4 saves 4 and broadcasts,
                // while 4 sent again changes nothing.
                if (hb.reloadSeq > prefs.sp.getInt("reload_seq", 0)) {
                    prefs.sp.edit().putInt("reload_seq", hb.reloadSeq).apply()
                    changed = true
                }
                // Stored on every successful round, even when the server value is lower than the
                // stored one.
                prefs.sp.edit().putInt("wipe_seq", hb.wipeSeq).apply()
                // Nach erfolgreichem Heartbeat den letzten Fehler zurücksetzen.
                prefs.sp.edit().putString("last_error", "").apply()
                if (changed) {
                    sendBroadcast(Intent("ch.cyrelin.device.CONFIG").setPackage(packageName))
                }

                // Druckaufträge (nur mit Drucker-IP und pa_-Token).
                val printerIp = prefs.sp.getString("printer_ip", "") ?: ""
                // Both conditions must hold. A key without the pa_ prefix skips printing even when
                // a printer IP is set.
                if (printerIp.isNotBlank() && prefs.deviceKey().startsWith("pa_")) {
                    val jobs = apiClient.claimJobs(prefs.deviceKey())
                    for (job in jobs) {
                        showNotification("Drucke ${job.kind} …")
                        // sendSoap returns a Result in its compiled form (Unit or a failure), which success() wraps unchanged.
                        val result = Result.success(printerClient.sendSoap(prefs.sp.getString("printer_ip", "") ?: "", job.payload))
                        // Each claimed job is reported back with either success or the failure
                        // message. Exceptions thrown outside the Result go to the generic catch
                        // below.
                        result.onSuccess {
                            apiClient.completeJob(prefs.deviceKey(), job.jobId, null, true)
                        }.onFailure { e ->
                            apiClient.completeJob(prefs.deviceKey(), job.jobId, e.message, false)
                        }
                    }
                }

                // Auto-Update: alle 80 Ticks prüfen.
                if (tick % 80 == 7) {
                    // With tick counting up from 0, checks run on ticks 7, 87, 167 and so on. Any
                    // failure during a check is swallowed.
                    runCatching { UpdateChecker.checkUpdate(this) }
                }

                showNotification(
                    if (prefs.sp.getBoolean("screen_on", true)) getString(R.string.notif_running)
                    else "Nachtmodus",
                )
            } catch (e: CancellationException) {
                // The service stops: no error to store or show.
                throw e
            } catch (e: Exception) {
                // A null message becomes "Netzwerk". The stored text is capped at 80 characters
                // and the notification shows at most 40.
                val msg = (e.message ?: "Netzwerk").take(80)
                prefs.sp.edit().putString("last_error", msg).apply()
                showNotification("Fehler: " + ((prefs.sp.getString("last_error", "") ?: "").take(40)))
            }
            // Errors also advance the tick and wait 8 s, so a failing server is polled at the same
            // pace.
            tick++
            delay(8000)
        }
    }

    companion object {
        /**
         * The same id is used by startForeground and by every notify call, so each status replaces
         * the previous one.
         */
        private const val NOTIF_ID = 4319
        private const val CHANNEL = "cyrelin_device"

        // Längenbegrenzung für Titel und Text der Notification.
        private const val MAX_TEXT_LENGTH = 5120
    }
}
