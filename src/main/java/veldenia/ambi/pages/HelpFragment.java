/*
 * Shows a modal help dialog in one of two modes, chosen by the factory that creates it.
 * newInstance builds a scrolling list of rows, each an icon or a title next to an HTML message
 * added through addIconItem or addTextItem; the list is padded to sit over the anchor page and is
 * centred again in onLayoutChange once it has a size. createWithViews instead wraps a view
 * supplied by the caller and, after that view's first layout, posts HelpLayoutRunnable using the
 * stored target view, page and rectangle. Every lifecycle method tells the modes apart by whether
 * scrollView is null, and the static showing flag together with the UI's help overlay stops a
 * second list-mode dialog from opening while one is shown. Back press and outside touches cannot
 * dismiss the dialog; a click on the list or its container cancels it.
 */
package veldenia.ambi.pages;

import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import veldenia.ambi.model.DeviceVariants;
import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * Acts as the layout listener for its own views and as the click listener for the list and its
 * container.
 */
public class HelpFragment extends DialogFragment
        implements View.OnLayoutChangeListener, View.OnClickListener {

    /**
     * Shared by every instance. It is true from a list-mode show until that dialog stops or
     * detaches, and show checks it to refuse a second list dialog.
     */
    public static boolean showing;

    /**
     * Non-null only in list mode; every lifecycle method takes the overlay-mode path when this is
     * null.
     */
    private ScrollView scrollView;
    /**
     * Vertical column of item rows inside scrollView. It is null in overlay mode, and
     * onLayoutChange picks its branch from that.
     */
    private LinearLayout container;
    /**
     * Widest left-hand view measured so far. After the container's layout, every row's left view
     * gets this as its minimum width, so all messages start in one column.
     */
    private int childWidth;
    /**
     * Gap around each row child in pixels, set to 6 dp by setupLayout, for example 12 px at
     * density 2. It stays 0 in overlay mode.
     */
    private int margin;

    private Casa activity;
    /**
     * Page the list is positioned over on tablets. It may be null, and then the list is centred
     * instead.
     */
    private PopupFragment anchorPage;

    /**
     * Root view handed to the dialog: the scroll view, a RelativeLayout wrapping it on large
     * screens, or the caller's view in overlay mode.
     */
    View helpView;
    /**
     * Set only by setupOverlay. The overlay branch of onLayoutChange posts nothing unless all
     * three of these are non-null.
     */
    View targetView;
    Rect targetRect;
    PopupFragment targetPage;

    /**
     * Sets the container padding that places the list in the right screen area, then registers the
     * layout listener so that onLayoutChange centres the list again after the next layout. It
     * returns at once in overlay mode.
     */
    final void updatePadding() {
        if (scrollView == null) {
            return;
        }
        Resources resources = UiUtils.getResources(getCasa());
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        container.addOnLayoutChangeListener(this);
        // On tablets the padding follows the anchor page when that page has a view; otherwise the
        // list is centred in a band 60% of the screen wide.
        if (getCasa().isTablet()) {
            if (anchorPage != null && anchorPage.getView() != null) {
                // Beside a MorePage, the list starts to the right of the page's width and below
                // the page's top edge on screen.
                if (anchorPage instanceof MorePage) {
                    View pageView = anchorPage.getView();
                    Rect pageViewBounds = new Rect();
                    pageView.getGlobalVisibleRect(pageViewBounds);
                    container.setPadding(
                            pageView.getWidth(),
                            pageViewBounds.top,
                            0,
                            0);
                } else {
                    // A popup anchor gets padding equal to its visible rectangle's distance from
                    // each screen edge, so the list covers just that popup. Any other anchor
                    // leaves the padding unchanged.
                    if (anchorPage.isPopup()) {
                        View pageView = anchorPage.getView();
                        Rect pageViewBounds = new Rect();
                        pageView.getGlobalVisibleRect(pageViewBounds);
                        container.setPadding(
                                pageViewBounds.left,
                                pageViewBounds.top,
                                displayMetrics.widthPixels - pageViewBounds.right,
                                displayMetrics.heightPixels - pageViewBounds.bottom);
                    }
                }
            } else {
                // Example: a screen 1600 px wide gives a band of round(960) = 960 px, which leaves
                // 320 px on each side.
                int sidePadding =
                        (displayMetrics.widthPixels
                                - Math.round(displayMetrics.widthPixels * 0.6f)) / 2;
                container.setPadding(sidePadding, getTopSpace(activity), sidePadding, 0);
            }
        } else {
            // Phones use the full width and only reserve the space at the top.
            container.setPadding(0, getTopSpace(activity), 0, 0);
        }
    }

    /**
     * Takes the top edge of the window's visible display frame as the status bar height and logs
     * the frame.
     */
    static int getStatusBarHeight(Casa activity) {
        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
        CasaLog.info("DecorViewRect: " + rectangle);
        return rectangle.top;
    }

    /**
     * Factory for overlay mode. No scroll view or container is built, so scrollView and container
     * stay null.
     */
    static HelpFragment createWithViews(Casa activity, View container, View targetView, PopupFragment targetPage, Rect targetRect) {
        HelpFragment helpFragment = new HelpFragment();
        helpFragment.setupOverlay(activity, container, targetView, targetPage, targetRect);
        return helpFragment;
    }

    /**
     * Factory for list mode. The returned instance takes addIconItem and addTextItem calls before
     * show.
     */
    public static HelpFragment newInstance(Casa activity, PopupFragment anchorPage) {
        HelpFragment helpFragment = new HelpFragment();
        helpFragment.setupLayout(activity, anchorPage);
        return helpFragment;
    }

    /**
     * Height reserved above the list: the menu panel height plus the status bar height, for
     * example 120 + 48 = 168 px.
     */
    static int getTopSpace(Casa activity) {
        int topSpace = activity.getUi().getMenuPanel().getHeight() + getStatusBarHeight(activity);
        CasaLog.info("getTopSpace: " + topSpace);
        return topSpace;
    }

    /**
     * Appends one row made of the given left view and an HTML-rendered message. Both share one set
     * of margin params: wrap width, match height and the margin on all four sides. The left view's
     * layout listener later feeds its width into childWidth.
     */
    private void addHelpItem(View anchorView, int messageResId) {
        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        Resources resources = UiUtils.getResources(getCasa());
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        // Each row is at least 50 dp tall, for example 100 px at density 2.
        linearLayout.setMinimumHeight(Math.round(displayMetrics.density * 50f));
        int marginHalf = margin;
        ViewGroup.MarginLayoutParams marginLayoutParams =
                new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        marginLayoutParams.setMargins(marginHalf, marginHalf, marginHalf, marginHalf);
        LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(marginLayoutParams);
        anchorView.setLayoutParams(linearLayoutParams);
        TextView textView = new TextView(activity);
        textView.setText(Html.fromHtml(UiUtils.getString(getCasa(), messageResId)));
        textView.setLayoutParams(linearLayoutParams);
        textView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // The listener is registered before the view is attached, so its first measured width
        // reaches onLayoutChange.
        anchorView.addOnLayoutChangeListener(this);
        linearLayout.addView(anchorView);
        linearLayout.addView(textView);
        container.addView(linearLayout);
    }

    /**
     * Uses the caller's view as the dialog root, makes it fill the dialog frame and keeps it
     * transparent. Its first layout triggers the overlay branch of onLayoutChange.
     */
    private void setupOverlay(Casa activity, View container, View targetView, PopupFragment targetPage, Rect targetRect) {
        this.activity = activity;
        ViewGroup.MarginLayoutParams layoutParams =
                new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 0, 0);
        container.setLayoutParams(new FrameLayout.LayoutParams(layoutParams));
        this.helpView = container;
        this.targetView = targetView;
        this.targetPage = targetPage;
        this.targetRect = targetRect;
        helpView.setBackgroundColor(Color.TRANSPARENT);
        helpView.addOnLayoutChangeListener(this);
    }

    private void setupLayout(Casa activity, PopupFragment anchorPage) {
        this.activity = activity;
        this.anchorPage = anchorPage;
        Resources resources = UiUtils.getResources(getCasa());
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        margin = Math.round(displayMetrics.density * 6f);
        container = new LinearLayout(this.activity);
        container.setOrientation(LinearLayout.VERTICAL);
        scrollView = new ScrollView(this.activity);
        scrollView.setPadding(0, 0, 0, 0);
        scrollView.addView(container);
        // fillViewport stretches the container to the scroll view's height, so a tap anywhere on
        // the empty area reaches a click listener and cancels the dialog.
        scrollView.setFillViewport(true);
        scrollView.setBackgroundColor(Color.TRANSPARENT);
        scrollView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        scrollView.setClipToPadding(false);
        scrollView.setOnClickListener(this);
        container.setOnClickListener(this);
        // Runs with the freshly built container and also arms the layout listener for the first
        // layout pass.
        updatePadding();
        ViewGroup.MarginLayoutParams layoutParams =
                new ViewGroup.MarginLayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(0, 0, 0, 0);
        container.setLayoutParams(new FrameLayout.LayoutParams(layoutParams));
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(layoutParams));
        // Large screens add a help link pinned to the bottom centre below the scrolling list, with
        // 16 dp of padding around it.
        if (getCasa().getClientInfo().isLargeScreen()) {
            RelativeLayout relativeLayout = new RelativeLayout(this.activity);
            relativeLayout.setLayoutParams(new FrameLayout.LayoutParams(layoutParams));
            RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(layoutParams);
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            scrollView.setLayoutParams(relativeLayoutParams);
            relativeLayout.addView(scrollView);
            TextView buttonText = new TextView(this.activity);
            buttonText.setTextColor(0xFF509E2B);
            buttonText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
            buttonText.setText(R.string.app_help_title);
            buttonText.setOnClickListener(new HelpLinkClickListener(this));
            RelativeLayout.LayoutParams buttonLayoutParams =
                    new RelativeLayout.LayoutParams(
                            new ViewGroup.MarginLayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
            buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            buttonLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            int paddingPixels = Math.round(displayMetrics.density * 16f);
            buttonText.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
            buttonText.setLayoutParams(buttonLayoutParams);
            relativeLayout.addView(buttonText);
            // On this variant only, a tinted close icon is added at the top end. Its top margin
            // equals the status bar height, which moves it below that bar.
            if (getCasa().getPlatform() == DeviceVariants.Variant.Occhio) {
                int buttonPadding = Math.round(8f * displayMetrics.density);
                ImageView closeButton = new ImageView(this.activity);
                Drawable closeIcon =
                        UiUtils.getDrawable(getCasa(), R.drawable.icon_close).mutate();
                closeIcon.setColorFilter(UiUtils.iconFilter);
                closeButton.setImageDrawable(closeIcon);
                RelativeLayout.LayoutParams closeParams =
                        new RelativeLayout.LayoutParams(
                                new ViewGroup.MarginLayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT));
                closeParams.topMargin = getStatusBarHeight(this.activity);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                closeParams.addRule(RelativeLayout.ALIGN_PARENT_END);
                closeButton.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
                closeButton.setLayoutParams(closeParams);
                relativeLayout.addView(closeButton);
            }
            helpView = relativeLayout;
        } else {
            helpView = scrollView;
        }
    }

    final Casa getCasa() {
        return activity;
    }

    /**
     * Reads the static flag, so it reports list-mode help shown by any instance, not only this
     * one.
     */
    public boolean isHelpShowing() {
        return showing;
    }

    /**
     * The drawable is mutated first so that the optional color filter does not tint other users of
     * the same resource. A null filter keeps the icon's own colors.
     */
    public void addIconItem(int iconResId, int messageResId, ColorFilter colorFilter) {
        ImageView imageView = new ImageView(activity);
        Drawable drawable = UiUtils.getDrawable(getCasa(), iconResId).mutate();
        if (colorFilter != null) {
            drawable.setColorFilter(colorFilter);
        }
        imageView.setImageDrawable(drawable);
        LinearLayout iconContainer = new LinearLayout(activity);
        iconContainer.addView(imageView);
        iconContainer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        addHelpItem(iconContainer, messageResId);
    }

    /**
     * Does nothing if the activity is being destroyed or is finishing. In list mode, a set flag or
     * an overlay already registered with the UI turns this call into a no-op; otherwise this
     * instance claims both before showing. Overlay mode skips that check.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        if (getCasa().isDestroyedOrFinishing()) {
            return;
        }
        CasaLog.info(this + " show");
        if (scrollView != null) {
            if (showing || getCasa().getUi().getHelpOverlay() != null) {
                return;
            }
            showing = true;
            getCasa().getUi().setHelpOverlay(this);
        }
        UiUtils.detachFragments(manager);
        super.show(manager, tag);
    }

    public void addTextItem(int titleResId, int messageResId) {
        TextView textView = new TextView(activity);
        textView.setText(titleResId);
        textView.setTextColor(Color.WHITE);
        textView.setAllCaps(false);
        textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        addHelpItem(textView, messageResId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Saved state is not passed on, so a recreated instance starts as if it were new.
        super.onCreate((Bundle) null);
    }

    /**
     * List mode releases the static flag and the overlay slot so that a later show can succeed.
     * Overlay mode posts DetachClickRunnable only when helpView carries a click listener as its
     * tag.
     */
    @Override
    public void onDetach() {
        CasaLog.info(this + " onDetach");
        super.onDetach();
        if (scrollView != null) {
            showing = false;
            getCasa().getUi().setHelpOverlay(null);
        } else if (helpView.getTag() instanceof View.OnClickListener) {
            UiUtils.postRunnable(getCasa(), new DetachClickRunnable(this), 1);
        }
    }

    @Override
    public void onStop() {
        // Clearing on stop as well frees the slot for a dialog that stops without detaching;
        // clearing it a second time in onDetach changes nothing.
        super.onStop();
        if (scrollView != null) {
            showing = false;
            getCasa().getUi().setHelpOverlay(null);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CasaLog.info(this + " onCreateDialog");
        // A view can have only one parent, so a helpView still attached elsewhere, for instance to
        // an earlier dialog, is removed first; otherwise adding it to the new dialog would throw.
        if (helpView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) helpView.getParent();
            parent.removeView(helpView);
        }
        AlertDialog.Builder dialogBuilder =
                new AlertDialog.Builder(activity, R.style.myHelpDialog);
        // Back press cannot dismiss the dialog. Together with setCanceledOnTouchOutside(false)
        // below, this leaves onClick's cancel as the way it closes.
        dialogBuilder.setCancelable(false);
        AlertDialog dialog = dialogBuilder.create();
        dialog.setView(helpView, 0, 0, 0, 0);
        dialog.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // mutate gives this dialog its own copy of the shared background drawable, so the color
        // set below does not change other users of it.
        GradientDrawable background = (GradientDrawable)
                UiUtils.getDrawable(getCasa(), R.drawable.helpbackground).mutate();
        // Only overlay mode gets a fixed translucent ARGB color, the tablet menu animation and a
        // hidden soft keyboard with pan adjustment.
        if (scrollView == null) {
            background.setColor(0x60000000);
            dialog.getWindow().setWindowAnimations(R.style.tabletMenuAnimation);
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        dialog.getWindow().setBackgroundDrawable(background);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        CasaLog.info(this + " onClick view=" + view);
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.cancel();
        }
    }

    /**
     * Runs PostOnceRunnable on the domain handler 100 ms later instead of at once.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getCasa().getDomain().getHandler().postDelayed(new PostOnceRunnable(this), 100);
    }

    /**
     * Each registration fires only once, because the listener is removed first. In overlay mode
     * this posts HelpLayoutRunnable; a row's left view records its width; the container's own
     * layout sizes and centres the rows.
     */
    @Override
    public void onLayoutChange(View view, int left, int top, int right,
                               int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        view.removeOnLayoutChangeListener(this);
        UiUtils.setDialogOwner(getDialog(), this);
        if (container == null) {
            if (targetPage != null && targetView != null && targetRect != null
                    && helpView instanceof ViewGroup) {
                UiUtils.postRunnable(getCasa(), new HelpLayoutRunnable(this), 0);
            }
        } else if (view != container) {
            // Keeps the maximum: widths of 80, 120 and 96 leave childWidth at 120.
            if (view.getWidth() > childWidth) {
                childWidth = view.getWidth();
            }
            if (view.getWidth() > 0) {
                view.removeOnLayoutChangeListener(this);
            }
        } else {
            // Row width is the left view plus the message plus four margins, two per child, and
            // the widest row is kept. For example, 120 + 500 + 4 × 12 = 668.
            int maxWidth = 0;
            for (int i = 0; i < container.getChildCount(); i++) {
                // Every child of the container must be a two-child row from addHelpItem, or the
                // cast or getChildAt(1) fails.
                LinearLayout itemLayout = (LinearLayout) container.getChildAt(i);
                itemLayout.getChildAt(0).setMinimumWidth(childWidth);
                int itemWidth = itemLayout.getChildAt(0).getWidth()
                        + itemLayout.getChildAt(1).getWidth();
                maxWidth = Math.max(maxWidth, itemWidth + (margin * 4));
            }
            Resources resources = UiUtils.getResources(getCasa());
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            // Free vertical space: half of it is added to the top padding and taken from the
            // bottom padding, each floored at 0. Example: screen 2000, container 1200, top 300,
            // bottom 0 gives 800 free, top 700, and bottom -400 becomes 0.
            int previousHeight = displayMetrics.heightPixels - container.getHeight();
            int paddingTop = container.getPaddingTop();
            int paddingBottom = container.getPaddingBottom();
            int top2 = paddingTop + previousHeight / 2;
            if (top2 <= 0) {
                top2 = 0;
            }
            int bottom2 = paddingBottom - previousHeight / 2;
            if (bottom2 <= 0) {
                bottom2 = 0;
            }
            int start = container.getPaddingStart();
            int end = container.getPaddingEnd();
            // Horizontal padding of the container and all of its ancestors
            int parentPadding = 0;
            // Walks from the container up through every View ancestor and stops at the first
            // parent that is not a View.
            for (ViewParent checkView = container; checkView instanceof View; checkView = checkView.getParent()) {
                View parent = (View) checkView;
                int parentStart = parent.getPaddingStart();
                int parentEnd = parent.getPaddingEnd();
                parentPadding += parentStart + parentEnd;
            }
            // Example: screen 1080, no padding anywhere, widest row 668 gives extra padding of
            // (1080 - 668) / 2 = 206 on both start and end. A row as wide as the space, or wider,
            // leaves the horizontal padding unchanged.
            int containerWidth = displayMetrics.widthPixels - parentPadding;
            if (maxWidth < containerWidth) {
                int extraPadding = (containerWidth - maxWidth) / 2;
                int newStart = start + extraPadding;
                int newEnd = end + extraPadding;
                container.setPaddingRelative(newStart, top2, newEnd, bottom2);
            } else {
                container.setPaddingRelative(start, top2, end, bottom2);
            }
            container.invalidate();
        }
    }
}
