/*
 * Base fragment for app pages, which can be shown as a full page, in a tablet split pane, or as an
 * anchored popup with an arrow on tablets. create() instantiates the subclass and sets up its
 * parent, anchor and back stack links. onCreateView wraps the subclass's createChildView output in
 * the popup layout when an anchor is set. onViewCreated then shows a HelpFragment controller, and
 * placeArrow sets the container padding so the content sits next to the anchor. The static
 * navigating flag, per-parent backStackCount and the lifecycle callbacks keep the navigation bar
 * and action bar in step with back stack changes. The ModelListener callbacks are empty defaults.
 */
package veldenia.ambi.pages;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.model.Cell;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.ModelListener;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkControl;
import veldenia.ambi.model.ParamValue;
import veldenia.ambi.model.Photo;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.Unit;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.lang.reflect.Method;

/**
 *
 * Base class for UI Fragments in the Page structure, that can be put into a popup window
 */

public class PopupFragment extends Fragment implements ModelListener,
    FragmentManager.OnBackStackChangedListener, TextView.OnEditorActionListener, View.OnClickListener
{
    /**
     * Host activity, assigned in create() for every fragment, on phones and tablets alike.
     */
    Casa casa;
    View anchorView;
    /**
     * Rectangle given to create(); it is passed on to HelpFragment.createWithViews when the popup
     * controller is built.
     */
    Rect anchorRect;
    /**
     * Root of the inflated popup layout. It wraps the page content in its popupholder frame and
     * carries dismissListener as its click listener and tag.
     */
    ViewGroup popupContainer;
    /**
     * Fetched lazily by linkFragment the first time a child attaches, and read by
     * onBackStackChanged of those children.
     */
    private FragmentManager childManager;
    /**
     * Back stack entry count of childManager as last seen by a child's onBackStackChanged.
     * Comparing against it tells a push from a pop.
     */
    private int backStackCount;
    boolean pendingUpdate;
    // Set by ActionBarRunnable once the action bar is marked embedded.
    boolean embedded;
    /**
     * Click listener on the popup root. A non-null value also makes runAfterLayout post a
     * DelayedClickRunnable.
     */
    View.OnClickListener dismissListener;
    /**
     * For an anchored popup, childFragment holds the fragment that opened it, not a child, and
     * onDestroy uses it to restore navigation.
     */
    private PopupFragment parentFragment, childFragment;
    /**
     * Cached action bar; it is reset in onStart, onDestroy and onConfigurationChanged so the next
     * getActionBarHelper call looks it up again.
     */
    private PageActionBar actionBarHelper;
    /**
     * Set by placeArrow; isReady requires it for popups.
     */
    private boolean positioned;
    /**
     * HelpFragment that presents the popup, created once in onViewCreated; dismissPopup and
     * onDestroy null it.
     */
    private HelpFragment popupController;
    /**
     * Scroll position to restore on resume; -1 means none is pending.
     */
    int pendingScroll = -1;
    /**
     * Static, so it is shared by all page fragments. While true, every onBackStackChanged returns
     * at once; registerFragment and create() clear it.
     */
    static boolean navigating;


    /**
     * Only UnitGridPage changes the window background: a PopupBackground while its popup
     * controller exists, otherwise the UI's normal background. It runs after placeArrow positions
     * a popup and after dismissPopup clears the controller.
     */
    private void updateWindowBackground()
    {
        if (this instanceof UnitGridPage) {
            if (popupController != null) {
                casa.getWindow().setBackgroundDrawable(new PopupBackground(this));
            } else {
                casa.getWindow().setBackgroundDrawable(casa.getUi().getBackground());
            }
        }
    }

    /**
     * A fragment without a parent becomes its own parent, so it listens to its own child manager,
     * and getManager then returns that manager. The listener is removed before it is added, so
     * calling this from both onCreateView and onStart leaves it registered only once.
     */
    private void registerFragment()
    {
        Casa activity = getCasa();
        activity.getUi().getMenuPanel();

        if (parentFragment == null) {
            parentFragment = this;
        }
        linkFragment(parentFragment, this, false);
        linkFragment(parentFragment, this, true);

        // Clear the guard checked in onBackStackChanged
        navigating = false;
    }

    /**
     * Depth-first search that returns the first view in the tree for which the input method
     * reports itself active. A hit in a subtree ends the loop at once.
     */
    private static View findActiveView(InputMethodManager imm, View view)
    {
        if (view == null) {
            return null;
        }
        if (imm.isActive(view)) {
            CasaLog.info("foundActiveView " + view);
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                View ret = findActiveView(imm, child);
                if (ret != null) {
                    if (ret != child) {
                        CasaLog.info("foundActive View from " + child);
                    }
                    return ret;
                }
            }
        }
        return null;
    }

    // Returns the view in the given tree that the input method is active on, or null
    public static View findActiveView(Casa casa, View view)
    {
        // The whole-manager isActive() check comes first, so the tree is only walked when some
        // view has input.
        InputMethodManager imm = (InputMethodManager) casa.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            CasaLog.info("imm is active " + view);
            return findActiveView(imm, view);
        }
        return null;
    }

    /**
     * Setup the target fragment.  This link target fragment to anchor view and rect, and updates
     * parent/child links accordingly.
     *
     * @param casa Host activity
     * @param subClass Sub class of popup fragment to use
     * @param parent Parent fragment, if any
     * @param anchorView Anchor view for the popup
     * @param anchorRect Rectangle handed to the popup
     * @return The new fragment
     */

    static PopupFragment create(Casa casa, String subClass, PopupFragment parent, View anchorView, Rect anchorRect)
    {
        // The subclass is found by class name through Fragment.instantiate. The fields below are
        // plain assignments, not arguments, so they are not kept if the framework re-creates the
        // fragment.
        PopupFragment ret = (PopupFragment) Fragment.instantiate(casa, subClass);

        ret.casa = casa;
        if (casa.isTablet()) {
            ret.parentFragment = parent;
            ret.anchorView = anchorView;
            ret.anchorRect = anchorRect;

            // An anchored popup is not linked as a child. The given parent is kept as
            // childFragment, and onDestroy hands navigation back to it. On phones none of these
            // fields are set, so anchorView stays null and isPopup is always false there.
            if (ret.anchorView != null) {
                ret.parentFragment = null;
                ret.childFragment = parent;
            }

            // A non-anchored page with a parent listens to the parent's child manager. When that
            // parent is a popup, it also shares the parent's embedded action bar.
            if (ret.parentFragment != null) {
                PopupFragment parentFragment = ret.parentFragment;
                linkFragment(parentFragment, ret, false);
                linkFragment(ret.parentFragment, ret, true);

                navigating = false;

                if (ret.parentFragment.isPopup()) {
                    ret.actionBarHelper = ret.parentFragment.actionBarHelper;
                }
            }
        }

        return ret;
    }

    /**
     * Places an invisible text box on a page layout that doesn't already have a text box.
     *
     * @param content Content view
     */

     private void addDummyEditText(ViewGroup content)
     {
         // Adds nothing if any EditText already exists anywhere in the tree. The hidden field goes
         // inside a ScrollView's child because a ScrollView holds only one direct child.
         if (!hasEditText(content)) {
             CasaLog.info("adding dummy edittext to " + content);
             EditText text = new EditText(getCasa());
             text.setVisibility(View.GONE);

             View target = content;
             if (content instanceof ScrollView) {
                 target = content.getChildAt(0);
             }

             if (target instanceof ViewGroup) {
                 ((ViewGroup) target).addView(text);
             }
         }
     }

    // Registers or unregisters child as back stack listener on the parent's child manager
    private static void linkFragment(PopupFragment parent, PopupFragment child, boolean attach)
    {
        // A null parent, which happens for top-level pages in onDestroy, makes both attaching and
        // detaching no-ops.
        if (parent == null || child == null) {
            return;
        }

        if (attach) {
            if (parent.childManager == null) {
                parent.childManager = parent.getChildManager();
            }

            parent.childManager.addOnBackStackChangedListener(child);
        } else {
            // Detaching never creates the child manager; if nothing was attached, there is nothing
            // to remove.
            if (parent.childManager != null) {
                parent.childManager.removeOnBackStackChangedListener(child);
            }
        }
    }

    /**
     * Rectangle at the origin, so width() and height() return the given values.
     */
    static Rect createRect(int width, int height)
    {
        return new Rect(0, 0, width, height);
    }

    // Ellipsizes the single line text views of the given view tree
    private void makeSingleLine(View child)
    {
        // EditText is skipped because it is a TextView subclass. Only views already limited to one
        // line change, and an ellipsize mode they already have is kept; END is used only when none
        // is set.
        if (child instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) child;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                makeSingleLine(viewGroup.getChildAt(i));
            }
        } else if (child instanceof TextView && !(child instanceof EditText)) {
            TextView text = (TextView) child;
            if (text.getMaxLines() == 1) {
                text.setSingleLine();
                if (text.getEllipsize() == null) {
                    text.setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        }
    }

    private View prepareText(View content)
    {
        // A null view passes through unchanged, because the instanceof checks in makeSingleLine
        // are false for null; onStart relies on this when getView() returns null.
        makeSingleLine(content);
        return content;
    }

    private static boolean hasEditText(View view)
    {
        // Depth-first search that stops at the first EditText found.
        if (view instanceof EditText) {
            return true;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasEditText(group.getChildAt(i))) {
                    return true;
                }
            }
        }

        return false;
    }

    ViewGroup getContainer()
    {
        // On tablets, the container is looked up in this order: the fragment's own popup root,
        // then the parent's popup root, then a split pane holding this page's view. Phones and
        // other cases fall back to the main content view and then to the activity's content view.
        if (casa.isTablet()) {
            if (popupContainer != null) {
                return popupContainer;
            }

            if (parentFragment != null && parentFragment.popupContainer != null) {
                return parentFragment.popupContainer;
            }

            View view = getView();
            if (view != null) {
                View parentView = (View) view.getParent();

                if (parentView != null && (parentView.getId() == R.id.split_left
                    || parentView.getId() == R.id.split_right))
                {
                    return (ViewGroup) parentView;
                }
            }
        }

        ViewGroup container = casa.getUi().findContentView(R.id.main);
        if (container != null) {
            return container;
        }

        return casa.getUi().findContentView(android.R.id.content);
    }

    /**
     * Hook called from onStart just before updateNavigation(false); subclasses set up their
     * content here.
     */
    void onSetup()
    {
    }

    // Counterpart of onSetup, called when the page stops
    public void onHide()
    {
    }

    public void dismissPopup()
    {
        // Does nothing unless a controller exists. Nulling it makes the later calls from onDestroy
        // and onDetach no-ops.
        if (this.popupController != null) {
            // The tag is cleared before the controller is told to close, so the container no
            // longer carries the dismiss listener.
            this.popupContainer.setTag(null);
            this.popupController.onClick(null);
            this.popupController = null;

            if (actionBarHelper != null) {
                // After the controller is nulled, updateWindowBackground restores the UI's
                // background for a UnitGridPage.
                actionBarHelper.clearAll(false);
            }

            updateWindowBackground();
        }
    }

    /**
     *
     * @return The popup holder id below a popup parent, 0 for a popup without parent, else the content id
     */
    int getContainerId()
    {
        // The lookup climbs through non-popup parents until it reaches a popup parent, which gives
        // popupholder, or a root. A root popup gives 0 and a plain root gives the activity's
        // content id.
        if (parentFragment != null) {
            if (parentFragment.isPopup()) {
                return R.id.popupholder;
            } else {
                return parentFragment.getContainerId();
            }
        }
        return isPopup() ? 0 : android.R.id.content;
    }

    /**
     * Removes this fragment from the titlebar's view
     */

    void removeFromNavigation()
    {
        UiUtils.removeFromNavigation(this);
    }

    /**
     * Posted with a 1 ms delay so the click runs after the current layout pass rather than during
     * it.
     */
    void runAfterLayout()
    {
        if (dismissListener != null) {
            UiUtils.postDelayed(getCasa(), new DelayedClickRunnable(this), 1);
        }
    }

    /**
     *
     * @return The child fragment manager
     */

    public FragmentManager getChildManager()
    {
        return getChildFragmentManager();
    }

    /**
     * @return The child manager of the parent fragment, or the activity's fragment manager
     */

    public FragmentManager getManager()
    {
        // A fragment whose registerFragment made it its own parent gets its own child manager
        // here.
        if (parentFragment != null) {
            return parentFragment.getChildManager();
        }
        return casa.fragmentManager();
    }

    public PageActionBar getActionBarHelper()
    {
        // A found helper is cached; the menu panel fallback is not, so it is looked up again on
        // each call until a container is found.
        if (actionBarHelper != null) {
            return actionBarHelper;
        }

        if (getCasa().isTablet()) {
            View vie = getView();

            // The page's view must sit directly in a split pane or popupholder frame. The action
            // bar container is then searched in the grandparent, so each pane or popup gets its
            // own embedded bar.
            if (vie != null && vie.getParent() != null && vie.getParent().getParent() != null) {
                View view = (View) vie.getParent().getParent();
                int id = ((View) vie.getParent()).getId();

                if (id == R.id.split_left || id == R.id.split_right
                    || id == R.id.popupholder)
                {
                    ViewGroup navigation = (ViewGroup) view.findViewById(R.id.actionBarContainer);
                    if (navigation != null) {
                        CasaLog.info("actionbarcontainer " + navigation);

                        // actionBarHelper is still null at this point because of the early return
                        // above.
                        actionBarHelper = new PageActionBar(getCasa(), actionBarHelper, true);
                        actionBarHelper.attachToContainer(navigation);

                        return actionBarHelper;

                    }
                }
            }
        }

        return casa.getUi().getMenuPanel();
    }

    /**
     * The nearest popup owns the top manager. For example, a plain page inside a popup climbs to
     * that popup and gets its child manager, and a page with no popup above it gets getManager().
     */
    protected FragmentManager getTopManager()
    {
        if (isPopup()) {
            return getChildManager();
        }

        if (parentFragment != null) {
            return parentFragment.getTopManager();
        }

        return getManager();
    }

    public boolean isTopPopup()
    {
        // True if this fragment or any ancestor reached through parentFragment is a popup.
        boolean ret = isPopup();

        if (ret) {
           return ret;
        }

        if (parentFragment != null) {
            return parentFragment.isTopPopup();
        }

        return ret;
    }

    /**
     * A fragment with an anchor view is a popup if its onCreateView matches the one of this class.
     */

    public boolean isPopup()
    {
        // Without an anchor view the result is false on every path. The reflective lookup covers
        // only public methods, and a missing method is logged and counted as false.
        boolean ret = false;

        if (anchorView != null) {
            try {
                Method m2 = getClass().getMethod("onCreateView",
                    new Class[] { LayoutInflater.class, ViewGroup.class, Bundle.class
                });

                Method m3 = PopupFragment.class.getMethod("onCreateView",
                    new Class[] { LayoutInflater.class, ViewGroup.class, Bundle.class
                });

                ret = UiUtils.sameMethod(m2, m3);

            } catch (NoSuchMethodException e) {
                CasaLog.error(this + "isPopup " + e, e);
            }
        }

        CasaLog.info(this + " isPopup " + ret);


        return ret;
    }

    boolean isTopOfStack()
    {
        // The page counts as top when it is visible and has no parent, or its manager's back stack
        // is empty, or the newest entry's name is the tag of this fragment. This relies on entries
        // being pushed with the fragment tag as their name.
        FragmentManager manager = getManager();

        int count = manager.getBackStackEntryCount();

        return isVisible() && (getParentPopup() == null || count == 0 || manager.findFragmentByTag(manager.getBackStackEntryAt(count - 1).getName()) == this);
    }

    /**
     * Called when this page's action menu closes; pages that select a row for the menu deselect it.
     */
    public void clearSelection()
    {
    }

    // Overridden by subclasses; passed to updateNavigation when a child popup goes away
    boolean allowsDismiss()
    {
        return false;
    }


    /**
     * For a popup without a given parent this can return the fragment itself, because
     * registerFragment sets it.
     */
    public PopupFragment getParentPopup()
    {
        return parentFragment;
    }

    @Override
    public View getView()
    {
        // On tablets, a popup's framework view is the popup layout root. This unwraps it to the
        // page content inside popupholder, so callers see the page's own view. onViewCreated still
        // receives the root.
        View view = super.getView();

        if (casa.isTablet() && view instanceof RelativeLayout && view.getId() == R.id.popup) {
            view = ((FrameLayout) view.findViewById(R.id.popupholder)).getChildAt(0);
        }

        return view;
    }

    /**
     * @return The child popup if one ever exists
     */

    PopupFragment getChild()
    {
        return childFragment;
    }

    boolean isReady()
    {
        // Non-popups are always ready; a popup is ready only once its controller exists and
        // placeArrow has run.
        return !isPopup() || (popupController != null && this.positioned);
    }

    /**
     * @return The rectangle this popup was created with
     */

    Rect getAnchorRect()
    {
        return anchorRect;
    }

    View getAnchorView()
    {
        return anchorView;
    }

    /**
     * Positions the popup next to the anchor, and places and rotates the arrow
     * @param container Container to put the arrow into
     * @param anchor Anchor view
     * @param content Popup size in dp, or null for a default size
     * @return The chosen direction, 'c' when centered without arrow
     */

    char placeArrow(ViewGroup container, View anchor, Rect content)
    {
        if (container == null) {
            return 'c';
        }

        // All sizes are in pixels. The status bar height is taken out of the usable height, and
        // the anchor is shifted up by the same amount so both share one coordinate space.
        DisplayMetrics dm = UiUtils.getResources((Casa )casa).getDisplayMetrics();
        int top = HelpFragment.getStatusBarHeight(casa);
        int cw = dm.widthPixels;
        int ch = dm.heightPixels - top;
        int w = 0, h = 0;

        if (content != null) {
            // A given size is converted from dp and capped at the screen. Without one, the popup
            // is 60% of the smaller screen side wide and 4/3 of that tall. For example, on a 1200
            // x 1800 usable area this gives w = 720 and h = 960.
            w = Math.min(cw, Math.round(dm.density * content.width()));
            h = Math.min(ch, Math.round(dm.density * content.height()));
        } else {
            w = Math.round(0.6f * Math.min(cw, ch));
            h = Math.round(4/3f * w);
        }

        CasaLog.info("cw=" + cw + " ch=" + ch +" w=" + w +" h=" + h);

        Rect rect = new Rect(0, 0, cw, ch);
        Rect anchorRect = new Rect();
        int dir = 'c';

        if (anchor != null) {
            anchor.getGlobalVisibleRect(anchorRect);
        }

        anchorRect.offset(0, -top);

        CasaLog.info("rect=" + rect + " sourceRect=" + anchorRect + " statTop=" + HelpFragment.getStatusBarHeight(casa) + " tops=" + HelpFragment.getTopSpace(casa));

        // The start values center the popup: with the numbers above, s = e = 240 and t = b = 420.
        // They are container paddings, not coordinates.
        int s = (cw - w) / 2;
        int t = (ch - h) / 2;
        int e = s;
        int b = t;

        // The gap between anchor and popup is 15 dp, e.g. 30 px at density 2. The arrow is twice
        // that, so padding is also the arrow's half size.
        int padding = Math.round(30 * dm.density / 2);
        int arrowSize = padding * 2;

        int topSpace = anchorRect.top;
        int leftSpace = anchorRect.left;
        int rightSpace = cw - anchorRect.right;
        int bottomSpace = ch - anchorRect.bottom;

        // An anchor that is missing, detached or not visible centers the popup. Otherwise the
        // first side with room for the popup plus the gap wins, in the order below, right ('e'),
        // above, left ('s').
        if (anchorRect.width() <= 0 || anchorRect.height() <= 0 || anchor == null || anchor.getParent() == null)
        {
            dir = 'c';
        } else if (bottomSpace >= h + padding) {
            dir = 'b';
        } else if (rightSpace >= w + padding) {
            dir = 'e';
        } else if (topSpace >= h + padding) {
            dir = 't';
        } else if (leftSpace >= w + padding) {
            dir = 's';
        } else {
            // Pick the side that comes closest to fitting
            int fb = Math.abs(bottomSpace - h - padding);
            int fl = Math.abs(rightSpace - w - padding);
            int ft = Math.abs(topSpace - h - padding);
            int fr = Math.abs(leftSpace - w - padding);
            int freeSpace = 0;

            // Each comparison is strict, so on a tie the earlier candidate is kept: bottom beats
            // right, and both beat top and left.
            if (fl < fb) {
                freeSpace = fl;
                dir = 'e';
            } else {
                freeSpace = fb;
                dir = 'b';
            }

            if (ft < freeSpace) {
                freeSpace = ft;
                dir = 't';
            }

            if (fr < freeSpace) {
                freeSpace = fr;
                dir = 's';
            }

            int needed = h + padding;
            if (dir == 'e' || dir == 's') {
                needed = w + padding;
            }

            // If free space allows less than 60% of the view, then just center the popup and hide the arrow
            if (needed - freeSpace > Math.round(0.6 * needed)) {
                CasaLog.info("forced to " + (char) dir +" space=" + freeSpace);
            } else {
                dir = 'c';
            }
        }

        // The direction letters match the relative padding order start, top, end, bottom used by
        // setPaddingRelative at the end.
        switch (dir) {

        case 'e':
        case 's':
            if (dir == 's') {
                // left
                e = cw - anchorRect.left;
                s = leftSpace - w;
                if (s < 0) {
                    s = 0;
                }
            } else {
                // right
                s = anchorRect.right;
                e = rightSpace - w;

                if (e < 0) {
                    e = 0;
                }
            }

            // For side placement the popup is centered vertically on the anchor, then pushed back
            // inside the screen. If it would run off the bottom, it is moved up to end at the
            // bottom edge.
            t = anchorRect.top + anchorRect.height() / 2 - h / 2;
            if (t < 0) {
                t = 0;
            }

            b = ch - (h + t);
            if (b < 0) {
                t = ch - h;
                b = 0;
            }

            break;

        case 'b':
        case 't':
            if (dir == 'b') {
                // Below
                t = anchorRect.bottom;
                b = bottomSpace - h;
                if (b < 0) {
                    b = 0;
                }
            } else {
                // Top
                b = ch - anchorRect.top;
                t = topSpace - h;

                if (t < 0) {
                    t = 0;
                }
            }

            s = anchorRect.left + anchorRect.width() / 2 - w / 2;
            if (s < 0) {
                s = 0;
            }

            e = cw - (w + s);
            if (e < 0) {
                s = cw - w;
                e = 0;
            }

            break;

        default:
        case 'c':
            dir = 'c';
            break;
        }

        // From Android 7.0 on, the status bar height is not added back into the top padding. It is
        // also used as the lower clamp for the top case.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            top = 0;
        }

        t += top;

        if (dir != 'c') {
            // The arrow is found by its drawable id tag and replaced, so repeated placement, e.g.
            // after a configuration change, never stacks arrows.
            View old = container.findViewWithTag(R.drawable.popover_arrow);

            if (old != null) {
                CasaLog.info("removed old arrow");
                container.removeView(old);
            }

            ImageView img = new ImageView(getCasa());
            img.setTag(R.drawable.popover_arrow);

            img.setImageDrawable(UiUtils.getDrawable((Casa )getCasa(),
                R.drawable.popover_arrow));

            img.setMinimumWidth(arrowSize); img.setMaxWidth(arrowSize);
            img.setMinimumHeight(arrowSize); img.setMaxHeight(arrowSize);

            float angle = 0f;
            float arrowX = 0;
            float arrowY = 0;

            switch (dir) {

            case 'e': // place on right
                angle = 270f;
                // The gap is added on the side facing the anchor and taken from the far side,
                // clamped at 0, so the arrow fits between anchor and content.
                s += padding;

                e = e - padding;
                if (e < 0) {
                    e = 0;
                }

                arrowX = anchorRect.right;
                arrowY = anchorRect.centerY();
                break;

            case 's': // place on left
                angle = 90f;
                e += padding;

                s = s - padding;
                if (s < 0) {
                    s = 0;
                }

                arrowX = anchorRect.left;
                arrowY = anchorRect.centerY();
                break;

            case 'b': // place on bot
            default:
                angle = 0;
                t += padding;

                b = b - padding;
                if (b < 0) {
                    b = 0;
                }

                arrowX = anchorRect.centerX();
                arrowY = anchorRect.bottom;
                break;

            case 't':
                angle = 180f;
                b += padding;

                t = t - padding;
                if (t < top) {
                    t = top;
                }

                arrowX = anchorRect.centerX();
                arrowY = anchorRect.top;
                break;
            }

            // The pivot is the image center, since padding is half of arrowSize, so rotation keeps
            // the arrow in place. The translations subtract the padded start position (s, t - top)
            // to center the arrow on the anchor edge point.
            container.addView(img, arrowSize, arrowSize);
            img.setRotation(angle);
            img.setPivotX(padding);
            img.setPivotY(padding);

            img.setTranslationX(arrowX - padding - s);
            img.setTranslationY(arrowY - padding - (t - top));

            // Let the arrow draw into the padding
            container.setClipToPadding(false);

            CasaLog.info("set arrow at x=" + arrowX +" y=" + arrowY +" angel=" + angle +" size=" + arrowSize +" arrow=" + img);

        }

        CasaLog.info("dir=" + (char) dir +" s=" + s +" t=" + t +" e=" + e +" b=" + b);

        // The popup is positioned only through these paddings, and then marked positioned for
        // isReady.
        container.setPaddingRelative(s, t, e, b);

        positioned = true;
        updateWindowBackground();

        return (char) dir;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View ret;
        CasaLog.info(this + "onCreateVeiew CasaFragment " + container);
        // When a popup root already exists, it is reused. The holder's old content is replaced
        // with the new child view, which is detached from any former parent first because a view
        // can have only one parent, and the dismiss listener is restored on the root.
        if (anchorView != null && popupContainer != null) {
            FrameLayout parent = (FrameLayout) popupContainer.findViewById(R.id.popupholder);
            ret = (ViewGroup) createChildView(inflater, parent, savedInstanceState);
            parent.removeAllViews();
            if (ret.getParent() != null) {
                ((ViewGroup) ret.getParent()).removeView(ret);
            }

            parent.addView(ret);

            popupContainer.setTag(dismissListener);
            popupContainer.setOnClickListener(dismissListener);

            ret = popupContainer;

            registerFragment();
        } else if (anchorView != null) {
            if (container != null) {
                container.setBackgroundColor(UiUtils.getResources(casa).getColor(R.color.transparent));
            }

            RelativeLayout popup = (RelativeLayout) inflater.inflate(R.layout.popup, container, false);
            FrameLayout parent = (FrameLayout) popup.findViewById(R.id.popupholder);

            parent.setOnTouchListener(new ConsumeTouchListener2(this));

            ViewGroup content = (ViewGroup) createChildView(inflater, parent, savedInstanceState);
            parent.addView(content);
            ret = popup;

            addDummyEditText(content);

            // The listener is kept both as the root's click handler and as its tag; dismissPopup
            // clears the tag and the reuse branch above reinstalls both.
            dismissListener = new PopupBackClickListener(this);
            popup.setOnClickListener(dismissListener);
            popup.setTag(dismissListener);

            popupContainer = popup;

            registerFragment();
        } else {
            ret = createChildView(inflater, container, savedInstanceState);
        }

        return ret;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        CasaLog.info(this + " onAttch activity=" + activity);
    }

    /**
     * Every activity start from a page first asks for the camera permission.
     */
    @Override
    public void startActivityForResult(Intent intent, int code)
    {
        // Asks for the camera permission; the callback gets the intent and request code
        getCasa().checkPermissions(new OpenActivityResultCallback(this, intent, code),
            new String [] { Manifest.permission.CAMERA });
    }

    // Starts the activity once the permission request has been answered
    void launchActivityForResult(Intent intent, int code)
    {
        // Calls the base implementation directly, so the permission check above is not repeated.
        super.startActivityForResult(intent, code);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle)
    {
        super.onViewCreated(view, bundle);

        // Here view is the framework view, i.e. the popup root, so the comparison with
        // popupContainer works even though getView() unwraps it. The controller is created only
        // once and shown through the activity's fragment manager with the tag "Popup".
        if (isPopup()) {
            if (popupContainer != null && popupContainer == view) {
                if (popupController == null) {
                    HelpFragment help = HelpFragment.createWithViews(casa, view, anchorView, this, anchorRect);
                    help.show(casa.fragmentManager(), "Popup");
                    popupController = help;
                }
            }
        }

        // View scroll change listeners exist only from Android 6.0 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setOnScrollChangeListener(new ScrollListener(this));
        }
        getCasa().getUi().updateStatusBar();
    }


    /**
     * The ModelListener callbacks here and below do nothing by default; pages override the events
     * they display.
     */
    @Override
    public void onDeviceFound(GatewayInfo gateway) {

    }

    @Override
    public void onFixtureLoaded(Fixture fixture) {

    }

    @Override
    public void onNetworkAdded(Network2 network) {

    }

    @Override
    public void onControlAdded(NetworkControl control) {

    }

    @Override
    public void onParameterValueChanged(ParamValue param) {

    }

    @Override
    public void onPhotoAdded(Photo photo) {

    }

    @Override
    public void onSceneAdded(Scene2 scene) {

    }

    @Override
    public void onDeviceLost(GatewayInfo gateway) {

    }

    @Override
    public void onNetworkRemoved(Network2 network) {

    }

    @Override
    public void onControlRemoved(NetworkControl control) {

    }

    @Override
    public void onPhotoRemoved(Photo photo) {

    }

    @Override
    public void onSceneRemoved(Scene2 scene) {

    }

    @Override
    public void onCellRemoved(Cell cell) {

    }

    /**
     * Subclasses return their page content here; onCreateView wraps it in the popup layout when
     * the fragment is anchored.
     */
    View createChildView(LayoutInflater inflater, ViewGroup container, android.os.Bundle bundle)
    {
        CasaLog.info(this + " childCreateView");
        return null;
    }

    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        // The saved bundle is not passed to the base class, so nothing saved there is restored on
        // creation.
        super.onCreate((Bundle) null);

        setHasOptionsMenu(false);
        CasaLog.info(this + "onCreate");
    }

    @Override
    public void onDeviceIgnoreChanged(GatewayInfo gateway) {

    }

    @Override
    public void onNetworkChanged(Network2 network) {

    }

    @Override
    public void onControlMoved(NetworkControl control) {

    }

    @Override
    public void onUnitChanged(Unit unit) {

    }

    @Override
    public void onSceneChanged(Scene2 scene) {

    }

    @Override
    public void onCellChanged(Cell cell) {

    }

    @Override
    public void onNetworkSynced(Network2 network) {

    }

    @Override
    public void onUnitAdded(Unit unit) {

    }

    @Override
    public void onSceneStateChanged(Scene2 scene) {

    }

    @Override
    public void onCellAdded(Cell cell) {

    }

    @Override
    public void onNearbyUnitsChanged(Network2 network) {

    }

    @Override
    public void onUnitRemoved(Unit unit) {

    }

    @Override
    public void onNetworkOnlineChanged(Network2 network) {

    }

    @Override
    public void onUnitStateChanged(Unit unit) {

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        CasaLog.info(this + " onDestroy");

        // For a popup without a given parent, getParentPopup is the fragment itself, so this
        // removes its listener from its own child manager.
        linkFragment(getParentPopup(), this, false);

        if (childFragment != null) {
            FragmentManager fm = getFragmentManager();
            PageActionBar assigned = null;

            // With an empty back stack the opener becomes the current page again. Otherwise the
            // fragment now shown in the opener's container is updated instead. In both cases the
            // updated page's action bar is notified as if back had been pressed.
            if (fm.getBackStackEntryCount() == 0) {
                childFragment.updateNavigation(childFragment.allowsDismiss());
                assigned = childFragment.getActionBarHelper();
            } else {
                Fragment top = fm.findFragmentById(childFragment.getContainerId());

                if (top instanceof PopupFragment) {
                    PopupFragment popup = (PopupFragment) top;
                    popup.updateNavigation(popup.allowsDismiss());
                    assigned = popup.getActionBarHelper();
                }
            }
            if (assigned != null) {
                assigned.notifyBackPressed();
            }

            this.actionBarHelper = null;
            this.childFragment = null;
        }

        // Closes the controller if it still exists; the fields are cleared afterwards so no views
        // or helpers stay referenced.
        dismissPopup();
        this.actionBarHelper = null;
        this.popupContainer = null;
        popupController = null;

    }

    @Override
    public void onUnlimitedAccessAuthorized(Network2 network) {

    }

    @Override
    public void onUnitPendingChanged(Unit unit) {

    }

    @Override
    public void onNetworkWillUpdate(Network2 network) {

    }

    /**
     * Updates the navigation bar to reflect the current state
     *
     * @param forward true removes this fragment from the navigation, false sets it as the current page
     * @return true if this fragment was set as the current page
     */
    public boolean updateNavigation(boolean forward)
    {
        CasaLog.info(this + " updateNavigation " + forward);

        if (forward) {
            // For a popup, the parent link is hidden from removeFromNavigation during the call and
            // then restored.
            if (isPopup()) {
                PopupFragment p = parentFragment;
                parentFragment = null;
                removeFromNavigation();
                parentFragment = p;
            } else {
                removeFromNavigation();
            }

            return false;
        } else {
            getCasa().getUi().setCurrentPage(this);
            return true;
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        CasaLog.info(this + " onDetach");
        // A second dismissal after onDestroy does nothing, because the controller is already null.
        dismissPopup();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        CasaLog.info(this + " onPause");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        CasaLog.info(this + " onResume");

        // getActionBarHelper runs after onStart has reset the cache, so it looks up the action bar
        // for the page's current placement.
        PageActionBar helper = this.getActionBarHelper();

        if (helper != null) {
            helper.notifyBackPressed();
        }

        View view = getView();
        // The scroll is posted 10 ms later so it runs after the view has been laid out.
        if (view != null && pendingScroll != -1) {
            UiUtils.postDelayed(casa, new ScrollToRunnable(this, view), 10);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        PageActionBar titleBar = casa.getUi().getMenuPanel();
        if (titleBar != null) {
            // The shared menu panel is hidden only for ScannerFragment and shown for every other
            // page.
            if (this instanceof ScannerFragment) {
                titleBar.hide();
            } else {
                titleBar.show();
            }
        }

        CasaLog.info(this + " onStart");
        this.actionBarHelper = null;

        if (this instanceof UnitGridPage) {
            // A UnitGridPage inside a popup, or with a parent, gets the UI background on its own
            // view, since the window background is set apart for the popup.
            if (getParentPopup() != null || isPopup()) {
                updateWindowBackground();
                View view = getView();
                if (view != null) {
                    view.setBackground(casa.getUi().getBackground());
                }
            }
        }

        // A popup registers its back stack listener again on each start, after onDestroy or a stop
        // may have removed it.
        if (isPopup()) {
            registerFragment();
        }

        // onSetup runs before updateNavigation(false), which makes this the current page. The text
        // views are then ellipsized.
        onSetup();

        updateNavigation(false);
        prepareText(getView());
    }

    public Casa getCasa()
    {
        return casa;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        CasaLog.info(this + " onStop");
        onHide();
        if (isPopup()) {
            PageActionBar titleBar = casa.getUi().getMenuPanel();

            // An embedded action bar, distinct from the shared menu panel, loses its listener so
            // the stopped popup no longer receives its events.
            if (titleBar != null && actionBarHelper != null && actionBarHelper != titleBar) {
                actionBarHelper.setListener(null, null);
            }
        }

        if (getCasa().getUi().getHelpOverlay() != null) {
            getCasa().getUi().removeHelpView(getContainer());
        }
    }

    @Override
    public void onBackStackChanged()
    {
        // Set by code elsewhere while it navigates; registerFragment and create() clear it.
        if (navigating) {
            return;
        }

        if (isTopOfStack()) {
            boolean changed = true;

            // The parent's stored count is compared with the current one. For example, going from
            // 1 to 2 is a push, so changed is false and the page keeps its place. Going from 2 to
            // 1 or staying at 2 removes this page from navigation. Without a parent or child
            // manager, the page is always removed.
            if (parentFragment != null && parentFragment.childManager != null) {
                int next = parentFragment.backStackCount;
                parentFragment.backStackCount = parentFragment.childManager.getBackStackEntryCount();
                changed = parentFragment.backStackCount > next ? false : true;
            }

            if (changed) {
                updateNavigation(true);
            }

            PageActionBar titleBar = getActionBarHelper();
            if (titleBar != null) {
                titleBar.notifyBackPressed();
            }
        }
    }

    /**
     * Default click handler that does nothing; subclasses override it.
     */
    @Override
    public void onClick(View v)
    {
    }

    @Override
    public void onConfigurationChanged(Configuration cfg)
    {
        CasaLog.info(this + "casa onConfigurationChanged");
        super.onConfigurationChanged(cfg);

        // On tablets an open popup is handled by a ScreenUpdateTask posted 100 ms later.
        if (casa.isTablet() && isPopup() && popupContainer != null) {
            UiUtils.postDelayed(getCasa(), new ScreenUpdateTask(this), 100);
        }
        this.actionBarHelper = null;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        // Returning false leaves the action unhandled, so the system's default editor action still
        // runs.
        return false;
    }
}
