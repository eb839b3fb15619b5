package ch.cyrelin.device

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Toast
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The host of the start command (start.sh; not part of the test suite). It runs the app in
 * Robolectric as the launcher starts it, delivers a user's actions and the page's events, one a line
 * from the file that the system property kiosk.input names, and prints after each what the screen
 * shows, and the service's notification text whenever it changes.
 */
@RunWith(RobolectricTestRunner::class)
class KioskHost {
  private lateinit var activity: MainActivity
  private var notification: String? = null
  private var toast: Toast? = null

  @Test
  fun run() {
    val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    activity = Robolectric.buildActivity(MainActivity::class.java, launcher).setup().windowFocusChanged(true).get()
    val service = Stubs.startService()
    runFor(300)
    show()
    File(System.getProperty("kiosk.input")).forEachLine { line ->
      println("> $line")
      val (command, rest) = line.trim().split(" ", limit = 2).plus("").take(2)
      val webView = activity.binding.webView
      when (command) {
        "type" -> {
          val (id, text) = rest.split(" ", limit = 2).plus("").take(2)
          (view(id) as EditText).setText(text)
        }
        "tap" -> view(rest).performClick()
        "link" ->
          if (shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, rest)) {
            println("link blocked: $rest")
          } else {
            webView.loadUrl(rest)
          }
        "camera" -> println("camera: " + Stubs.askForCamera(activity))
        "wait" -> runFor((rest.toDouble() * 1000).toLong())
        else -> println("unknown: $line")
      }
      runFor(300)
      show()
    }
    service.destroy()
  }

  private fun view(id: String): View = activity.findViewById(activity.resources.getIdentifier(id, "id", activity.packageName))

  /** Lets the app run on for [millis]: the main looper, the service's loop and broadcasts. */
  private fun runFor(millis: Long) {
    val end = System.currentTimeMillis() + millis
    do {
      shadowOf(Looper.getMainLooper()).idle()
      val text = Stubs.notificationText()
      if (text != notification) println("notification: $text")
      notification = text
      Thread.sleep(50)
    } while (System.currentTimeMillis() < end)
  }

  private fun show() {
    val b = activity.binding
    val panels = listOf("admin" to b.adminPanel, "unlock" to b.unlockPanel, "setup" to b.setupPanel)
    val panel = panels.firstOrNull { it.second.visibility == View.VISIBLE }?.first ?: "kiosk"
    println(
      "screen: $panel | status: ${b.statusText.text} | result: ${b.resultText.text} | info: ${b.infoText.text} | " +
        "page: ${shadowOf(b.webView).lastLoadedUrl}",
    )
    if (ShadowToast.getLatestToast() !== toast) println("toast: ${ShadowToast.getTextOfLatestToast()}")
    toast = ShadowToast.getLatestToast()
  }
}
