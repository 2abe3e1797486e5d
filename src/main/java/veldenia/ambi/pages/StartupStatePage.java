/*
 * Lets the user pick one of two startup modes for a unit. setStartupState must supply the unit
 * before onSetup runs, because onSetup draws the checkmarks from it. Tapping an option row stores
 * the chosen mode on the unit, redraws the marks and closes the popup. The action bar gets a title
 * and a back button, and the back button closes the page as well.
 */
package veldenia.ambi.pages;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;

import veldenia.ambi.model.Unit;
import veldenia.ambi.model.UnitStartupMode;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class StartupStatePage extends PopupFragment implements View.OnClickListener {
    private ImageView[] radioViews;
    private Unit selectedMode;

    private void updateCheckmarks() {
        // Each row's index is compared with the ordinal of the unit's startup mode. The match gets
        // a highlighted check icon, and every other row gets an arrow.
        for (int i = 0; i < radioViews.length; i++) {
            Drawable drawable;
            if (i == selectedMode.getStartupMode().ordinal()) {
                // mutate lets the highlight filter change this drawable without tinting other uses
                // of the same icon.
                drawable = UiUtils.getDrawable(getCasa(), R.drawable.icon_checked).mutate();
                drawable.setColorFilter(UiUtils.highlightColorFilter);
                radioViews[i].setImageDrawable(drawable);
            } else {
                drawable = UiUtils.getDrawable(getCasa(), R.drawable.icon_arrow);
                radioViews[i].setImageDrawable(drawable);
            }
        }
    }

    @Override
    void onSetup() {
        View view = getView();
        view.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));

        // Only the two option rows get this click listener. Their ids decide the chosen mode in
        // onClick.
        View buttons[] = new View[2];
        buttons[0] = view.findViewById(R.id.startupstatepage0);
        buttons[1] = view.findViewById(R.id.startupstatepage1);
        for (View button : buttons) {
            button.setOnClickListener(this);
        }
        radioViews = new ImageView[2];
        radioViews[0] = (ImageView) view.findViewById(R.id.startupstatepage_cb0);
        radioViews[1] = (ImageView) view.findViewById(R.id.startupstatepage_cb1);

        View[] icons = new View[2];
        icons[0] = view.findViewById(R.id.startupstatepage_icon0);
        icons[1] = view.findViewById(R.id.startupstatepage_icon1);

        // The two option icons are tinted together through the activity's UI helper.
        getCasa().getUi().tintViews(icons, true);
        // This needs selectedMode to be set already, since updateCheckmarks reads its startup
        // mode.
        updateCheckmarks();
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CasaLog.info(StartupStatePage.this + "onCreateView");
        // The layout is wrapped in a ScrollView with fillViewport, so short content still
        // stretches to the popup's height and long content scrolls.
        ScrollView view = new ScrollView(getCasa());
        View child = inflater.inflate(R.layout.startup_state_page, container, false);
        view.addView(child);
        view.setFillViewport(true);
        return view;
    }

    /**
     * The unit is stored as is and changed in place when an option is picked.
     */
    public void setStartupState(Unit unit) {
        selectedMode = unit;
    }

    @Override
    public boolean updateNavigation(boolean forcePush) {
        if (super.updateNavigation(forcePush)) {
            PageActionBar helper = getActionBarHelper();
            if (helper != null) {
                // The bar is cleared before the back button is added, and the "back" tag on that
                // button is what onClick checks.
                helper.setBackgroundRes(R.string.lamp_startupModeTitle);
                helper.clearAll(false);
                helper.setLeft(UiUtils.getString(getCasa(), R.string.btn_back),
                        "back",
                        UiUtils.getDrawable(getCasa(), R.drawable.icon_back),
                        this,
                        true);
            }
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        // The back button is recognized by its tag. Everything else is routed by view id.
        if (v.getTag() == "back") {
            UiUtils.closePage(getCasa(), getParentPopup(), this);
        } else {
            switch (v.getId()) {
                case R.id.startupstatepage0:
                case R.id.startupstatepage1:
                case R.id.startupstatepage_cb0:
                case R.id.startupstatepage_cb1:
                    // The first row or its checkmark maps to mode index 0, and any other listed id
                    // maps to index 1.
                    boolean isFirstOption = (v.getId() == R.id.startupstatepage0 ||
                            v.getId() == R.id.startupstatepage_cb0);
                    // The mode is written to the unit first. The checkmarks are redrawn from it,
                    // and then the popup closes.
                    selectedMode.setStartupMode(UnitStartupMode.fromIndex(isFirstOption ? 0 : 1));
                    updateCheckmarks();
                    UiUtils.closePage(getCasa(), getParentPopup(), this);
                    break;
            }
        }
    }

    @Override
    public String toString() {
        return "StartupStatePage: ";
    }
}
