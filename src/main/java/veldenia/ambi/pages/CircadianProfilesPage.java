package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.CircadianProfile;
import veldenia.ambi.model.Network2;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.Collections;
import java.util.List;

/**
 * Lists the circadian profiles of a network. Add makes a profile with the default curve; a tap
 * on one opens its curve editor over the list, which stays open beneath it.
 */
public class CircadianProfilesPage extends SceneSelectPage implements ItemListCallback {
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

    @Override
    public boolean updateNavigation(boolean becameActive) {
        boolean ok = super.updateNavigation(becameActive);
        if (ok && getActionBarHelper() != null) {
            getActionBarHelper().setRight("", "add", UiUtils.getDrawable(getCasa(), R.drawable.icon_add), this, true);
        }
        return ok;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "add") {
            network.addCircadianProfile(new CircadianProfile(network));
            reloadList();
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
    public String toString() {
        return "CircadianProfilesPage: ";
    }
}
