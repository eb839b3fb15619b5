package app.window;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/// Wraps one platform WindowInsets with the API 30 implementation (the app's minSdk).
public final class WindowInsetsWrapper {
  public WindowInsetsBaseImpl impl;

  public static WindowInsetsWrapper wrap(View view, WindowInsets insets) {
    WindowInsetsWrapper wrapper = new WindowInsetsWrapper();
    wrapper.impl = new WindowInsetsApi30Impl(wrapper, insets);
    if (view != null) {
      wrapper.impl.onAttachedToView(view);
    }
    return wrapper;
  }

  /// The insets of the InsetsTypes bits in typeMask.
  public final Insets getInsets(int typeMask) {
    return impl.getInsets(typeMask);
  }
}
