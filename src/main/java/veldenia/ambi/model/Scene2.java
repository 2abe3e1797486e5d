/*
 * Base model of a lighting scene in one network, holding its ids, position, name, icon, colour,
 * revision and enabled flag. create picks AnimationScene, ConditionalScene or RegularScene from
 * the JSON "type", and many member, action and level methods at this level return empty lists,
 * null or zero. Scenes in different networks of one site are linked by a shared site scene id
 * above zero, through which position changes, activation and brightness fan out to sibling scenes.
 * Changes reach listeners through domain.dispatchSignal and the network through notifyChanged. The
 * static icon cache is shared by all scenes.
 */
package veldenia.ambi.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.appcompat.app.AppCompatActivity;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Scene2 extends FixtureComposite implements Positioned, ActionTarget {
    /**
     * Icon indices 0..19 map in order to these drawables; loadIcon treats any index outside that
     * range as 0.
     */
    private static final int[] iconResIds = {R.drawable.scene00, R.drawable.scene01, R.drawable.scene02, R.drawable.scene03, R.drawable.scene04, R.drawable.scene05, R.drawable.scene06, R.drawable.scene07, R.drawable.scene08, R.drawable.scene09, R.drawable.scene10, R.drawable.scene11, R.drawable.scene12, R.drawable.scene13, R.drawable.scene14, R.drawable.scene15, R.drawable.scene16, R.drawable.scene17, R.drawable.scene18, R.drawable.scene19};
    /**
     * Decoded bitmaps are kept per index for every scene until clearIconCache empties the slots.
     */
    private static final Bitmap[] iconCache = new Bitmap[20];

    // Finds a name not yet used by a scene of the network, appending or counting up a number if needed
    private static String uniqueName(Casa casa, Scene2 scene) {
        boolean isNumericName = false;
        Network2 net = scene.getNetwork();
        // With no network of its own, the first network of the site group, if any, is used for the
        // uniqueness check.
        if (net == null) {
            Site site = scene.getSiteGroup();
            List<Network2> networks = site != null ? site.getNetworks() : null;
            if (networks != null && networks.size() > 0) {
                net = networks.get(0);
            }
        }
        String name = scene.name();
        String baseName = UiUtils.getString(casa, R.string.scene_default_name);
        int sceneNumber = 0;
        // Trailing digits and then trailing whitespace are stripped to get the base, so "Kitchen
        // 3" becomes "Kitchen". A null or blank name keeps the default scene name resource as the
        // base.
        if (name != null && name.trim().length() > 0) {
            baseName = name.trim();
            while (baseName.length() > 0 && Character.isDigit(baseName.charAt(baseName.length() - 1))) {
                baseName = baseName.substring(0, baseName.length() - 1);
            }
            while (baseName.length() > 0 && Character.isWhitespace(baseName.charAt(baseName.length() - 1))) {
                baseName = baseName.substring(0, baseName.length() - 1);
            }
            // Only a name made wholly of digits empties the base. It is then kept as the base and
            // counted upward from its own value, so "12" tries "13", "14" and so on.
            if (baseName.length() == 0) {
                baseName = name.trim();
                try {
                    sceneNumber = Integer.parseInt(baseName);
                    isNumericName = true;
                } catch (NumberFormatException e) {
                    // Too many digits for a number, so it is treated as an ordinary name.
                }
            }
        }
        // The base itself is returned when the network has no scene by that name, so "Kitchen 3"
        // may come back as "Kitchen". With no network at all, the original name is returned
        // unchanged.
        if (net == null || net.getSceneByName(baseName) != null) {
            if (!isNumericName && baseName.length() > 0) {
                baseName = baseName + " ";
            }
            if (net != null) {
                int index = 2;
                // Tries suffixes 2 to 49, such as "Kitchen 2" and "Kitchen 3", and returns the
                // first free one; if all 48 are taken, the original name is returned. Numeric
                // names get the same 48 tries, counting on from the parsed number.
                while (index < 50) {
                    String test = !isNumericName ? baseName + index : Integer.toString(++sceneNumber);
                    if (net.getSceneByName(test) == null) {
                        return test;
                    }
                    index++;
                }
            }
            return name;
        }
        return baseName;
    }

    public static Scene2 create(Network2 network, Domain domain, JSONObject data) {
        Scene2 scene = null;
        // A missing "type" key becomes fromIndex(-1). Any type other than animation or conditional
        // yields a RegularScene, and loadFromJson then fills the common fields.
        SceneType type = SceneType.fromIndex(data.optInt("type", -1));
        if (type == SceneType.SceneTypeAnimation) {
            scene = new AnimationScene(network, domain);
        } else if (type == SceneType.SceneTypeConditional) {
            scene = new ConditionalScene(network, domain);
        } else {
            scene = new RegularScene(network, domain);
        }
        scene.loadFromJson(data);
        return scene;
    }

    public static Bitmap loadIcon(Casa casa, int index) {
        if (index < 0 || index >= iconResIds.length) {
            index = 0;
        }
        // Decodes lazily on first request through the activity's resources, so the Casa passed in
        // must be an AppCompatActivity for the cast.
        if (iconCache[index] == null) {
            iconCache[index] = BitmapFactory.decodeResource(UiUtils.getResources((AppCompatActivity) casa), iconResIds[index]);
        }
        return iconCache[index];
    }

    public static String joinNames(List<Scene2> scenes) {
        StringBuilder b = new StringBuilder(80);
        for (Scene2 scene : scenes) {
            if (b.length() > 0) {
                b.append(", ");
            }
            String name = scene.name();
            // Null or empty names are written as a single space, so each scene still takes a slot
            // between the separators.
            if (!UiUtils.isNotEmpty(name)) {
                name = " ";
            }
            b.append(name);
        }
        return b.toString();
    }

    protected final Domain domain;
    protected Network2 network;
    /**
     * Id shared by the matching scenes in other networks of the same site; zero or below means the
     * scene is not linked, and getSiteGroup then returns null.
     */
    protected int siteSceneId;
    protected SceneType type = SceneType.SceneTypeRegular;
    private boolean enabled;
    private int sceneId;
    private boolean hidden;
    /**
     * Starts at 1, is raised by bumpRevision, and is reset to 1 by configure and when loaded as 0.
     */
    private int revision;
    private int position;
    /**
     * Kept to 24 bits: the constructor starts it at 0xFFFFFF, and setColor and loadFromJson mask
     * off the top eight bits.
     */
    private int color;
    private int icon;
    private String name;

    public Scene2(Network2 network, Domain domain) {
        this.network = network;
        this.color = 16777215;
        this.revision = 1;
        this.domain = domain;
    }

    private void setColor(int color) {
        // Masking before the comparison means 0xFF123456 and 0x123456 count as the same colour and
        // send no signal.
        color &= 16777215;
        if (color != this.color) {
            this.color = color;
            this.domain.dispatchSignal(EventType.sceneWasChanged, this);
        }
    }

    private void setEnabled(boolean enabled) {
        // Listeners get sceneStateWasChanged only on an actual change; stopScene(false) sets the
        // field directly to stay silent.
        if (enabled != this.enabled) {
            this.enabled = enabled;
            this.domain.dispatchSignal(EventType.sceneStateWasChanged, this);
        }
    }

    public static void clearIconCache() {
        for (int index = 0; index < iconCache.length; index++) {
            iconCache[index] = null;
        }
    }

    public Network2 getNetwork() {
        return this.network;
    }

    public Graph getUnitGroup() {
        return null;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public int getIcon() {
        return this.icon;
    }

    /**
     * True when any scene linked by the same site scene id across the site's networks is enabled;
     * unlinked scenes have no siblings and give false.
     */
    public boolean isAnySiblingEnabled() {
        for (Scene2 scene : getSiblingScenes()) {
            if (scene.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    public float getOpacity() {
        return 0.0f;
    }

    public float getOffset() {
        return 0.0f;
    }

    @Override
    public int getType() {
        // Sets all top eight bits over the raw colour that getCount returns, so colour 0x336699
        // gives 0xFF336699.
        return -16777216 | getCount();
    }

    public float getBrightness2() {
        return 0.0f;
    }

    public DaylightMode getOwner() {
        return null;
    }

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public void reset() {
    }

    public void refreshState() {
        updateEnabled();
    }

    public void bumpRevision() {
        if (this.network == null) {
            return;
        }
        // Once the revision reaches 2000, every further bump also calls bumpGeneration, because
        // the counter is not reset here. Each bump notifies the network and signals
        // sceneWasChanged. Without a network nothing changes, not even the counter.
        this.revision++;
        if (this.revision >= 2000) {
            this.network.bumpGeneration();
        }
        this.network.notifyChanged();
        this.domain.dispatchSignal(EventType.sceneWasChanged, this);
    }

    public void resyncState() {
        updateEnabled();
    }

    public int getMemberCount() {
        // Counts getUnits, which at this level is a new empty list, so the base count is 0.
        return getUnits().size();
    }

    public int getDelay() {
        return 0;
    }

    public int getTransition() {
        return 0;
    }
    public Scene2 getParentScene() {
        return null;
    }

    public List<SceneMember> getSceneActions() {
        return new ArrayList();
    }

    public void apply() {
        // Activates only this network's scene; applyToMembers does the same in every network of
        // the site for the scene with this site scene id.
        this.network.activateScene(this, true);
    }

    public void applyToMembers() {
        Site site = getSiteGroup();
        if (site != null) {
            for (Network2 net : site.getNetworks()) {
                net.activateScene(net.getSceneBySiteId(getSiteSceneId()), true);
            }
        }
    }

    public boolean isAnimated() {
        return false;
    }

    public int getRevision() {
        return this.revision;
    }

    public int getSceneId() {
        return this.sceneId;
    }

    public List<Scene2> getSiblingScenes() {
        List<Scene2> scenes = new ArrayList();
        Site site = getSiteGroup();
        int siteSceneID = getSiteSceneId();
        // Collects, from each network of the site, the scene with the same site scene id, skipping
        // missing ones and those with no units. An unlinked scene (site id 0 or no site) yields an
        // empty list.
        if (!(site == null || siteSceneID <= 0)) {
            for (Network2 net : site.getNetworks()) {
                Scene2 scene = net.getSceneBySiteId(siteSceneID);
                if (!(scene == null || scene.getUnits().size() <= 0)) {
                    scenes.add(scene);
                }
            }
        }
        return scenes;
    }

    public List<Unit> getFixtures() {
        return null;
    }

    public Site getSiteGroup() {
        // Both a positive site scene id and a network are needed, and the site comes from that
        // network.
        if (getSiteSceneId() > 0 && this.network != null) {
            return this.network.getSite();
        }
        return null;
    }

    public int getSiteSceneId() {
        return this.siteSceneId;
    }

    public List<SceneMember> getActions() {
        return new ArrayList();
    }

    public boolean isDimmable() {
        return false;
    }

    @Override
    public ColorSupport getStatus() {
        return ColorSupport.ColorSupportHS;
    }

    public List<SceneRef> getColorStates() {
        return null;
    }

    public float getLevel2() {
        return 0.0f;
    }

    @Override
    public String getLabel() {
        int count = getMemberCount();
        // The label is the member count formatted by UiUtils.formatCount, not the scene name.
        return UiUtils.formatCount(this.domain.getCasa(), count);
    }

    @Override
    public void setLevel(float level) {
    }

    public void setValue(int value) {
    }

    public void configure(int sceneId, int siteSceneId, int position, Network2 network) {
        // Reassigns identity and network and resets the revision to 1 before calling the
        // onConfigured hook, which does nothing at this level.
        this.sceneId = sceneId;
        this.siteSceneId = siteSceneId;
        this.position = position;
        this.revision = 1;
        this.network = network;
        onConfigured();
    }

    @Override
    public void setPosition(int position, boolean notify) {
        // The equality check ends the fan-out. Each scene stores the new position before visiting
        // its siblings, so a sibling that calls back into an already updated scene returns at
        // once. The network and listeners are told only when notify is true and a network is set.
        if (position != this.position) {
            this.position = position;
            if (notify && this.network != null) {
                this.network.notifyChanged();
                this.domain.dispatchSignal(EventType.sceneWasChanged, this);
            }
            Site site = getSiteGroup();
            int siteScene = getSiteSceneId();
            if (site != null && siteScene > 0) {
                for (Network2 net : site.getNetworks()) {
                    Scene2 sc = net.getSceneBySiteId(siteScene);
                    if (sc != null) {
                        sc.setPosition(position, notify);
                    }
                }
            }
        }
    }

    public void onFixtureAdded(Unit unit) {
    }

    public void addOrUpdate(Scene2 scene) {
        CasaLog.info(this + "addOrUpdate from " + scene);
        // Copies the fields, bumps the revision and refreshes the enabled flag. A scene that still
        // has no scene id after the copy is then added to its network.
        copyAndRefresh(scene);
        if (this.sceneId == 0) {
            this.network.addScene(this, 0, true);
        }
    }

    public void onConditionAdded(SceneCondition condition) {
    }

    public void onMemberAdded(SceneRef member) {
    }

    public void setName(String name) {
        if (!UiUtils.isEqual(name, this.name)) {
            this.name = name;
        }
    }

    public void updateName(boolean force) {
        // Names are cut to 18 characters first; a new unique name is generated when force is set
        // or the name is null or empty.
        if (this.name != null && this.name.length() > 18) {
            this.name = this.name.substring(0, 18);
        }
        if (force || !UiUtils.isNotEmpty(this.name)) {
            setName(uniqueName(this.domain.getCasa(), this));
        }
    }

    public boolean usesScene(Photo photo) {
        // At this level isFixtureUsed answers false, so the result stays false unless
        // isFixtureUsed is overridden.
        if (photo != null) {
            for (NetworkControl control : photo.getControls()) {
                if (isFixtureUsed(control.getUnit())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void restoreStartupLevel() {
        // Sends full brightness for this scene through the network's gateway manager.
        setBrightness(1.0f);
    }

    public int getOrder() {
        return 0;
    }

    public int getSceneCount(Network2 network) {
        return 0;
    }

    public JSONObject toJson(boolean site) {
        JSONObject scene = new JSONObject();
        try {
            scene.put("position", this.position);
            // Only the low eight bits of both ids are exported, so a scene id of 300 is written as
            // 44.
            scene.put("sceneID", this.sceneId & 255);
            scene.put("siteSceneID", this.siteSceneId & 255);
            scene.put("revision", this.revision);
            scene.put("name", this.name);
            scene.put("icon", this.icon);
            scene.put("color", this.color);
            scene.put("type", this.type.ordinal());
            scene.put("hidden", this.hidden);
        } catch (JSONException e) {
            // A failure is logged, and the partly filled object is still returned.
            CasaLog.error("failed to export scene " + this, e);
        }
        return scene;
    }

    public void setFade(float fade) {
    }

    @Override
    public void setColorValue(int value) {
        setColor(value);
    }

    public void onConditionRemoved(SceneCondition condition) {
    }

    public void onMemberRemoved(SceneRef member) {
    }

    public void setMembers(List<SceneRef> members) {
    }

    public void loadFromJson(JSONObject scene) {
        this.position = scene.optInt("position");
        this.sceneId = scene.optInt("sceneID");
        this.siteSceneId = scene.optInt("siteSceneID");
        // A missing or zero revision is stored as 1, and a missing colour becomes -1 masked to
        // 0xFFFFFF, matching the constructor's defaults.
        this.revision = scene.optInt("revision");
        if (this.revision == 0) {
            this.revision = 1;
        }
        this.name = scene.optString("name", null);
        this.icon = scene.optInt("icon");
        this.color = scene.optInt("color", -1) & 16777215;
        // A missing "type" maps to index 0; the instance's class was already chosen by create, so
        // this sets only the stored type.
        this.type = SceneType.fromIndex(scene.optInt("type", 0));
        this.hidden = scene.optBoolean("hidden");
    }

    public boolean isFixtureUsed(Unit fixture) {
        return false;
    }

    public boolean dependsOn(Scene2 scene) {
        return false;
    }

    public boolean isActive() {
        return false;
    }

    public SceneType getType2() {
        return this.type;
    }

    @Override
    public Bitmap getImage() {
        return loadIcon(this.domain.getCasa(), this.icon);
    }

    public void setAlpha(float alpha) {
    }

    public void setDelay(int delay) {
    }

    public void onFixtureRemoved(Unit unit) {
    }

    public void copyFrom(Scene2 scene) {
        // Keeps the current network when the source has none. Revision, type and enabled state are
        // not copied, and copyAndRefresh bumps the revision afterwards.
        if (scene.network != null) {
            this.network = scene.network;
        }
        this.sceneId = scene.sceneId;
        this.siteSceneId = scene.siteSceneId;
        this.position = scene.position;
        this.name = scene.name;
        this.icon = scene.icon;
        this.color = scene.color;
        this.hidden = scene.hidden;
    }

    public void stopScene(boolean notify) {
        // With notify false the flag is cleared without sending sceneStateWasChanged.
        if (notify) {
            setEnabled(false);
        } else {
            this.enabled = false;
        }
    }

    public List<Unit> getMemberFixtures() {
        List<Unit> units = new ArrayList();
        // Members whose getFixture is null are left out; the base getMembers is empty, so here the
        // result is empty.
        for (SceneMember member : getMembers()) {
            Unit fixture = member.getFixture();
            if (fixture != null) {
                units.add(fixture);
            }
        }
        return units;
    }

    @Override
    public void setBrightness(float level) {
        this.network.getGatewayManager().setLevelScene(level, this);
    }

    public void setIcon(int icon) {
        if (icon != this.icon) {
            this.icon = icon;
        }
    }

    public void onFixtureChanged(Unit unit) {
    }

    public void onSceneChanged(Scene2 scene) {
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isLocked() {
        return false;
    }

    public void applyBrightnessToScenes(float level) {
        // Sends the level to each sibling scene through that scene's own network gateway manager;
        // an unlinked scene sends nothing.
        for (Scene2 scene : getSiblingScenes()) {
            scene.getNetwork().getGatewayManager().setLevelScene(level, scene);
        }
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    public void onSceneRemoved(Scene2 scene) {
    }

    public void remove() {
        this.network.removeScene(this);
    }

    public void setFlag(boolean state) {
    }

    /**
     * Scenes keep no dirty flag of their own: their network saves and syncs the changes.
     */
    public void setDirty(boolean dirty) {
    }

    @Override
    public int getCount() {
        return getColorRaw();
    }

    public boolean isReadOnly() {
        return false;
    }

    @Override
    public float getBrightness() {
        return 0.0f;
    }

    @Override
    public boolean hasSensor() {
        return false;
    }

    public void copyAndRefresh(Scene2 scene) {
        copyFrom(scene);
        bumpRevision();
        updateEnabled();
    }

    public void setVisible(boolean visible) {
    }

    @Override
    public List<Unit> getUnits() {
        return new ArrayList();
    }

    @Override
    public String name() {
        return this.name;
    }

    public void onStateChanged() {
    }

    public int getColorRaw() {
        return this.color;
    }

    public void updateEnabled() {
        // Only scenes with a positive id are evaluated. The scene counts as enabled when any unit
        // in a copy of the network's units reports this id as its current scene, and disabled
        // otherwise; setEnabled signals only if that flips the flag.
        if (this.sceneId > 0) {
            for (Unit fixture : this.network.copyUnits()) {
                if (fixture.getScene() == this.sceneId) {
                    setEnabled(true);
                    return;
                }
            }
            setEnabled(false);
        }
    }

    @Override
    public float getRange() {
        // Reports 1 when enabled and 0 otherwise.
        return isEnabled() ? 1.0f : 0.0f;
    }

    @Override
    public int position() {
        return this.position;
    }

    public int getPriority() {
        return 0;
    }

    public void onConfigured() {
    }

    public List<ActionTarget> getScenes() {
        return null;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Scene(").append(hashCode()).append("): ").append("network=");
        b.append(this.network != null ? this.network.name() : "");
        b.append(" type=");
        b.append(this.type);
        b.append(" id=");
        b.append(this.sceneId);
        b.append(" sid=");
        b.append(this.siteSceneId);
        b.append(" rev=");
        b.append(this.revision);
        b.append(" name=");
        b.append(this.name);
        b.append(" enabled=");
        b.append(this.enabled);
        return b.toString();
    }

    public List<SceneCondition> getConditions() {
        return null;
    }

    public List<SceneMember> getMembers() {
        return new ArrayList();
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public void onDestroy() {
    }

    public int getDuration() {
        return 0;
    }

    public int getDurationMs() {
        return 0;
    }
}
