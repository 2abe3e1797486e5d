package veldenia.ambi.pages;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.CircadianProfile;
import veldenia.ambi.model.Network2;

import java.util.List;

/**
 * Lists the circadian profiles of a network. Picking one opens its curve editor.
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
