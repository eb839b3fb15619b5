/*
 * Lets a window draw behind the system bars by turning off decor fitting.
 */
package app.kiosk;

import android.view.Window;

public abstract class WindowCompatHelper {

  public static void disableDecorFitsSystemWindows(Window window) {
    window.setDecorFitsSystemWindows(false);
  }
}
