package app.window;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;

public final class ImeShowApi30Helper extends ImeShowHelper {
  @Override
  public final void show() {
    final View hostView = this.hostView;
    if (hostView != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      ((InputMethodManager) hostView.getContext()
          .getSystemService(Context.INPUT_METHOD_SERVICE)).isActive();
    }
    // Prefer the stored controller, then the host view's one.
    WindowInsetsController controller = insetsController;
    if (controller == null) {
      controller = hostView != null ? hostView.getWindowInsetsController() : null;
    }
    if (controller != null) {
      controller.show(WindowInsets.Type.ime());
    } else {
      super.show();
    }
  }

  public ImeShowApi30Helper(View view) {
    super(view);
  }

  /// The view whose insets controller shows the IME.
  public View hostView;

  /// The controller used to show the IME.
  public WindowInsetsController insetsController;
}
