package ch.cyrelin.device

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import android.webkit.PermissionRequest
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/** Starts the stand-ins of stubs/ once a run, and drives the screen and the service against them. */
object Stubs {
  val paper = File("target/printer-paper.txt")

  val server: String by lazy {
    val port = ServerSocket(0).use { it.localPort }
    start("stubs/device_server.py", "DEVICE_PORT", port)
    start("stubs/printer.py", "PRINTER_PORT", 8008)
    "http://127.0.0.1:$port"
  }

  private fun start(script: String, portSetting: String, port: Int) {
    val builder = ProcessBuilder("python3", script).inheritIO()
    builder.environment().putAll(mapOf(portSetting to "$port", "PRINTER_PAPER" to paper.path))
    val process = builder.start()
    Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
    repeat(100) {
      try {
        return Socket("127.0.0.1", port).close()
      } catch (e: IOException) {
        Thread.sleep(100)
      }
    }
  }

  fun admin(path: String, body: JSONObject? = null): JSONObject {
    val connection = URL("$server/admin/$path").openConnection() as HttpURLConnection
    if (body != null) {
      connection.doOutput = true
      connection.outputStream.use { it.write(body.toString().toByteArray()) }
    }
    return JSONObject(connection.inputStream.reader().readText())
  }

  /** The screen as the launcher starts it, pointed at the device server's stand-in. */
  fun launch(): ActivityController<MainActivity> {
    System.setProperty("kiosk.server", server)
    // The window manager gives the started window the focus.
    return Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
  }

  /** Types [code] into the setup panel, taps pair and waits for the answer. */
  fun pair(activity: MainActivity, code: String) {
    activity.binding.pinInput.setText(code)
    activity.binding.pairButton.performClick()
    await { activity.binding.pairButton.isEnabled }
  }

  /** A device made at the stand-in with [config], and a screen paired with it. */
  fun paired(config: JSONObject): Pair<String, ActivityController<MainActivity>> {
    val made = admin("devices", config)
    val screen = launch()
    pair(screen.get(), made.getString("code"))
    return made.getString("id") to screen
  }

  /** Starts the service that the screen asked for, as the system does. */
  fun startService(): ServiceController<KioskService> {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    return Robolectric.buildService(KioskService::class.java, intent).create().startCommand(0, 1)
  }

  /** The page asks for the camera: the WebView hands the request to its chrome client. */
  fun askForCamera(activity: MainActivity): String {
    var answer = "no answer"
    val webView = activity.binding.webView
    val request =
      object : PermissionRequest() {
        override fun getOrigin(): Uri = Uri.parse(shadowOf(webView).lastLoadedUrl ?: "")

        override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)

        override fun grant(resources: Array<String>) {
          answer = "granted"
        }

        override fun deny() {
          answer = "denied"
        }
      }
    shadowOf(webView).webChromeClient.onPermissionRequest(request)
    return answer
  }

  fun notificationText(): String? {
    val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
    return shadowOf(manager).allNotifications.lastOrNull()?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
  }

  /** Runs the main looper until [done] holds, for at most [seconds]. */
  fun await(seconds: Int = 10, done: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!done()) {
      check(System.currentTimeMillis() < end) { "timed out" }
      Thread.sleep(50)
      shadowOf(Looper.getMainLooper()).idle()
    }
  }
}
