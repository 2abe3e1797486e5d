/*
 * Shows a scrollable list of fixtures to pick an appearance from, marks the currently selected
 * one, and reports the tapped fixture to a listener after closing itself. setup fills the list and
 * must run before the view is built, because createChildView and onSetup both read it. onSetup
 * rebuilds every row from scratch, and onFixtureLoaded calls it again when a listed fixture
 * finishes loading. A back button in the action bar closes the page without reporting a selection.
 */
package veldenia.ambi.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import veldenia.ambi.core.view.roundedimage.RoundedImageView;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppearanceSelectionPage extends PopupFragment implements View.OnClickListener {
    /**
     * Filled only by setup, in the order of the given ids unless sorted; calling setup again
     * appends rather than replaces, and repeated ids give repeated rows.
     */
    private final List<Fixture> items = new ArrayList();
    private int mode;
    private Fixture selected;
    private SelectionListener callback;

    public interface SelectionListener {
        void onSelected(Fixture fixture);
    }

    @Override
    void onSetup() {
        // Paired with cancelEvent in onHide.
        getCasa().getDomain().dispatchEvent(this);
        ScrollView scrollView = (ScrollView) getView();
        // With no view yet there is nothing to populate.
        if (scrollView == null) {
            return;
        }
        scrollView.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));
        ViewGroup viewGroup = (ViewGroup) scrollView.getChildAt(0);
        // Clearing first keeps the repeated calls from onFixtureLoaded from stacking duplicate
        // rows.
        viewGroup.removeAllViews();
        for (Fixture fixture : items) {
            ViewGroup viewGroup2 = (ViewGroup) getCasa().getLayoutInflater().inflate(R.layout.appearance_item, null);
            new DeviceCell(getCasa(), fixture, viewGroup2);
            // For profile fixtures the label comes from a string resource named after the
            // faceplate, e.g. ordinal 2 looks up "enocean_switch_style2"; getIdentifier returns 0
            // when no such string exists, so the row keeps its existing label.
            if (fixture.isProfileFixtureId()) {
                TextView textView = (TextView) viewGroup2.findViewById(R.id.lamp_label);
                int identifier = UiUtils.getResources(getCasa()).getIdentifier("enocean_switch_style" + fixture.getFaceplate().ordinal(), "string", "veldenia.regent");
                if (identifier > 0) {
                    textView.setText(identifier);
                }
            }
            // Reference comparison: only the exact instance passed to setup as selected gets the
            // doubled border, e.g. width 2 becomes 4, and the highlight colour.
            if (selected == fixture) {
                RoundedImageView roundedImageView = (RoundedImageView) viewGroup2.findViewById(R.id.lamp_icon);
                roundedImageView.setBorderWidth(roundedImageView.getBorderWidth() * 2.0f);
                roundedImageView.setBorderColor(UiUtils.getResources(getCasa()).getColor(R.color.secondaryhighlight));
            }
            // Each row sends its click to onClick below, which finds the fixture again through
            // DeviceCell.cellOf.
            viewGroup2.setOnClickListener(this);
            viewGroup.addView(viewGroup2);
        }
    }

    @Override
    public void onFixtureLoaded(Fixture fixture) {
        // Loads of fixtures that are not in this list are ignored.
        if (items.contains(fixture)) {
            onSetup();
        }
    }

    /**
     * The mode value later becomes the action bar background resource; the listener may be null,
     * in which case a tap only closes the page.
     */
    public void setup(Fixture fixture, int i, List<Integer> list, SelectionListener selectionListener, boolean sort) {
        for (Integer num : list) {
            items.add(getCasa().getDomain().getOrLoadFixture(num));
        }
        // Sorting uses the fixtures' natural order.
        if (sort) {
            Collections.sort(this.items);
        }
        selected = fixture;
        mode = i;
        callback = selectionListener;
    }

    @Override
    public View createChildView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        CasaLog.info(this + "onCreateView");
        // The last argument tells the helper whether the list has anything to show.
        return UiUtils.inflateOrEmpty(getCasa(), layoutInflater, viewGroup, R.layout.empty, items.size() > 0);
    }

    @Override
    public boolean updateNavigation(boolean z) {
        if (!super.updateNavigation(z)) {
            return false;
        }
        PageActionBar actionBarHelper = getActionBarHelper();
        if (actionBarHelper != null) {
            actionBarHelper.clearAll(false);
            actionBarHelper.setBackgroundRes(mode);
            actionBarHelper.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, true);
        }
        return true;
    }

    @Override
    public void onHide() {
        super.onHide();
        getCasa().getDomain().cancelEvent(this);
    }

    @Override
    public void onClick(View view) {
        // Matches the tag given to the back button in updateNavigation.
        if (view.getTag() == "back") {
            UiUtils.popBack(getCasa(), getParentPopup(), this);
            return;
        }
        DeviceCell cellOf = DeviceCell.cellOf(view);
        if (cellOf != null) {
            // The page is popped before the listener is told, in that order.
            UiUtils.popBack(getCasa(), getParentPopup(), this);
            if (callback != null) {
                callback.onSelected(cellOf.getFixture());
            }
        }
    }

    @Override
    public String toString() {
        return "AppearanceSelectionPage: ";
    }
}
