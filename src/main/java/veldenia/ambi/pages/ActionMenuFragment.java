/*
 * Builds a bottom-aligned, vertical menu of text rows inside a full-size RelativeLayout and shows
 * it as a cancelable dialog. Callers create it with newInstance or newInstanceWithTitle, add rows
 * with addItem or addTitledItem, then call showMenu with the page whose selection the menu belongs
 * to and the view it points at. Each row keeps the caller's listener in its tag. The fragment's
 * own onClick cancels the dialog, runs that listener, then restores help views and clears the
 * page's selection. On the menu's first layout the dialog window is adjusted and, on tablets, an
 * arrow is placed from the anchor view.
 */
package veldenia.ambi.pages;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class ActionMenuFragment extends androidx.fragment.app.DialogFragment implements View.OnLayoutChangeListener, View.OnClickListener {
    /**
     * Static, so it is shared by every instance and reset on click, on onDetach() and on onStop().
     */
    public static boolean isShowing;
    private Casa activity;
    private View anchorView;
    /**
     * Page whose selection is cleared when the menu closes; on tablets it also places the arrow,
     * so showMenu must set it before the first layout.
     */
    private PopupFragment currentPage;
    private LinearLayout menuLayout;
    private RelativeLayout rootLayout;

    public static ActionMenuFragment newInstance(Casa casa) {
        ActionMenuFragment actionMenuFragment = new ActionMenuFragment();
        // A title resource of 0 fails the titleRes > 0 check, so no title row is added.
        actionMenuFragment.initViews(0, casa);
        return actionMenuFragment;
    }

    public static ActionMenuFragment newInstanceWithTitle(Casa casa, int titleRes) {
        ActionMenuFragment actionMenuFragment = new ActionMenuFragment();
        actionMenuFragment.initViews(titleRes, casa);
        return actionMenuFragment;
    }

    private void initViews(int titleRes, Casa casa) {
        this.activity = casa;
        this.menuLayout = new LinearLayout(this.activity);
        this.menuLayout.setOrientation(LinearLayout.VERTICAL);
        // Runs once, because onLayoutChange removes itself on its first call.
        this.menuLayout.addOnLayoutChangeListener(this);
        this.menuLayout.setOnClickListener(this);
        // Full width and content height, with RelativeLayout params so the ALIGN_PARENT_BOTTOM
        // rule on the next line can pin the menu to the bottom of rootLayout.
        this.menuLayout.setLayoutParams(new RelativeLayout.LayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
        ((RelativeLayout.LayoutParams) this.menuLayout.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        if (titleRes > 0) {
            TextView textView = new TextView(this.activity);
            textView.setText(titleRes);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            textView.setTextColor(UiUtils.titleColor);
            // This is 8 dp in pixels; at density 2.0 it gives 16 px on each side.
            int padding = Math.round(UiUtils.getResources(getCasa()).getDisplayMetrics().density * 8.0f);
            textView.setPadding(padding, padding, padding, padding);
            this.menuLayout.addView(textView);
        }
        this.rootLayout = new RelativeLayout(this.activity);
        this.rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        this.rootLayout.addView(this.menuLayout);
    }

    private Casa getCasa() {
        return this.activity;
    }

    /**
     * Only clears the page's selection and forgets the page; it neither closes the dialog nor
     * resets isShowing or the help views.
     */
    public void dismissMenu() {
        PopupFragment popupFragment = this.currentPage;
        if (popupFragment != null) {
            popupFragment.clearSelection();
            this.currentPage = null;
        }
    }

    public void addItem(int id, View.OnClickListener onClickListener) {
        addTitledItem(id, UiUtils.getString(getCasa(), id), onClickListener);
    }

    public void addTitledItem(int id, String text, View.OnClickListener onClickListener) {
        LinearLayout linearLayout = new LinearLayout(this.activity);
        linearLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        // An 8 dp gap goes below each row; on tablets onLayoutChange removes it from the last row.
        int bottomMargin = Math.round(UiUtils.getResources(getCasa()).getDisplayMetrics().density * 8.0f);
        ViewGroup.MarginLayoutParams marginLayoutParams = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        marginLayoutParams.setMargins(0, 0, 0, bottomMargin);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(marginLayoutParams));
        TextView textView = new TextView(this.activity);
        int padding = Math.round(UiUtils.getResources(getCasa()).getDisplayMetrics().density * 8.0f);
        textView.setBackground(UiUtils.getDrawable(getCasa(), R.drawable.action_item_background));
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(text);
        textView.setLayoutParams(new LinearLayout.LayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)));
        textView.setGravity(Gravity.CENTER);
        // Rows for btn_ignore and lamp_deleteIcon use the ignorered colour; all others use
        // UiUtils.textColor.
        textView.setTextColor(id == R.string.btn_ignore || id == R.string.lamp_deleteIcon ? UiUtils.getResources(getCasa()).getColor(R.color.ignorered) : UiUtils.textColor);
        // The caller's listener lives in the tag and the fragment is the real click listener, so
        // onClick can cancel the dialog before delegating.
        textView.setTag(onClickListener);
        textView.setOnClickListener(this);
        // Callers tell rows apart by comparing getId with the string id, as SitePrivilegesPage
        // does for btn_delete.
        textView.setId(id);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
        linearLayout.addView(textView);
        this.menuLayout.addView(linearLayout);
    }

    public void showMenu(PopupFragment popupFragment, String tag, View view) {
        if (!this.activity.getUi().isBusy()) {
            isShowing = true;
            this.currentPage = popupFragment;
            this.anchorView = view;
            // Help views are put back in onClick or onDetach.
            this.activity.getUi().removeHelpViews();
            androidx.fragment.app.FragmentManager fragmentManager = this.activity.fragmentManager();
            UiUtils.prepareFragmentManager(fragmentManager);
            super.show(UiUtils.beginTransaction(fragmentManager), tag);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isShowing = false;
        // onClick also nulls currentPage, so clearSelection runs only once per menu.
        PopupFragment popupFragment = this.currentPage;
        if (popupFragment != null) {
            popupFragment.clearSelection();
            this.activity.getUi().reattachHelpViews();
            this.currentPage = null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        isShowing = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // The dialog wraps rootLayout with zero spacing, and a tap outside or the back key cancels
        // it.
        androidx.appcompat.app.AlertDialog dialog = new androidx.appcompat.app.AlertDialog.Builder(this.activity, R.style.myActionMenuDialog).create();
        dialog.setView(this.rootLayout, 0, 0, 0, 0);
        dialog.setCancelable(true);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // mutate() gives this drawable its own state, so setting alpha to 153 of 255 (60% opaque)
        // leaves other users of helpbackground unchanged.
        Drawable background = UiUtils.getDrawable(getCasa(), R.drawable.helpbackground).mutate();
        background.setAlpha(153);
        dialog.getWindow().setBackgroundDrawable(background);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public void onClick(View view) {
        // Any click closes the menu, including a click on the menu layout itself; only rows, which
        // are TextViews tagged with a listener, also run an action.
        isShowing = false;
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.cancel();
        }
        if ((view instanceof TextView) && (view.getTag() instanceof View.OnClickListener)) {
            ((View.OnClickListener) view.getTag()).onClick(view);
            // The caller's listener runs before the selection is cleared, so it can still read the
            // selected view.
            if (this.currentPage != null) {
                this.activity.getUi().reattachHelpViews();
                this.currentPage.clearSelection();
                this.currentPage = null;
            }
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // One-shot: later layouts of the menu do not move the window or the arrow again.
        view.removeOnLayoutChangeListener(this);
        if (view == this.menuLayout) {
            Dialog dialog = getDialog();
            UiUtils.adjustDialogWindow(dialog, this);
            if (getCasa().isTablet()) {
                LinearLayout linearLayout = this.menuLayout;
                // The last child is the last row, or the title when no rows were added; its bottom
                // gap is removed and remembered.
                View childAt = linearLayout.getChildAt(linearLayout.getChildCount() - 1);
                int lastMargin = 0;
                if (childAt != null) {
                    lastMargin = ((ViewGroup.MarginLayoutParams) childAt.getLayoutParams()).bottomMargin;
                    ((ViewGroup.MarginLayoutParams) childAt.getLayoutParams()).bottomMargin = 0;
                    childAt.setLayoutParams(childAt.getLayoutParams());
                }
                // The arrow rect is 400 wide, and its height is the menu's height without that
                // gap, converted to dp. For example, a 316 px menu with a 16 px gap at density 2.0
                // gives (316 - 16) / 2 = 150.
                this.currentPage.placeArrow(this.rootLayout, this.anchorView, PopupFragment.createRect(400, Math.round(((float) (this.menuLayout.getHeight() - lastMargin)) / UiUtils.getResources(getCasa()).getDisplayMetrics().density)));
                if (dialog != null) {
                    dialog.getWindow().setWindowAnimations(R.style.tabletMenuAnimation);
                }
            }
        }
    }
}
