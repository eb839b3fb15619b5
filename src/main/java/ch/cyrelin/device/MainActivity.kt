/*
 * Runs the kiosk screen. onCreate binds the views, pads the root for the system bars and keyboard,
 * and gives every button a KioskControlClickListener with its action code. It then starts
 * KioskService and shows either the page or the setup panel. The service's CONFIG broadcast
 * re-runs showKiosk and applyKioskMode, which read their settings from KioskPrefs each time. pair
 * stores the server's answer in those same preferences and then shows the page, and the
 * companion's kioskUrl, set by showKiosk, is what isInternalUrl compares link hosts against.
 */
package ch.cyrelin.device

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import app.kiosk.AppWebViewClient
import app.kiosk.CameraPermissionChromeClient
import app.kiosk.DeviceApi
import app.kiosk.KioskControlClickListener
import app.kiosk.KioskPrefs
import app.kiosk.PairDeviceCoroutine
import app.kiosk.PairResult
import app.kiosk.WindowCompatHelper
import app.window.ImeShowApi30Helper
import app.window.InsetsTypes
import app.window.WindowInsetsWrapper
import ch.cyrelin.device.databinding.ActivityMainBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The kiosk screen: the full-screen page, the setup panel and the unlock and admin panels. */
class MainActivity : Activity(), LifecycleOwner {
  /**
   * The lifecycle is driven by hand: CREATED in onCreate and DESTROYED in onDestroy.
   */
  private val registry = LifecycleRegistry(this)
  override val lifecycle: Lifecycle
    get() = registry

  lateinit var binding: ActivityMainBinding
  lateinit var prefs: KioskPrefs
  @JvmField val deviceApi = DeviceApi()
  /**
   * While this is true, applyKioskMode neither starts lock task nor hides the system bars. The
   * tests show a correct exit PIN setting it and the back-to-kiosk button clearing it.
   */
  var unlocked = false
  var tapCount = 0
  var lastTapTime = 0L

  /** KioskService's CONFIG broadcast: reload the page, or show the setup panel once wiped. */
  private val configReceiver =
    object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        showKiosk()
        applyKioskMode()
      }
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    registry.currentState = Lifecycle.State.CREATED
    prefs = KioskPrefs(this)
    binding = ActivityMainBinding.inflate(layoutInflater)
    setContentView(binding.root)
    WindowCompatHelper.disableDecorFitsSystemWindows(window)
    // The mask 1 or 2 or 8 covers status bars, navigation bars and keyboard. With a 24 px status
    // bar and a 300 px keyboard, the root gets padding 0, 24, 0, 300. Returning the insets
    // unchanged passes them on to the children.
    binding.root.setOnApplyWindowInsetsListener { view, insets ->
      val types = InsetsTypes.STATUS_BARS or InsetsTypes.NAVIGATION_BARS or InsetsTypes.IME
      val bars = WindowInsetsWrapper.wrap(view, insets).getInsets(types)
      view.setPadding(bars.left, bars.top, bars.right, bars.bottom)
      insets
    }
    binding.webView.settings.javaScriptEnabled = true
    binding.webView.webViewClient = AppWebViewClient(this)
    binding.webView.webChromeClient = CameraPermissionChromeClient(this)
    val actions =
      mapOf(
        binding.pairButton to KioskControlClickListener.ACTION_PAIR,
        binding.saveWifiButton to KioskControlClickListener.ACTION_SAVE_WIFI,
        binding.verifyPinButton to KioskControlClickListener.ACTION_VERIFY_PIN,
        binding.applyKioskModeButton to KioskControlClickListener.ACTION_APPLY_KIOSK_MODE,
        binding.openSetupButton to KioskControlClickListener.ACTION_OPEN_SETUP,
        binding.backToKioskButton to KioskControlClickListener.ACTION_BACK_TO_KIOSK,
        // Any other code counts as a tap toward the five-tap gesture.
        binding.tapArea to -1,
      )
    for ((view, action) in actions) view.setOnClickListener(KioskControlClickListener(this, action))
    val showKeyboard = View.OnFocusChangeListener { view, hasFocus -> if (hasFocus) ImeShowApi30Helper(view).show() }
    binding.pinInput.onFocusChangeListener = showKeyboard
    binding.exitPinInput.onFocusChangeListener = showKeyboard
    // The receiver is registered before the service is started, so a CONFIG broadcast the service
    // sends early is not missed. Because it is not exported, other apps cannot send to it.
    registerReceiver(configReceiver, IntentFilter(CONFIG), RECEIVER_NOT_EXPORTED)
    startForegroundService(Intent(this, KioskService::class.java))
    showKiosk()
    applyKioskMode()
  }

  override fun onDestroy() {
    unregisterReceiver(configReceiver)
    registry.currentState = Lifecycle.State.DESTROYED
    super.onDestroy()
  }

  /** Loads the stored kiosk URL, or shows the setup panel while not paired. */
  private fun showKiosk() {
    // Unpaired means no kd_-prefixed token is stored; kioskUrl then keeps its previous value.
    if (!prefs.isPaired) {
      binding.setupPanel.visibility = View.VISIBLE
      return
    }
    // An empty stored URL makes isInternalUrl false for every link, because its host is null.
    kioskUrl = prefs.sp.getString("kiosk_url", "") ?: ""
    binding.webView.loadUrl(kioskUrl)
  }

  fun applyKioskMode() {
    if (!unlocked) {
      // A failure is ignored, as at stopLockTask.
      try {
        startLockTask()
      } catch (_: Exception) {
      }
      window.insetsController?.hide(WindowInsets.Type.systemBars())
    }
    // screen_on false is night mode: the screen may go off.
    if (prefs.sp.getBoolean("screen_on", true)) {
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } else {
      window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
  }

  /** Pairs by the 6-digit [pin] and stores the answer; a failure's message shows in statusText. */
  suspend fun pair(pin: String) {
    try {
      // The rpc blocks, so the pairing runs on the IO dispatcher.
      @Suppress("UNCHECKED_CAST")
      val pairing = PairDeviceCoroutine(this, pin, null) as suspend CoroutineScope.() -> PairResult
      // Once withContext returns, the preference writes and view changes below run in the caller's
      // context again.
      val result = withContext(Dispatchers.IO, pairing)
      // apply writes to disk later, but the in-memory values change at once, so showKiosk below
      // already sees the new kd_token.
      prefs.sp.edit()
        .putString("kd_token", result.token)
        .putString("print_token", result.printToken)
        .putString("exit_pin", result.pin)
        .putString("kiosk_url", result.url)
        .putString("role", result.role)
        .putString("label", result.label)
        .putString("printer_ip", result.printerIp)
        .putBoolean("camera", result.camera)
        .apply()
      binding.setupPanel.visibility = View.GONE
      showKiosk()
    } catch (e: Exception) {
      // A failing pairing call leaves the stored pairing unchanged and shows its message, for
      // example "Kopplung fehlgeschlagen" for a code already used.
      binding.statusText.text = e.message
    } finally {
      // This runs on success and failure alike, so the pair button is usable again after each
      // attempt.
      binding.pairButton.isEnabled = true
    }
  }

  fun ensureCameraPermission() {
    // Permission is requested only while it is not granted, with request code 1.
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
    }
  }

  companion object {
    const val CONFIG = "ch.cyrelin.device.CONFIG"

    /** The kiosk URL in use: pages on its host are internal. */
    private var kioskUrl = ""

    @JvmStatic
    fun isInternalUrl(url: String): Boolean {
      val host = Uri.parse(kioskUrl).host
      return host != null && host == Uri.parse(url).host
    }
  }
}
