/*
 * Insets implementation for API 30 that answers getInsets by converting the type mask through
 * InsetsTypes and querying the platform insets directly.
 */
package app.window;

import android.graphics.Insets;
import android.view.View;
import android.view.WindowInsets;

/// Insets implementation backed by the API 30 insets getters.
public final class WindowInsetsApi30Impl extends WindowInsetsApi29Impl {

  @Override
  public final void onAttachedToView(View view) {}

  @Override
  public Insets getInsets(int typeMask) {
    // The mask is translated to the platform's type bits before the query.
    return insets.getInsets(InsetsTypes.toPlatformType(typeMask));
  }

  public WindowInsetsApi30Impl(WindowInsetsWrapper compat, WindowInsets insets) {
    super(compat, insets);
  }

  /**
   *  Wrapper for consumed insets.
   */
  public static final WindowInsetsWrapper CONSUMED_INSETS =
      WindowInsetsWrapper.wrap(null, WindowInsets.CONSUMED);
}
