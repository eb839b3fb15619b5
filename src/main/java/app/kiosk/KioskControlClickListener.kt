/*
 * Handles taps on the kiosk screen's controls, choosing the behaviour from the action code given
 * at construction. Each branch reads inputs from the activity's binding and writes status or
 * result text back. Unlock and tap-counting state (unlocked, tapCount, lastTapTime) lives on
 * MainActivity and is shared with it. Any code not listed falls to a hidden five-tap gesture that
 * reveals the exit-PIN panel.
 */
package app.kiosk

import android.content.Context
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.Build
import android.view.View
import android.widget.Toast

import androidx.lifecycle.lifecycleScope

import ch.cyrelin.device.MainActivity

import kotlinx.coroutines.launch

import util.returnToKiosk

class KioskControlClickListener(
  private val activity: MainActivity,
  private val action: Int,
) : View.OnClickListener {
  override fun onClick(view: View?) {
    when (action) {
      ACTION_BACK_TO_KIOSK -> {
        // The unlock flag is cleared before applyKioskMode runs, so that call sees the locked
        // state.
        activity.unlocked = false
        activity.applyKioskMode()
        returnToKiosk(activity)
      }

      ACTION_APPLY_KIOSK_MODE -> activity.applyKioskMode()

      ACTION_OPEN_SETUP -> {
        activity.applyKioskMode()
        activity.binding.setupPanel.visibility = View.VISIBLE
      }

      ACTION_SAVE_WIFI -> {
        val b = activity.binding
        // Only the SSID is trimmed, so leading or trailing spaces stay part of the passphrase.
        val ssid = b.ssidInput.text?.toString()?.trim().orEmpty()
        val pass = b.passwordInput.text?.toString().orEmpty()
        val msg =
          if (ssid.isBlank()) {
            "SSID fehlt"
          } else {
            val wm = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
              // Moderne Methode: WifiNetworkSuggestion (Android 10+)
              val builder = WifiNetworkSuggestion.Builder().setSsid(ssid)
              // A blank password adds no passphrase, so the suggestion describes an open network.
              if (!pass.isBlank()) builder.setWpa2Passphrase(pass)
              val suggestion = builder.build()
              // An empty list removes all suggestions this app added earlier, so only the new one
              // remains.
              wm.removeNetworkSuggestions(emptyList())
              val status = wm.addNetworkSuggestions(listOf(suggestion))
              if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS) {
                "WLAN gespeichert – Tablet verbindet sich selbst."
              } else {
                "WLAN-Vorschlag abgelehnt ($status)"
              }
            } else {
              @Suppress("DEPRECATION")
              val cfg = WifiConfiguration()
              // The legacy API expects quoted strings, e.g. Home is stored as "Home" with the
              // quotes included.
              cfg.SSID = "\"$ssid\""
              if (pass.isBlank()) {
                cfg.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
              } else {
                cfg.preSharedKey = "\"$pass\""
              }
              val id = wm.addNetwork(cfg)
              // addNetwork returns -1 when the configuration is rejected.
              if (id == -1) {
                "Netzwerk konnte nicht angelegt werden"
              } else {
                // Disconnect, enable with attemptConnect set, then reconnect so the device
                // switches to the new network.
                wm.disconnect()
                wm.enableNetwork(id, true)
                wm.reconnect()
                "WLAN gespeichert."
              }
            }
          }
        b.resultText.text = msg
      }

      ACTION_PAIR -> {
        val b = activity.binding
        val pin = b.pinInput.text?.toString()?.trim().orEmpty()
        // Requires exactly six digits, e.g. 012345 passes while 12345 or 1234567 fail.
        if (pin.matches(Regex("^\\d{6}$"))) {
          b.statusText.text = "Koppeln …"
          // Disabling the button stops a second pairing from starting while pair is still running.
          b.pairButton.isEnabled = false
          activity.lifecycleScope.launch {
            activity.pair(pin)
          }
        } else {
          b.statusText.text = "Bitte 6 Ziffern"
        }
      }

      ACTION_VERIFY_PIN -> {
        val b = activity.binding
        val pin = b.exitPinInput.text?.toString()?.trim().orEmpty()
        // Blank input is rejected on its own, so an unset exit_pin, read with an empty default,
        // cannot be matched by an empty entry.
        if (!pin.isBlank() && pin == (activity.prefs.sp.getString("exit_pin", "") ?: "")) {
          activity.unlocked = true
          // Any exception is ignored so the admin panel still opens.
          try {
            activity.stopLockTask()
          } catch (_: Exception) {
          }
          b.adminPanel.visibility = View.VISIBLE
          b.infoText.text =
            "${(activity.prefs.sp.getString("label", "") ?: "").ifBlank { "Gerät" }} · " +
              "${activity.prefs.sp.getString("role", "") ?: ""}\n" +
              (activity.prefs.sp.getString("kiosk_url", "") ?: "")
          // Clears the entered PIN so it does not stay on screen.
          b.exitPinInput.setText(null)
        } else {
          Toast.makeText(activity, "PIN falsch", Toast.LENGTH_SHORT).show()
        }
      }

      else -> {
        val now = System.currentTimeMillis()
        // Tipp-Zähler zurücksetzen, wenn zu lange her
        if (now - activity.lastTapTime > 2500) activity.tapCount = 0
        activity.lastTapTime = now
        activity.tapCount++
        if (activity.tapCount >= 5) {
          activity.tapCount = 0
          val b = activity.binding
          b.unlockPanel.visibility = View.VISIBLE
          // The admin panel stays hidden until the exit PIN is verified again.
          b.adminPanel.visibility = View.GONE
          b.exitPinInput.setText(null)
          b.exitPinInput.requestFocus()
        }
      }
    }
  }

  companion object {
    const val ACTION_PAIR = 0
    const val ACTION_SAVE_WIFI = 1
    const val ACTION_VERIFY_PIN = 2
    const val ACTION_APPLY_KIOSK_MODE = 3
    const val ACTION_OPEN_SETUP = 4
    const val ACTION_BACK_TO_KIOSK = 5
  }
}
