package util

import android.view.View
import ch.cyrelin.device.MainActivity

/** Hides the admin, unlock and setup panels, so the kiosk page shows again. */
fun returnToKiosk(activity: MainActivity) {
  val b = activity.binding
  b.adminPanel.visibility = View.GONE
  b.unlockPanel.visibility = View.GONE
  b.setupPanel.visibility = View.GONE
}
