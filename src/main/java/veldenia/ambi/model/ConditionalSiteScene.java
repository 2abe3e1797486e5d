/*
 * A site-wide conditional scene that has no network of its own and acts through one copy per
 * network of its site, all registered under the same site scene id. addOrUpdate takes in the new
 * state, gives the scene a site id if it has none, then creates or refreshes the matching copy in
 * every network of the site. Brightness, the unit list and the enabled state are pushed to or
 * gathered from those sibling copies, and isActive always reports false.
 */
package veldenia.ambi.model;

import java.util.ArrayList;
import java.util.List;

public class ConditionalSiteScene extends ConditionalScene {
    private final Site site;

    public ConditionalSiteScene(Site site, int siteSceneId, Domain domain) {
        super(null, domain);
        this.site = site;
        // A siteSceneId of 0 means no id has been assigned yet; addOrUpdate then takes a fresh one
        // from the site.
        this.siteSceneId = siteSceneId;
    }

    @Override
    public void apply() {
        applyToMembers();
    }

    @Override
    public Site getSiteGroup() {
        return site;
    }

    @Override
    public void addOrUpdate(Scene2 same) {
        copyAndRefresh(same);
        Site site = getSiteGroup();
        // The id is fixed before the loop so that every network looks up and registers its copy
        // under one and the same id.
        if (siteSceneId == 0) {
            siteSceneId = site.nextSceneId();
        }
        for (Network2 net : site.getNetworks()) {
            Scene2 targetScene = net.findSceneByGroup(siteSceneId);
            if (targetScene == null) {
                // A network without a copy gets a new ConditionalScene bound to it, copied from
                // this scene and added under siteSceneId.
                targetScene = new ConditionalScene(net, domain);
                targetScene.copyFrom(this);
                net.addScene(targetScene, siteSceneId, true);
            } else {
                targetScene.copyAndRefresh(this);
            }
        }
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public void copyFrom(Scene2 other) {
        super.copyFrom(other);
        // Clears the network that the superclass copy may set, so this site-level scene stays
        // without a network.
        network = null;
    }

    @Override
    public void setBrightness(float val) {
        applyBrightnessToScenes(val);
    }

    @Override
    public List<Unit> getUnits() {
        ArrayList<Unit> ls =  new ArrayList<>();
        for (Scene2 s : getSiblingScenes()) {
            ls.addAll(s.getUnits());
        }
        return ls;
    }

    @Override
    public void updateEnabled() {
        // Do nothing
    }

    @Override
    public void onConfigured() {
        // The remap only runs when a network is set. Each condition reference whose scene has a
        // positive site id is then pointed at the scene with that id in this network.
        if (network != null) {
            for (SceneCondition h : getConditions()) {
                for (SceneRef cod : h.getConditionList()) {
                    Scene2 s = cod.getScene();
                    if (s != null && s.getSiteSceneId() > 0) {
                        cod.setScene(network.findSceneByGroup(s.getSiteSceneId()));
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        return "ConditionalSiteScene: " + super.toString() + " site=" + site.getName();
    }


    /**
     * Always returns a new scene.
     *
     * @return New scene for the same site, copied from this one.
     */
    @Override
    public Scene2 getParentScene() {
        // Each call builds a fresh scene with the same site and id, then copies this scene's state
        // into it.
        Scene2 parent = new ConditionalSiteScene(site, getSiteSceneId(), domain);
        parent.copyFrom(this);
        return parent;
    }

    @Override
    public boolean isEnabled() {
        return isAnySiblingEnabled();
    }
}
