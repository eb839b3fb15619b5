package app.window;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class ImeShowHelper {
  /// The view to open the IME for.
  public final View view;

  public ImeShowHelper(View view) {
    this.view = view;
  }

  public void show() {
    final View targetView = view;
    if (targetView == null) {
      return;
    }

    View editorView = targetView;
    // Focus the target view itself when it is in edit mode or a text editor.
    if (targetView.isInEditMode() || targetView.onCheckIsTextEditor()) {
      targetView.requestFocus();
    } else {
      // Otherwise use the view that currently has focus.
      editorView = targetView.getRootView().findFocus();
    }

    if (editorView == null) {
      editorView = targetView.getRootView().findViewById(android.R.id.content);
    }

    if (editorView != null && editorView.hasWindowFocus()) {
      // Post the show task to the view's thread.
      final View editor = editorView;
      editorView.post(() -> ((InputMethodManager) editor.getContext()
          .getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editor, 0));
    }
  }
}
