/*
 * Extends the base insets implementation with cached gesture and tappable element insets: each of
 * the three getters reads the platform WindowInsets once, keeps the value in a field and returns
 * that object afterwards. inset builds a new wrapper from a reduced platform copy.
 */
package app.window;

import android.graphics.Insets;
import android.view.WindowInsets;

/// Insets implementation that adds the gesture and tappable element insets of API 29.
public class WindowInsetsApi29Impl extends WindowInsetsBaseImpl {
  /**
   * Null means not yet read; the platform getters return non-null Insets, so each field is filled
   * at most once.
   */
  public Insets systemGestureInsets = null;
  public Insets mandatorySystemGestureInsets = null;
  public Insets tappableElementInsets = null;

  public WindowInsetsApi29Impl(WindowInsetsWrapper compat, WindowInsets insets) {
    super(compat, insets);
  }

  @Override
  public void setStableInsets(Insets stableInsets) {
    // Intentionally a no-op.
  }

  @Override
  public Insets getMandatorySystemGestureInsets() {
    if (mandatorySystemGestureInsets == null) {
      mandatorySystemGestureInsets = insets.getMandatorySystemGestureInsets();
    }
    return mandatorySystemGestureInsets;
  }

  @Override
  public Insets getSystemGestureInsets() {
    if (systemGestureInsets == null) {
      systemGestureInsets = insets.getSystemGestureInsets();
    }
    return systemGestureInsets;
  }

  @Override
  public Insets getTappableElementInsets() {
    if (tappableElementInsets == null) {
      tappableElementInsets = insets.getTappableElementInsets();
    }
    return tappableElementInsets;
  }

  @Override
  public WindowInsetsWrapper inset(
      int left,
      int top,
      int right,
      int bottom) {
    // The platform copy is reduced by the given amounts, and the new wrapper gets null as its
    // first argument.
    return WindowInsetsWrapper.wrap(null, insets.inset(left, top, right, bottom));
  }
}
