package veldenia.ambi.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import veldenia.ambi.ui.Casa;

/**
 * Watches the visible height of a page's window, set up by UiUtils.setupEditors. Each layout
 * records the height in threshold and posts an EditorActionRunnable, which compares it with the
 * height of the run before (state.position) to tell the soft keyboard appearing or going.
 */
final class EditorOwner implements ViewTreeObserver.OnGlobalLayoutListener {
    final State state = new State();
    final View view;
    int threshold;

    static final class State {
        Casa casa;
        TextView.OnEditorActionListener listener;
        // Visible height at the last run, 0 before the first one.
        int position;
        // Height change that counts as the keyboard, in pixels.
        int delta;
    }

    EditorOwner(Casa casa, View view, TextView.OnEditorActionListener listener) {
        this.view = view;
        state.casa = casa;
        state.listener = listener;
        state.delta = UiUtils.dpToPx(casa, 100);
    }

    @Override
    public void onGlobalLayout() {
        Rect frame = new Rect();
        view.getWindowVisibleDisplayFrame(frame);
        threshold = frame.height();
        view.post(new EditorActionRunnable(this));
    }
}
