/*
 * Compares the owner's current threshold with the position recorded last time and reports to the
 * UI whether the keyboard was shown or hidden. On hide it also sends IME_ACTION_DONE to the
 * listener.
 */
package veldenia.ambi.util;

import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class EditorActionRunnable implements Runnable {
    final EditorOwner owner;

    EditorActionRunnable(EditorOwner ownerIn) {
        owner = ownerIn;
    }

    @Override
    public void run() {
        EditorOwner current = owner;
        // A position of 0 or less skips the check, and only the threshold is recorded. Example:
        // position 1000, delta 100 and threshold 800 give 900 > 800, which is reported as shown.
        if(current.state.position > 0) {
            // React only when the size changed by more than delta
            int bound = current.state.position - current.state.delta;
            if(bound > current.threshold) {
                current.state.casa.getUi().onKeyboardShown();
            } else {
                bound = current.state.position + current.state.delta;
                if(bound < current.threshold) {
                    current.state.casa.getUi().onKeyboardHidden();
                    TextView.OnEditorActionListener listener = current.state.listener;
                    if(listener != null) {
                        // The listener receives a null view and a null event.
                        listener.onEditorAction(null, EditorInfo.IME_ACTION_DONE, null);
                    }
                }
            }
        }

        current.state.position = current.threshold;
    }
}
