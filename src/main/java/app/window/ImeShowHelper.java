package app.window;

import android.view.View;

public class ImeShowHelper extends z1.e_2 {
  /// The view to open the IME for.
  public final View view;

  public ImeShowHelper(View view) {
    super(6);
    this.view = view;
  }

  @Override
  public void r() {
    final View targetView = view;
    if (targetView == null) {
      return;
    }

    View editorView = targetView;
    // Focus the target view itself when it is in edit mode or a text editor.
    if (targetView.isInEditMode() || targetView.onCheckIsTextEditor()) {
      targetView.requestFocus();
      editorView = targetView;
    } else {
      // Otherwise use the view that currently has focus.
      final View view = targetView.getRootView();
      editorView = view.findFocus();
    }

    if (editorView == null) {
      editorView = targetView.getRootView().findViewById(android.R.id.content);
    }

    if (editorView != null && editorView.hasWindowFocus()) {
      // Post the show task to the view's thread.
      editorView.post(new a.d_2(5, editorView));
    }
  }
}
