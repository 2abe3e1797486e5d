/*
 * Moves and fades full-screen views inside the activity's window. Each animated view must carry
 * its ObjectAnimator as its tag. animateView sets that animator's range and attaches a
 * FadeOutListener. For a fade-in, it adds the view at the bottom of the chosen container and lets
 * FadeInLayoutListener start the animation on the next layout. moveToContainer reparents a view by
 * posting an AddViewRunnable2 to it. findContainer picks the target parent for both.
 */
package veldenia.ambi.pages;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class ViewTransitioner {
    public ViewTransitioner(Casa activity) {
        this.activity = activity;
    }

    /**
     * For back navigation, the decor's root view is used. Otherwise it uses the main area when the
     * main page's navigation view is shown, and the standard content view when not. The window
     * argument is used only in the non-back case.
     */
    private ViewGroup findContainer(Window window, boolean back) {
        MainPage mp;
        UI ui = getActivity().getUi();
        if (ui != null) {
            mp = ui.getMainPage();
        } else {
            mp = null;
        }
        FrameLayout nav = null;
        if (mp != null) {
            nav = mp.getNavigationView();
        }
        boolean isShown = nav != null && nav.isShown();
        ViewGroup container;
        if (back) {
            container = (ViewGroup)getActivity().getWindow().getDecorView().getRootView();
        } else {
            container = (ViewGroup)window.findViewById(isShown ? R.id.main : android.R.id.content);
        }
        return container;
    }

    public Casa getActivity() {
        return this.activity;
    }

    /**
     * Does nothing when there is no window, when the child has no parent, or when the child
     * already sits in the target container. The move itself runs later, from the view's queue.
     */
    protected synchronized void moveToContainer(View child) {
        Window window = getActivity().getWindow();
        if (window == null) {
            return;
        }
        ViewGroup sceneParent = (ViewGroup)child.getParent();
        if (sceneParent == null) {
            return;
        }
        ViewGroup container = findContainer(window, false);
        if (container == null || container == sceneParent) {
            return;
        }
        CasaLog.info("trying to change" );
        Casa activity = getActivity();
        AddViewRunnable2 r = new AddViewRunnable2(this, container, child);
        UiUtils.postToView(activity, child, r);
    }

    public synchronized void animateView(View view, boolean fadeIn, boolean back) {
        if (getActivity().isDestroyedOrFinishing()) {
            return;
        }
        Window window = getActivity().getWindow();
        if (window == null) {
            return;
        }
        // A running animation is cancelled before its range is replaced, so the new fade starts
        // from the full opposite value: 0 to 1 for a fade-in, 1 to 0 for a fade-out.
        ObjectAnimator anim = (ObjectAnimator)view.getTag();
        if (anim.isRunning()) {
            anim.cancel();
        }
        if (fadeIn) {
            anim.setFloatValues(0.0f, 1.0f);
        } else {
            anim.setFloatValues(1.0f, 0.0f);
        }
        ViewGroup container = findContainer(window, back);
        if (container == null) {
            return;
        }
        // A new FadeOutListener is added to the shared animator on each call.
        FadeOutListener fadeOutListener = new FadeOutListener(this, fadeIn, view);
        anim.addListener(fadeOutListener);
        if (fadeIn) {
            FadeInLayoutListener resumeListener = new FadeInLayoutListener(this, anim, container, view);
            container.addOnLayoutChangeListener(resumeListener);
            // The view is detached from any old parent, then added at index 0 and brought to
            // front. The fade starts on the container's next layout rather than here.
            if (view.getParent() != null) {
                ((ViewGroup)view.getParent()).removeView(view);
            }
            container.addView(view, 0);
            view.bringToFront();
        } else {
            anim.start();
        }
    }

    protected long timestamp;

    private final Casa activity;
}
