/*
 * Defines the app's own insets bits and translates a mask of them into the platform's
 * WindowInsets.Type mask, bit by bit through a table kept in the same order.
 */
package app.window;

import android.view.WindowInsets;

/// The insets type bits that WindowInsetsWrapper takes.
public final class InsetsTypes {
  public static final int STATUS_BARS = 1;
  public static final int NAVIGATION_BARS = 1 << 1;
  public static final int CAPTION_BAR = 1 << 2;
  public static final int IME = 1 << 3;
  public static final int SYSTEM_GESTURES = 1 << 4;
  public static final int MANDATORY_SYSTEM_GESTURES = 1 << 5;
  public static final int TAPPABLE_ELEMENT = 1 << 6;
  public static final int DISPLAY_CUTOUT = 1 << 7;

  /// WindowInsets.Type of each bit above, in bit order.
  private static final int[] PLATFORM_TYPES = {
      WindowInsets.Type.statusBars(),
      WindowInsets.Type.navigationBars(),
      WindowInsets.Type.captionBar(),
      WindowInsets.Type.ime(),
      WindowInsets.Type.systemGestures(),
      WindowInsets.Type.mandatorySystemGestures(),
      WindowInsets.Type.tappableElement(),
      WindowInsets.Type.displayCutout()
  };

  /// Maps the type bits onto WindowInsets.Type.
  public static int toPlatformType(int typeMask) {
    int result = 0;
    // Bit i selects PLATFORM_TYPES[i]. For example, STATUS_BARS or IME is 1 or 8 = 9, which gives
    // statusBars() or ime(). Bits above DISPLAY_CUTOUT are ignored, and 0 yields 0.
    for (int i = 0; i < PLATFORM_TYPES.length; i++) {
      if ((typeMask & (1 << i)) != 0) {
        result |= PLATFORM_TYPES[i];
      }
    }
    return result;
  }
}
