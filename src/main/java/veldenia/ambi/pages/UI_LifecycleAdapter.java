/*
 * Lifecycle adapter that forwards create, start, stop and destroy events from a LifecycleOwner to
 * the matching methods of the UI object. Any other event, and every onAny dispatch, is ignored.
 */
package veldenia.ambi.pages;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class UI_LifecycleAdapter implements GeneratedAdapter {
    final UI page;

    UI_LifecycleAdapter(UI owner) {
        this.page = owner;
    }

    @Override
    public void callMethods(LifecycleOwner lifecycleOwner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        // With a logger, each call runs only if approveCall accepts that method name with call
        // type 1, which lets the logger suppress repeated calls. Without a logger, every matching
        // event is forwarded.
        boolean hasLogger = logger != null;
        if (!onAny) {
            if (event == Lifecycle.Event.ON_CREATE) {
                if (!hasLogger || logger.approveCall("onCreate", 1)) {
                    this.page.onCreate();
                }

            } else if (event == Lifecycle.Event.ON_START) {
                if (!hasLogger || logger.approveCall("onStart", 1)) {
                    this.page.onStart();
                }

            } else if (event == Lifecycle.Event.ON_STOP) {
                if (!hasLogger || logger.approveCall("onStop", 1)) {
                    this.page.onStop();
                }

            } else if (event == Lifecycle.Event.ON_DESTROY) {
                if (!hasLogger || logger.approveCall("onDestroy", 1)) {
                    this.page.onDestroy();
                }

            }
        }
    }

}
