package app.window;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/// Base of the insets implementations: holds the platform insets and gives
/// the platform's plain answers.
public class WindowInsetsBaseImpl {
  public final WindowInsetsWrapper compat;
  public final WindowInsets insets;

  public WindowInsetsBaseImpl(WindowInsetsWrapper compat, WindowInsets insets) {
    this.compat = compat;
    this.insets = insets;
  }

  public void onAttachedToView(View view) {}

  public void setStableInsets(Insets stableInsets) {}

  /// Before API 30 the platform has no typed insets: the system window insets.
  public Insets getInsets(int typeMask) {
    return insets.getSystemWindowInsets();
  }

  public Insets getMandatorySystemGestureInsets() {
    return insets.getMandatorySystemGestureInsets();
  }

  public Insets getSystemGestureInsets() {
    return insets.getSystemGestureInsets();
  }

  public Insets getTappableElementInsets() {
    return insets.getTappableElementInsets();
  }

  public WindowInsetsWrapper inset(int left, int top, int right, int bottom) {
    return WindowInsetsWrapper.wrap(null, insets.inset(left, top, right, bottom));
  }
}
