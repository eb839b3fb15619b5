/*
 * Drives MainActivity in Robolectric, alone or paired through Stubs, and checks screen flows by
 * their visible results. These are the first launch, pairing and its stored values, Wi-Fi
 * suggestions, link blocking and the camera grant. The rest are the five-tap unlock with exit PIN,
 * the admin buttons, and padding for the system bars and keyboard.
 */
package ch.cyrelin.device

import android.content.Context
import android.graphics.Insets
import android.net.wifi.WifiManager
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import ch.cyrelin.device.Stubs.launch
import ch.cyrelin.device.Stubs.pair
import ch.cyrelin.device.Stubs.paired
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * The pin 4711, label and role given here reappear as stored preferences and in the admin
   * panel's info text.
   */
  private val config =
    JSONObject().put("url", "http://kiosk.test/start").put("pin", "4711").put("role", "kasse").put("label", "Theke")

  @Test
  fun firstStartShowsSetupPanelAndStartsService() {
    val activity = launch().get()
    assertEquals(View.VISIBLE, activity.binding.setupPanel.visibility)
    // nextStartedService gives the first service the launch started, expected to be KioskService
    // from onCreate.
    val service = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    assertEquals(KioskService::class.java.name, service.component!!.className)
  }

  @Test
  fun pairsWithSixDigitCode() {
    val activity = launch().get()
    val b = activity.binding
    // Five digits are refused with the message below.
    pair(activity, "12345")
    assertEquals("Bitte 6 Ziffern", b.statusText.text.toString())

    // The admin call creates the device on the server and returns its pairing code.
    val code = Stubs.admin("devices", config.put("printerIp", "127.0.0.9").put("camera", true)).getString("code")
    pair(activity, code)
    assertEquals(View.GONE, b.setupPanel.visibility)
    assertEquals("http://kiosk.test/start", shadowOf(b.webView).lastLoadedUrl)
    val sp = activity.prefs.sp
    assertTrue(sp.getString("kd_token", "")!!.startsWith("kd_"))
    // deviceKey prefers print_token, so the pa_ prefix shows that the print token was stored.
    assertTrue(activity.prefs.deviceKey().startsWith("pa_"))
    assertEquals(listOf("4711", "kasse", "Theke", "127.0.0.9"), listOf("exit_pin", "role", "label", "printer_ip").map { sp.getString(it, "") })
    assertTrue(sp.getBoolean("camera", false))

    // A used code is refused.
    pair(activity, code)
    // Pairing again with the same code fails, and the status text shows the refusal.
    assertEquals("Kopplung fehlgeschlagen", b.statusText.text.toString())
  }

  @Test
  fun savesWifi() {
    val activity = launch().get()
    val b = activity.binding
    b.saveWifiButton.performClick()
    assertEquals("SSID fehlt", b.resultText.text.toString())
    // The SSID is entered with spaces around it; the suggestion is expected to carry it trimmed.
    b.ssidInput.setText(" Laden ")
    b.passwordInput.setText("geheim123")
    b.saveWifiButton.performClick()
    assertEquals("WLAN gespeichert – Tablet verbindet sich selbst.", b.resultText.text.toString())
    val wifi = activity.getSystemService(WifiManager::class.java)
    assertEquals(listOf("Laden"), wifi.networkSuggestions.map { it.ssid })
  }

  @Test
  fun kioskPageBlocksOutsideLinks() {
    val activity = paired(config).second.get()
    val webView = activity.binding.webView
    assertEquals("http://kiosk.test/start", shadowOf(webView).lastLoadedUrl)
    val client = shadowOf(webView).webViewClient
    // The same host as the kiosk URL loads in place (false), while another host is blocked (true),
    // following the host comparison in isInternalUrl.
    assertFalse(client.shouldOverrideUrlLoading(webView, "http://kiosk.test/menu"))
    assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.org/"))
  }

  @Test
  fun cameraRequestFollowsCameraFlag() {
    val activity = paired(JSONObject(config.toString()).put("camera", true)).second.get()
    // With camera true, the page's request is granted and the app also asks the system for CAMERA;
    // once the flag is cleared, the same request is denied.
    assertEquals("granted", Stubs.askForCamera(activity))
    assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(android.Manifest.permission.CAMERA))
    activity.prefs.sp.edit().putBoolean("camera", false).commit()
    assertEquals("denied", Stubs.askForCamera(activity))
  }

  @Test
  fun fiveTapsAndExitPinOpenAdminPanel() {
    val activity = paired(config).second.get()
    val b = activity.binding
    // Four taps are not enough; the fifth opens the unlock panel.
    repeat(4) { b.tapArea.performClick() }
    assertEquals(View.GONE, b.unlockPanel.visibility)
    b.tapArea.performClick()
    assertEquals(View.VISIBLE, b.unlockPanel.visibility)
    // The exit PIN field takes the focus and the keyboard is asked to show for it.
    assertTrue(b.exitPinInput.isFocused)
    Stubs.await { shadowOf(activity.getSystemService(InputMethodManager::class.java)).isSoftInputVisible }

    b.exitPinInput.setText("0000")
    b.verifyPinButton.performClick()
    // A wrong PIN shows a toast and keeps the admin panel hidden.
    assertEquals("PIN falsch", ShadowToast.getTextOfLatestToast())
    assertEquals(View.GONE, b.adminPanel.visibility)
    b.exitPinInput.setText("4711")
    b.verifyPinButton.performClick()
    assertEquals(View.VISIBLE, b.adminPanel.visibility)
    assertTrue(activity.unlocked)
    // The expected format is label, a middle dot, role, a newline, then the kiosk URL.
    assertEquals("Theke · kasse\nhttp://kiosk.test/start", b.infoText.text.toString())
  }

  @Test
  fun adminButtons() {
    val activity = paired(config).second.get()
    val b = activity.binding
    // Set by hand so the admin panel is reached without the tap gesture.
    activity.unlocked = true
    b.adminPanel.visibility = View.VISIBLE
    b.openSetupButton.performClick()
    assertEquals(View.VISIBLE, b.setupPanel.visibility)
    b.backToKioskButton.performClick()
    // Back-to-kiosk is expected to clear unlocked and hide all three panels.
    assertFalse(activity.unlocked)
    assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(b.adminPanel, b.unlockPanel, b.setupPanel).map { it.visibility })
    // Night mode: kiosk mode no longer keeps the screen on.
    activity.prefs.sp.edit().putBoolean("screen_on", false).commit()
    // With screen_on false stored, this button is expected to clear the keep-screen-on flag.
    b.applyKioskModeButton.performClick()
    assertEquals(0, activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
  }

  @Test
  fun contentIsPaddedByBarsAndKeyboard() {
    val root = launch().get().binding.root
    val insets =
      WindowInsets.Builder()
        .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
        .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300))
        .build()
    // The status bars give 24 at the top and the keyboard 300 at the bottom; the root's listener
    // turns these into its padding, with left and right staying 0.
    root.dispatchApplyWindowInsets(insets)
    assertEquals(listOf(0, 24, 0, 300), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
  }
}
