/*
 * Handles a choice in the scene-type dialog. It reads the typed name from the first row of the
 * dialog's list and builds a new scene of the chosen kind. The scene belongs to the owner page's
 * site, or to its network when no site is set. It then schedules a DeferredUpdateRunnable on the
 * domain's handler and closes the dialog. Choice 1 gives an animation scene, 2 a conditional
 * scene, and any other value a regular scene.
 */
package veldenia.ambi.pages;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import veldenia.ambi.model.ConditionalScene;
import veldenia.ambi.model.AnimationScene;
import veldenia.ambi.model.AnimationSiteScene;
import veldenia.ambi.model.ConditionalSiteScene;
import veldenia.ambi.model.FirmwareProtocol;
import veldenia.ambi.model.RegularScene;
import veldenia.ambi.model.RegularSiteScene;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

class AddOpenListener implements NameDialogAdapter.ItemSelectListener {
    AddOpenListener(SceneGridPage owner, RecyclerView list, UiUtils.DialogHandle d) {
        this.owner = owner;
        this.list = list;
        fragment = d;
    }

    @Override
    public void onSelected(int which) {
        Scene2 scene;
        // The name field lives in the view holder at adapter position 0. If that row is not laid
        // out, the holder is null and the scene's name is set to null.
        NameDialogAdapter.NameViewHolder r = (NameDialogAdapter.NameViewHolder)list.findViewHolderForAdapterPosition(0);
        String name = null;
        if (r != null) {
            name = r.sceneNameField.getText().toString();
        }
        CasaLog.info("openAddUI: " + which + " name=" + name);
        switch (which) {
            case 1:
                if (owner.site != null) {
                    scene = new AnimationSiteScene(owner.site, 0, owner.getCasa().getDomain());
                } else {
                    scene = new AnimationScene(owner.network, owner.getCasa().getDomain());
                }
                break;
            case 2:
                UI ui = owner.getCasa().getUi();
                // When showNetworkUpgrade returns true the method returns at once: no scene is
                // created, nothing is posted and the dialog stays open.
                if (ui.showNetworkUpgrade(owner.network, owner, new View(owner.getCasa()), FirmwareProtocol.ProtocolVersionWithConditional.getValue())) {
                    return;
                } else {
                    if (owner.site != null) {
                        scene = new ConditionalSiteScene(owner.site, 0, owner.getCasa().getDomain());
                    } else {
                        scene = new ConditionalScene(owner.network, owner.getCasa().getDomain());
                    }
                    ((ConditionalScene)scene).addDefaultConditions();
                }
                break;
            default:
                if (owner.site != null) {
                    scene = new RegularSiteScene(owner.site, 0, owner.getCasa().getDomain());
                } else {
                    scene = new RegularScene(owner.network, owner.getCasa().getDomain());
                }
                break;
        }
        scene.setName(name);
        // The update runs 100 ms later on the domain's handler rather than inline. The dialog is
        // dismissed right after posting, without waiting for the update.
        owner.getCasa().getDomain().getHandler().postDelayed(new DeferredUpdateRunnable(this, scene), 100L);
        if (fragment != null) {
            fragment.dismiss();
        }
    }

    final SceneGridPage owner;
    final RecyclerView list;
    final UiUtils.DialogHandle fragment;
}
