/*
 * Runs MainActivity and KioskService together in Robolectric against the server that Stubs
 * provides, whose device records admin reads and changes. Each test pairs with config or a copy of
 * it, changes the device's record, and starts the service. It then waits on the notification, the
 * stored preferences or the loaded page for signs that a heartbeat or print cycle went through.
 * Services and screens are destroyed at the end of each test or loop pass, so each pass starts its
 * own.
 */
package ch.cyrelin.device

import android.view.View
import android.view.WindowManager
import app.kiosk.KioskPrefs
import ch.cyrelin.device.Stubs.admin
import ch.cyrelin.device.Stubs.await
import ch.cyrelin.device.Stubs.notificationText
import ch.cyrelin.device.Stubs.paired
import ch.cyrelin.device.Stubs.startService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KioskServiceTest {
  private val config = JSONObject().put("url", "http://kiosk.test/a").put("pin", "4711")

  @Test
  fun notPairedShowsInNotification() {
    Stubs.launch()
    val service = startService()
    // Without a kd_ token the service reports the device as unpaired in its notification.
    await { notificationText() == "Nicht gekoppelt" }
    service.destroy()
    // Stopping the service is no error: none is stored or shown.
    Thread.sleep(500)
    assertEquals("", KioskPrefs(service.get()).sp.getString("last_error", ""))
    assertNull(notificationText())
  }

  @Test
  fun heartbeatStoresConfigAndReloadsScreen() {
    // paired returns the device's id on the server and the controller of its screen.
    val (id, screen) = paired(config)
    val activity = screen.get()
    val change =
      JSONObject().put("url", "http://kiosk.test/b").put("role", "kasse").put("label", "Theke")
        .put("printerIp", "127.0.0.9").put("camera", true).put("screenOn", false)
    // This changes the device's server record; the service's heartbeat then carries url, role,
    // label, printerIp, camera and screenOn to the device.
    admin("devices/$id", change)
    val service = startService()
    // The new URL reaching the web view is the sign that the heartbeat's config was applied.
    await { shadowOf(activity.binding.webView).lastLoadedUrl == "http://kiosk.test/b" }
    val sp = activity.prefs.sp
    assertEquals(listOf("kasse", "Theke", "127.0.0.9"), listOf("role", "label", "printer_ip").map { sp.getString(it, "") })
    assertTrue(sp.getBoolean("camera", false))
    // Night mode: the screen is no longer kept on.
    assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    await { notificationText() == "Nachtmodus" }
    service.destroy()
  }

  @Test
  fun sameUrlWithSpacesReloadsNothing() {
    val (id, screen) = paired(config)
    // Night mode is stored already; its notification shows that the heartbeat is through.
    screen.get().prefs.sp.edit().putBoolean("screen_on", false).commit()
    // Trimmed, this equals the stored URL, and screen_on is unchanged, so no CONFIG broadcast is
    // expected.
    admin("devices/$id", JSONObject().put("url", " http://kiosk.test/a ").put("screenOn", false))
    val service = startService()
    await { notificationText() == "Nachtmodus" }
    assertFalse(shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.any { it.action == MainActivity.CONFIG })
    service.destroy()
  }

  @Test
  fun revokeOrWipeClearsTheDevice() {
    // Each flag alone is expected to unpair the device and bring back the setup panel; each pass
    // pairs a new device.
    for (order in listOf("revoke", "wipe")) {
      val (id, screen) = paired(config)
      admin("devices/$id", JSONObject().put(order, true))
      val service = startService()
      await { notificationText() == "Entkoppelt" }
      await { screen.get().binding.setupPanel.visibility == View.VISIBLE }
      assertFalse(KioskPrefs(screen.get()).isPaired)
      service.destroy()
      screen.destroy()
    }
  }

  @Test
  fun failedHeartbeatReportsItsErrorNextTime() {
    val (id, screen) = paired(config)
    // The server does not serve this path, so each heartbeat fails with a 404.
    System.setProperty("kiosk.server", Stubs.server + "/offline")
    val service = startService()
    await { notificationText()?.startsWith("Fehler: Server 404") == true }
    val sp = screen.get().prefs.sp
    // The error is kept in last_error to be sent with the next heartbeat.
    assertTrue(sp.getString("last_error", "")!!.startsWith("Server 404"))
    System.setProperty("kiosk.server", Stubs.server)
    // After the server is restored, the kept error arrives as p_error and the server records it as
    // lastError; the test waits up to 15 seconds for this.
    await(seconds = 15) { admin("devices/$id").getString("lastError").startsWith("Server 404") }
    // Once the error has been reported, the stored copy is cleared.
    await { sp.getString("last_error", "") == "" }
    service.destroy()
  }

  @Test
  fun printJobsReachThePrinter() {
    val envelope =
      "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>" +
        "<epos-print xmlns=\"http://www.epson-pos.com/schemas/2011/03/epos-print\">" +
        "<text lang=\"en\">Bon %s&#10;</text><cut/></epos-print></s:Body></s:Envelope>"
    // 127.0.0.1 is the printer's stand-in; nothing listens on 127.0.0.3.
    for ((printerIp, state) in listOf("127.0.0.1" to "ok", "127.0.0.3" to "failed")) {
      // config is copied before printerIp is added, so the field stays unchanged for the next
      // pass.
      val (id, screen) = paired(JSONObject(config.toString()).put("printerIp", printerIp))
      // The device id is formatted into the receipt, and &#10; is the XML reference for a line
      // feed, so a printed job leaves "Bon <id>" and a newline on the paper.
      val job = admin("devices/$id/jobs", JSONObject().put("kind", "bon").put("payload", envelope.format(id))).getString("id")
      val service = startService()
      // The job's state on the server becomes ok or failed once the service has claimed, sent and
      // completed it.
      await { admin("devices/$id").getJSONArray("jobs").getJSONObject(0).getString("state") == state }
      val recorded = admin("devices/$id").getJSONArray("jobs").getJSONObject(0)
      assertEquals(job, recorded.getString("id"))
      if (state == "ok") {
        assertTrue(Stubs.paper.readText().contains("Bon $id\n"))
      } else {
        assertTrue(recorded.getString("error").startsWith("Drucker 127.0.0.3 nicht erreichbar."))
      }
      service.destroy()
      screen.destroy()
    }
  }
}
