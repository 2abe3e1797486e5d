package veldenia.ambi.pages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;

import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkSettings2;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * Security flags a secured network sends to its units: the unpair routes, firmware updates and
 * visibility. Each toggle is written to the network's settings at once.
 */
public class SecurityAndPerformancePage extends PopupFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    // Row order is significant: onCheckedChanged maps each row index to its flag.
    private static final int[] labelIds = {
            R.string.security_allowUnpair,
            R.string.security_allowFlickUnpair,
            R.string.security_allowAdminUnpair,
            R.string.security_allowUpdates,
            R.string.security_alwaysVisible,
    };
    private Network2 network;

    public void setNetwork(Network2 network) {
        this.network = network;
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
        if (view == null || network == null)
            return;
        view.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));
        LinearLayout list = (LinearLayout) ((ScrollView) view).getChildAt(0);
        list.removeAllViews();
        NetworkSettings2 settings = network.getSettings();
        boolean[] values = { settings.isAllowUnpair(), settings.isAllowFlickUnpair(), settings.isAllowAdminUnpair(),
                settings.isAllowUpdates(), settings.isAlwaysVisible() };
        int padding = Math.round(12 * getCasa().getResources().getDisplayMetrics().density);
        for (int i = 0; i < labelIds.length; i++) {
            Switch row = new Switch(getCasa());
            row.setText(labelIds[i]);
            row.setChecked(values[i]);
            row.setTag(Integer.valueOf(i));
            row.setMinHeight(4 * padding);
            row.setPaddingRelative(padding, 0, padding, 0);
            row.setOnCheckedChangeListener(this);
            list.addView(row);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        NetworkSettings2 settings = network.getSettings();
        switch ((Integer) button.getTag()) {
            case 0: settings.setAllowUnpair(checked); break;
            case 1: settings.setAllowFlickUnpair(checked); break;
            case 2: settings.setAllowAdminUnpair(checked); break;
            case 3: settings.setAllowUpdates(checked); break;
            default: settings.setAlwaysVisible(checked); break;
        }
        // Bumping the revision tells the network that its settings changed.
        settings.bumpRevision(network);
    }

    @Override
    public boolean updateNavigation(boolean pushed) {
        if (super.updateNavigation(pushed)) {
            PageActionBar actionBar = getActionBarHelper();
            if (actionBar != null) {
                actionBar.clearAll(false);
                actionBar.setTitleText(UiUtils.getString(getCasa(), R.string.security_title));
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
        return "SecurityAndPerformancePage: ";
    }
}
