/*
 * Represents a site-wide animation that has no network of its own and mirrors its settings into an
 * AnimationScene in each network of its site, all keyed by one site scene id. addOrUpdate takes
 * the new settings, assigns an id on first save, and then creates or refreshes the copy in every
 * network. Applying, brightness, units and the enabled state are taken from the sibling scenes.
 */
package veldenia.ambi.model;

import java.util.ArrayList;
import java.util.List;

public class AnimationSiteScene extends AnimationScene {

    private final Site site;

    public AnimationSiteScene(Site compositeSite, int sceneId, Domain domain) {
        // A null network is passed; copyFrom also clears it again.
        super(null, domain);
        site = compositeSite;
        siteSceneId = sceneId;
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
    public void addOrUpdate(Scene2 scene) {
        copyAndRefresh(scene);
        Site site = getSiteGroup();
        // A site scene id of 0 means the scene has not been saved yet, so the site hands out a new
        // id.
        if (siteSceneId == 0)
            siteSceneId = site.nextSceneId();
        List<Network2> networks = site.getNetworks();
        for (Network2 cur : networks) {
            Scene2 sceneInNetwork = cur.findSceneByGroup(siteSceneId);
            // Networks without a copy get a new AnimationScene holding this scene's settings,
            // registered under the shared id.
            if (sceneInNetwork == null) {
                AnimationScene added = new AnimationScene(cur, domain);
                added.copyFrom(this);
                cur.addScene(added, siteSceneId, true);
            } else {
                sceneInNetwork.copyAndRefresh(this);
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
        // Keeps a site scene detached from any single network even when it is copied from a
        // network scene.
        network = null;
    }

    @Override
    public void setBrightness(float brightness) {
        applyBrightnessToScenes(brightness);
    }

    @Override
    public void updateEnabled() {
    }

    @Override
    public List<Unit> getUnits() {
        // Sibling units are concatenated without removing duplicates or sorting, unlike
        // AnimationScene.getUnits.
        ArrayList<Unit> units = new ArrayList<>();
        List<Scene2> members = getSiblingScenes();
        for (Scene2 member : members) {
            units.addAll(member.getUnits());
        }
        return units;
    }

    @Override
    public void onConfigured() {
    }

    @Override
    public String toString() {
        return "AnimationSiteScene: " + super.toString() + " site=" + site.getName();
    }

    @Override
    public Scene2 getParentScene() {
        // The copy keeps the same site and site scene id.
        AnimationSiteScene scene = new AnimationSiteScene(site, siteSceneId, domain);
        scene.copyFrom(this);
        return scene;
    }

    @Override
    public boolean isEnabled() {
        // Enabled state follows isAnySiblingEnabled.
        return isAnySiblingEnabled();
    }
}
