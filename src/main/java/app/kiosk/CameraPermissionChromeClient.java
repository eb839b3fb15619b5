/*
 * Answers web page permission requests from the activity's stored preferences, reading them again
 * on every request, so a changed camera flag applies to the next request without a new client.
 */
package app.kiosk;

import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import ch.cyrelin.device.MainActivity;

import kotlin.UninitializedPropertyAccessException;

/// Grants the page's permission requests only when the camera flag is set in
/// the stored preferences; denies them otherwise.
public final class CameraPermissionChromeClient extends WebChromeClient {
  public final MainActivity activity;

  @Override
  public final void onPermissionRequest(PermissionRequest request) {
    if (request == null) {
      return;
    } else {
      KioskPrefs prefs = this.activity.prefs;
      if (prefs != null) {
        // The flag defaults to false, so a missing key denies the request.
        if (!prefs.sp.getBoolean("camera", false)) {
          request.deny();
        } else {
          // Asks the activity for the camera permission first, then grants every resource the page
          // asked for, not only the camera.
          this.activity.ensureCameraPermission();
          request.grant(request.getResources());
        }
      } else {
        // Throws instead of granting or denying, so the request is left unanswered.
        throw new UninitializedPropertyAccessException("prefs");
      }
      return;
    }
  }

  public CameraPermissionChromeClient(MainActivity activity) {
    super();
    this.activity = activity;
  }
}
