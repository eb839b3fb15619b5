package app.window;

import android.view.WindowInsets;

/// Insets implementation that adds the gesture and tappable element insets of API 29.
public class WindowInsetsApi29Impl extends WindowInsetsBaseImpl {
  public z.c_2 systemGestureInsets = null;
  public z.c_2 mandatorySystemGestureInsets = null;
  public z.c_2 tappableElementInsets = null;

  public WindowInsetsApi29Impl(WindowInsetsWrapper compat, WindowInsets insets) {
    super(compat, insets);
  }

  @Override
  public void setStableInsets(z.c_2 stableInsets) {
    // Intentionally a no-op.
  }

  @Override
  public z.c_2 getMandatorySystemGestureInsets() {
    if (mandatorySystemGestureInsets == null) {
      mandatorySystemGestureInsets = z.c_2.c(insets.getMandatorySystemGestureInsets());
    }
    return mandatorySystemGestureInsets;
  }

  @Override
  public z.c_2 getSystemGestureInsets() {
    if (systemGestureInsets == null) {
      systemGestureInsets = z.c_2.c(insets.getSystemGestureInsets());
    }
    return systemGestureInsets;
  }

  @Override
  public z.c_2 getTappableElementInsets() {
    if (tappableElementInsets == null) {
      tappableElementInsets = z.c_2.c(insets.getTappableElementInsets());
    }
    return tappableElementInsets;
  }

  @Override
  public WindowInsetsWrapper inset(
      int left,
      int top,
      int right,
      int bottom) {
    return WindowInsetsWrapper.wrap(null, insets.inset(left, top, right, bottom));
  }
}
