/*
 * Detaches a view from its parent and then runs a follow-up action. It reschedules itself through
 * UiUtils.runDelayed with a delay of 100 while the view still has a parent after removal, or while
 * the parent does not list it as a child.
 */
package veldenia.ambi.util;

import android.view.View;
import android.view.ViewGroup;

import veldenia.ambi.ui.Casa;

final class RemoveViewRunnable implements Runnable {
    final View view;
    final Casa casa;
    final Runnable action;

    RemoveViewRunnable(View viewIn, Casa casaIn, Runnable actionIn) {
        view = viewIn;
        casa = casaIn;
        action = actionIn;
    }

    @Override
    public void run() {
        ViewGroup viewGroup = (ViewGroup) view.getParent();
        // A view with no parent skips removal, and the action runs at once.
        if(viewGroup != null && viewGroup.indexOfChild(view) >= 0) {
            viewGroup.removeView(view);
            if(view.getParent() != null) {
                CasaLog.info("has parent after removeView");
                UiUtils.runDelayed(casa, this, 100);
                return;
            }
        } else if(viewGroup != null) {
            CasaLog.info("has parent but parent does not have view: parent=" + viewGroup + " view=" + view);
            UiUtils.runDelayed(casa, this, 100);
            return;
        }

        action.run();
    }
}
