package veldenia.ambi.pages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Popup list of text items, one of which may be checked. Each row is tagged with its index as an
 * Integer and clicks go straight to the listener, which closes the page.
 */
public class ListSelectPage extends PopupFragment implements View.OnClickListener {
    private int titleRes;
    private final List<String> items = new ArrayList<>();
    private View.OnClickListener listener;
    private int selectedIndex = -1;

    public void setItems(int titleRes, List<String> items, View.OnClickListener listener, int selectedIndex) {
        this.titleRes = titleRes;
        this.items.clear();
        this.items.addAll(items);
        this.listener = listener;
        this.selectedIndex = selectedIndex;
        if (getView() != null)
            onSetup();
    }

    /**
     * Shows the entries of a string array resource, none of them checked.
     */
    public void setItemArray(int titleRes, int arrayRes, View.OnClickListener listener) {
        setItems(titleRes, Arrays.asList(getCasa().getResources().getStringArray(arrayRes)), listener, -1);
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scrollView = new ScrollView(getCasa());
        LinearLayout list = new LinearLayout(getCasa());
        list.setOrientation(LinearLayout.VERTICAL);
        scrollView.addView(list);
        return scrollView;
    }

    @Override
    void onSetup() {
        View view = getView();
        if (view == null)
            return;
        LinearLayout list = (LinearLayout) ((ScrollView) view).getChildAt(0);
        list.removeAllViews();
        float density = getCasa().getResources().getDisplayMetrics().density;
        for (int i = 0; i < items.size(); i++) {
            TextView row = new TextView(getCasa());
            row.setText(items.get(i));
            row.setTag(Integer.valueOf(i));
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setMinHeight(Math.round(48 * density));
            row.setPaddingRelative(Math.round(12 * density), 0, Math.round(12 * density), 0);
            if (i == selectedIndex) {
                // mutate() keeps the tint from spreading to other users of the same drawable.
                Drawable check = UiUtils.getDrawable(getCasa(), R.drawable.icon_checked).mutate();
                check.setColorFilter(UiUtils.tintFilter);
                row.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, check, null);
            }
            row.setOnClickListener(listener);
            list.addView(row);
        }
    }

    @Override
    public boolean updateNavigation(boolean pushed) {
        if (super.updateNavigation(pushed)) {
            PageActionBar actionBar = getActionBarHelper();
            if (actionBar != null && titleRes != 0) {
                actionBar.clearAll(false);
                actionBar.setTitleText(UiUtils.getString(getCasa(), titleRes));
                actionBar.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "back")
            UiUtils.closePage(getCasa(), getParentPopup(), this);
    }

    @Override
    public String toString() {
        return "ListSelectPage: ";
    }
}
