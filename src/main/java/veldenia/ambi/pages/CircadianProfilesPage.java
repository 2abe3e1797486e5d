package veldenia.ambi.pages;

import android.view.View;
import android.view.ViewGroup;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.CircadianProfile;
import veldenia.ambi.model.Network2;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the circadian profiles of a network. Add makes a profile with the default curve and opens
 * its curve editor, which asks its name; a tap on one opens its editor over the list, which stays
 * open beneath it. Copy adds a copy of a profile picked from this and the app's other networks; a
 * long press on one deletes it after a confirm.
 */
public class CircadianProfilesPage extends SceneSelectPage implements ItemListCallback, View.OnLongClickListener {
    Network2 network;

    public void setNetwork(Network2 network) {
        this.network = network;
        setData(network.getProfiles(), null, SceneSelectMode.SceneSelectModeSingle, false, false, this);
    }

    /**
     * Shows the network's profiles again after the list changed.
     */
    void reloadList() {
        setNetwork(network);
        if (getView() != null) {
            removeFromNavigation();
        }
    }

    /**
     * Removes the profile from the network; reload shows the shortened list.
     */
    void deleteProfile(CircadianProfile profile, boolean reload) {
        network.removeCircadianProfile(profile);
        if (reload) {
            reloadList();
        }
    }

    /**
     * Lists the network's profiles again each time the page is set up, so a copy saved in the
     * editor shows on return.
     */
    @Override
    void onSetup() {
        setNetwork(network);
        super.onSetup();
        ViewGroup list = getView() != null ? getView().findViewById(R.id.scene_selector) : null;
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            list.getChildAt(i).setOnLongClickListener(this);
        }
    }

    @Override
    public boolean updateNavigation(boolean becameActive) {
        boolean ok = super.updateNavigation(becameActive);
        if (ok && getActionBarHelper() != null) {
            getActionBarHelper().setRightIcon("", "add", UiUtils.getDrawable(getCasa(), R.drawable.icon_add), this, true);
            getActionBarHelper().setRightSecond(UiUtils.getString(getCasa(), R.string.btn_copy), "copy", null, this, true);
        }
        return ok;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "add") {
            CircadianProfile profile = new CircadianProfile(network);
            network.addCircadianProfile(profile);
            onItemsLoaded(Collections.singletonList(profile));
        } else if (view.getTag() == "copy") {
            List<CircadianProfile> profiles = new ArrayList<>(network.getProfiles());
            for (Network2 other : getCasa().getDomain().getNetworksSnapshot()) {
                if (other != network) {
                    profiles.addAll(other.getProfiles());
                }
            }
            SceneSelectPage page = (SceneSelectPage) getCasa().getUi().showPage("SceneSelectPage", SceneSelectPage.class, true, true, getParentPopup(), null, null);
            page.setData(profiles, null, SceneSelectMode.SceneSelectModeSingle, false, false, new ItemSelectListener2(this));
        } else if (view.getTag() instanceof CircadianProfile) {
            onItemsLoaded(Collections.singletonList((CircadianProfile) view.getTag()));
        } else {
            super.onClick(view);
        }
    }

    @Override
    public void onItemsLoaded(List<? extends ActionTarget> items) {
        if (items.size() == 1 && items.get(0) instanceof CircadianProfile) {
            CircadianEditPage page = (CircadianEditPage) getCasa().getUi().showPage("CircadianEditPage", CircadianEditPage.class, true, true, getParentPopup(), null, createRect(800, 600));
            page.setProfile(network, (CircadianProfile) items.get(0));
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (!(view.getTag() instanceof CircadianProfile)) {
            return false;
        }
        CircadianProfile profile = (CircadianProfile) view.getTag();
        UiUtils.showDialog(getCasa(), "DeleteProfile", null, UiUtils.formatString(getCasa(), R.string.msg_deleteProfile, profile.name() != null ? profile.name() : ""),
                R.string.btn_delete, new ConfirmClickListener3(this, profile), R.string.btn_cancel, null);
        return true;
    }

    @Override
    public String toString() {
        return "CircadianProfilesPage: ";
    }
}
