/*
 * Groups several networks under one site identity and builds site-wide views on top of them.
 * Scenes and schedules from all networks are merged by their site-level ids into single entries.
 * New group and scene ids are handed out from counters that skip ids already in use. Changes to
 * the network list recompute the counters, drop the cached scene cell and, for add, remove and
 * copyFrom, fire the domain. Equality compares site fields and then matches networks by id.
 */
package veldenia.ambi.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.appcompat.app.AppCompatActivity;

import veldenia.regent.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

public class Site implements ThumbnailProvider {
    private String address;
    private String name;
    private String siteId;
    private int icon;
    private int maxGroupId;
    private int maxSceneId;
    private List<Network2> networks;
    private Cell sceneList;
    private final Domain domain;

    public Site(Domain domain) {
        this.domain = domain;
        this.networks = new ArrayList();
        this.sceneList = null;
    }

    /**
     * The Site comes from domain.createProfile, not from this class's constructor. Networks are
     * attached with setSite(site, false) and appended directly, so invalidate is not run here and
     * the id counters stay 0 until it is.
     */
    public static Site fromJson(JSONObject jSONObject, Domain domain, boolean withNetworks) {
        Site site = domain.createProfile();
        site.readJson(jSONObject);
        if (withNetworks) {
            JSONArray networkArray = jSONObject.optJSONArray("networks");
            if (networkArray != null && networkArray.length() > 0) {
                for (int i = 0; i < networkArray.length(); i++) {
                    Network2 network = domain.importNetwork(networkArray.optJSONObject(i));
                    network.setSite(site, false);
                    site.getNetworks().add(network);
                }
            }
        }
        return site;
    }

    /**
     * Matches on getSiteId(false). A null or empty list never contains an id.
     */
    private static boolean containsId(List<SceneEvent> list, int i) {
        if (list != null && list.size() > 0) {
            for (SceneEvent group : list) {
                if (i == group.getSiteId(false)) {
                    return true;
                }
            }
        }
        return false;
    }

    private void readJson(JSONObject jSONObject) {
        this.siteId = jSONObject.optString("id", (String) null);
        this.name = jSONObject.optString("name", (String) null);
        this.address = jSONObject.optString("address", (String) null);
        this.icon = jSONObject.optInt("icon");
    }

    /**
     * Only raises the stored maximum, never lowers it. Callers that want a fresh value reset it to
     * 0 first, as copyFrom and setNetworks do.
     */
    private void updateMaxGroupId() {
        for (Network2 network : this.networks) {
            int level = network.maxUnitLevel();
            if (level > this.maxGroupId) {
                this.maxGroupId = level;
            }
        }
    }

    private void updateMaxSceneId() {
        for (Network2 network : this.networks) {
            int sceneGroup = network.maxSceneGroup();
            if (sceneGroup > this.maxSceneId) {
                this.maxSceneId = sceneGroup;
            }
        }
    }

    /**
     * Each network scene is matched to a site-level scene with the same site scene id. On a match
     * it is folded in through onSceneChanged; otherwise createScene wraps it, and a null wrapper
     * drops it. For example, two networks that both hold scene 5 give one entry updated by both.
     * The hidden filter runs after merging, so it sees the merged state.
     */
    public List<Scene2> getScenes(boolean includeHidden) {
        ArrayList arrayList = new ArrayList();
        for (Network2 network : this.networks) {
            Iterator<Scene2> it = network.copyScenesWithGroup().iterator();
            while (it.hasNext()) {
                Scene2 next = it.next();
                int siteSceneId = next.getSiteSceneId();
                boolean found = false;
                Iterator it2 = arrayList.iterator();
                while (it2.hasNext()) {
                    Scene2 scene2 = (Scene2) it2.next();
                    if (scene2.getSiteSceneId() == siteSceneId) {
                        scene2.onSceneChanged(next);
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    Scene2 createScene = createScene(next);
                    if (createScene != null) {
                        arrayList.add(createScene);
                    }
                }
            }
        }
        if (!includeHidden) {
            ArrayList arrayList2 = new ArrayList();
            Iterator visibleIterator = arrayList.iterator();
            while (visibleIterator.hasNext()) {
                Scene2 scene = (Scene2) visibleIterator.next();
                if (!scene.isHidden()) {
                    arrayList2.add(scene);
                }
            }
            arrayList.clear();
            arrayList.addAll(arrayList2);
        }
        return (List<Scene2>) UiUtils.unmodifiable(arrayList);
    }

    public void refresh() {
        this.domain.getUser();
        for (Network2 network : this.networks) {
            network.connectGateway();
        }
    }

    /**
     * Takes the other site's Network2 objects, not copies, and rebinds each one to this site. The
     * counters are zeroed before invalidate so they are rebuilt from the new networks only.
     */
    public void copyFrom(Site site) {
        CasaLog.info(this + " fillFrom: target=" + site);
        this.siteId = site.getSiteId();
        this.name = site.getName();
        this.address = site.getAddress();
        this.icon = site.getIconId();
        this.networks.clear();
        this.networks.addAll(site.getNetworks());
        for (Network2 next : this.networks) {
            next.setSite(this, false);
        }
        this.maxSceneId = 0;
        this.maxGroupId = 0;
        invalidate();
        this.domain.fire();
    }

    /**
     * A network already in the list is ignored. Otherwise it is bound to this site before it is
     * added, and then the counters and the scene cell are refreshed.
     */
    public void addNetwork(Network2 network) {
        if (!this.networks.contains(network)) {
            network.setSite(this, true);
            this.networks.add(network);
            invalidate();
            this.domain.fire();
        }
    }

    /**
     * Folds into the given scene every network scene that has the same site scene id. A null scene
     * is ignored.
     */
    public void mergeScene(Scene2 scene2) {
        if (scene2 != null) {
            for (Network2 next : this.networks) {
                for (Scene2 other : next.copyScenesWithGroup()) {
                    if (scene2.getSiteSceneId() == other.getSiteSceneId()) {
                        scene2.onSceneChanged(other);
                    }
                }
            }
        }
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Adopts the list object itself. Passing the list already held is a no-op, even if its
     * contents changed. Networks are not rebound with setSite, and the domain is not fired.
     */
    public void setNetworks(List<Network2> list) {
        if (this.networks != list) {
            this.networks = list;
            this.maxGroupId = 0;
            this.maxSceneId = 0;
            invalidate();
        }
    }

    /**
     * Despite its name, this writes into the given object: address only when non-null, and icon
     * always. toJson relies on it for those two keys.
     */
    public void loadFrom(JSONObject jSONObject) throws JSONException {
        String address = this.address;
        if (address != null) {
            jSONObject.put("address", address);
        }
        jSONObject.put("icon", this.icon);
    }

    /**
     * Returns null when the site scene id is 0 or less, or when the type is not regular, animation
     * or conditional. getScenes relies on that null to drop such scenes.
     */
    public Scene2 createScene(Scene2 scene2) {
        int siteSceneId = scene2.getSiteSceneId();
        if (siteSceneId > 0) {
            switch (scene2.getType2()) {
                case SceneTypeRegular: {
                    RegularSiteScene regularSiteScene = new RegularSiteScene(this, siteSceneId, this.domain);
                    regularSiteScene.copyFrom(scene2);
                    return regularSiteScene;
                }
                case SceneTypeAnimation: {
                    AnimationSiteScene animationSiteScene = new AnimationSiteScene(this, siteSceneId, this.domain);
                    animationSiteScene.copyFrom(scene2);
                    return animationSiteScene;
                }
                case SceneTypeConditional: {
                    ConditionalSiteScene conditionalSiteScene = new ConditionalSiteScene(this, siteSceneId, this.domain);
                    conditionalSiteScene.copyFrom(scene2);
                    return conditionalSiteScene;
                }
                default:
                    break;
            }
        }
        return null;
    }

    public String getAddress() {
        return this.address;
    }

    /**
     * invalidate runs before the network is unbound, while the list no longer holds it. Because
     * the counters only rise, ids seen on the removed network stay reserved.
     */
    public void removeNetwork(Network2 network) {
        if (this.networks.contains(network)) {
            this.networks.remove(network);
            invalidate();
            network.setSite((Site) null, true);
            this.domain.fire();
        }
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    /**
     * Networks for which this device is the gateway keep their session; every other network is
     * reset.
     */
    public void connectNetworks() {
        for (Network2 next : this.networks) {
            if (!next.isThisDeviceGateway()) {
                next.resetSession();
            }
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public Domain getDomain() {
        return this.domain;
    }

    public Bitmap getImage() {
        return BitmapFactory.decodeResource(UiUtils.resourcesOf((AppCompatActivity) this.domain.getCasa()), R.drawable.icon_sites);
    }

    /**
     * After the site fields and network counts match, each of this site's networks must find a
     * network in the other site with the same id, uuid, Hue MAC, name and type. Any id without a
     * match makes the sites unequal.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof Site)) {
            return false;
        }
        Site site = (Site) obj;
        if (!UiUtils.objectsEqual(this.siteId, site.getSiteId()) || !UiUtils.objectsEqual(this.name, site.getName()) || !UiUtils.objectsEqual(this.address, site.getAddress()) || this.icon != site.getIconId() || this.networks.size() != site.getNetworks().size()) {
            return false;
        }
        Iterator<Network2> it = this.networks.iterator();
        while (it.hasNext()) {
            Network2 next = it.next();
            Iterator<Network2> it2 = site.getNetworks().iterator();
            boolean found = false;
            while (true) {
                if (!it2.hasNext()) {
                    break;
                }
                Network2 other = it2.next();
                if (UiUtils.objectsEqual(other.getId(), next.getId())) {
                    if (!UiUtils.objectsEqual(other.getUuidValue(), next.getUuidValue()) || !UiUtils.objectsEqual(other.getHueMac(), next.getHueMac()) || !UiUtils.objectsEqual(other.name(), next.name()) || other.getType() != next.getType()) {
                        return false;
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns a fresh mutable list with one schedule per site id; the first network seen wins.
     */
    public List<SceneEvent> getSchedules() {
        // Deduplicates on getSiteId(false).
        ArrayList arrayList = new ArrayList();
        Iterator<Network2> it = this.networks.iterator();
        while (it.hasNext()) {
            Iterator<SceneEvent> it2 = it.next().copyEventsWithUsage().iterator();
            while (it2.hasNext()) {
                SceneEvent next = it2.next();
                if (!containsId(arrayList, next.getSiteId(false))) {
                    arrayList.add(next);
                }
            }
        }
        return arrayList;
    }

    /**
     * Id and name are written only when non-null, and the domain's device name goes under "token".
     * On a JSON error the partly filled object is returned after logging.
     */
    public JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            if (this.siteId != null) {
                jSONObject.put("id", this.siteId);
            }
            if (this.name != null) {
                jSONObject.put("name", this.name);
            }
            loadFrom(jSONObject);
            jSONObject.put("token", this.domain.getDeviceName());
        } catch (JSONException e) {
            CasaLog.error(this + " export: " + e, e);
        }
        return jSONObject;
    }

    /**
     * The Cell is cached until invalidate clears it. Every network's root cell is passed to
     * addChild on each call, not only when the cell is created.
     */
    public Cell getSceneList() {
        if (this.sceneList == null) {
            this.sceneList = new Cell(this.domain);
        }
        for (Network2 network : this.networks) {
            this.sceneList.addChild(network.getRootCell(), false);
        }
        return this.sceneList;
    }

    public int getIconId() {
        return this.icon;
    }

    public String getSiteId() {
        return this.siteId;
    }

    public String getName() {
        return this.name;
    }

    public List<Network2> getNetworks() {
        return this.networks;
    }

    /**
     * Raises the counter until no schedule reports that id through getSiteId(true). For example,
     * with a counter of 3 and schedules using 4 and 5, it tries 4, then 5, and returns 6. The
     * counter keeps the result, so the next call starts above it even if 6 is never used.
     */
    public int nextGroupId() {
        List<SceneEvent> groups = getSchedules();
        boolean found;
        do {
            found = false;
            this.maxGroupId++;
            for (SceneEvent group : groups) {
                if (group.getSiteId(true) == this.maxGroupId) {
                    found = true;
                    break;
                }
            }
        } while (found);
        return this.maxGroupId;
    }

    /**
     * Same search as nextGroupId, checked against getUniqueScenes' site scene ids.
     */
    public int nextSceneId() {
        List<Scene2> uniqueScenes = getUniqueScenes();
        boolean found;
        do {
            found = false;
            this.maxSceneId++;
            for (Scene2 scene : uniqueScenes) {
                if (scene.getSiteSceneId() == this.maxSceneId) {
                    found = true;
                    break;
                }
            }
        } while (found);
        return this.maxSceneId;
    }

    public List<Scene2> getRegularAndAnimationScenes() {
        ArrayList arrayList = new ArrayList();
        for (Scene2 next : getScenes(true)) {
            if (next.getType2() == SceneType.SceneTypeRegular || next.getType2() == SceneType.SceneTypeAnimation) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    public List<Scene2> getRegularScenes() {
        ArrayList arrayList = new ArrayList();
        for (Scene2 next : getScenes(true)) {
            if (next.getType2() == SceneType.SceneTypeRegular) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    public AccessRole getRole() {
        return this.domain.getUser() != null ? this.domain.getUser().getRoleForSite(this) : AccessRole.RoleDenied;
    }

    /**
     * Keeps the parent scene of the first network scene seen for each site scene id; later scenes
     * are compared against the stored parents' ids. Unlike getScenes, it does not merge scenes or
     * filter out hidden ones.
     */
    public List<Scene2> getUniqueScenes() {
        ArrayList arrayList = new ArrayList();
        for (Network2 network : this.networks) {
            Iterator<Scene2> it = network.copyScenesWithGroup().iterator();
            while (it.hasNext()) {
                Scene2 next = it.next();
                int siteSceneId = next.getSiteSceneId();
                boolean found = false;
                Iterator it2 = arrayList.iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    } else if (((Scene2) it2.next()).getSiteSceneId() == siteSceneId) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    arrayList.add(next.getParentScene());
                }
            }
        }
        return arrayList;
    }

    /**
     * Recomputes both id counters, which can only go up here, and drops the cached scene cell so
     * getSceneList builds it again.
     */
    public void invalidate() {
        updateMaxGroupId();
        updateMaxSceneId();
        this.sceneList = null;
    }

    public String toString() {
        return String.format(Locale.US, "Site(id=%s, name=%s, address=%s, icon=%d, networks=%s)", new Object[]{this.siteId, this.name, this.address, Integer.valueOf(this.icon), this.networks});
    }
}
