/*
 * Links a SceneCondition to a scene with a level, a duration and a scene type. fromJson keeps only
 * the stored scene id, and resolveScene turns it into a Scene2 through a Network2. toJson, copy,
 * equals and the display methods all work from that resolved scene, so references should be
 * resolved before being written or copied. Static helpers load, copy, describe and write whole
 * lists.
 */
package veldenia.ambi.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneRef implements ActionTarget {
    private final Casa context;
    private float level;
    private SceneType sceneType;
    private int duration;
    private Scene2 scene;
    private SceneCondition owner;
    private int sceneId;

    public SceneRef(Casa root, Scene2 scene) {
        context = root;
        this.scene = scene;
        // A new reference starts at full level, 1.0.
        this.level = 1.0f;
    }

    public static SceneRef fromJson(Casa context, JSONObject json, SceneType sceneType, SceneCondition owner) {
        if (json != null) {
            final SceneRef ref = new SceneRef(context, null);
            // Absent keys give scene id 0, duration 0 and level 1.0, and an id of 0 leaves
            // resolveScene nothing to look up.
            ref.sceneId = json.optInt("scene");
            ref.duration = json.optInt("duration");
            ref.level = (float) json.optDouble("level", 1f);
            ref.sceneType = sceneType;
            ref.owner = owner;
            return ref;
        }
        return null;
    }

    public static String describeScenes(List<SceneRef> scenes) {
        final StringBuilder sb = new StringBuilder(80);
        for (SceneRef ref : scenes) {
            // Unresolved references add no name. A resolved scene named Hall at level 0.25 appends
            // Hall@25% using Locale.US digits, and a name that UiUtils.isNotEmpty rejects shows as
            // ???.
            if (sb.length() > 0) sb.append(", ");
            final Scene2 s = ref.getScene();
            if (s != null) {
                String n = s.name();
                if (!UiUtils.isNotEmpty(n)) n = "???";
                sb.append(n);
                sb.append(String.format(Locale.US, "@%d%%", Math.round(ref.getLevel() * 100f)));
            }
        }
        return sb.toString();
    }

    static void loadScenes(Casa context, List<SceneRef> out, JSONArray list, SceneType sceneType, SceneCondition owner) {
        // A null target list is left alone. Otherwise it is cleared first, so a null or empty
        // array leaves it empty, and entries that are not objects are skipped.
        if (out != null) {
            out.clear();
            if (list != null && list.length() > 0) {
                for (int i = 0; i < list.length(); i++) {
                    SceneRef r = SceneRef.fromJson(context, list.optJSONObject(i), sceneType, owner);
                    if (r != null) out.add(r);
                }
            }
        }
    }

    public static List<SceneRef> copyScenes(final List<SceneRef> conditions) {
        final List<SceneRef> out = new ArrayList<>();
        // Each element is copied, and a null input gives an empty list.
        if (conditions != null && conditions.size() > 0) {
            for (SceneRef cond : conditions) {
                out.add(cond.copy());
            }
        }
        return out;
    }

    public static JSONArray scenesToJson(List<SceneRef> scenes) {
        final JSONArray out = new JSONArray();
        if (scenes != null && scenes.size() > 0) {
            for (SceneRef c : scenes) {
                out.put(c.toJson());
            }
        }
        return out;
    }

    @Override
    public String getLabel() {
        return null;
    }

    public void setLevel(float level) {
        this.level = level;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void resolveScene(final Network2 network) {
        if (sceneId > 0) {
            // A positive id with a null network throws NullPointerException.
            scene = network.findSceneById(sceneId);
        }
    }

    public void setScene(final Scene2 scene) {
        // sceneId is not updated here, because toJson and the other methods read the scene object
        // instead.
        this.scene = scene;
    }

    public void setOwner(final SceneCondition sc) {
        this.owner = sc;
    }

    public void setSceneType(final SceneType type) {
        this.sceneType = type;
    }

    public SceneRef copy() {
        // The copy shares the Scene2 object but does not carry sceneId, so copying an unresolved
        // reference leaves the copy with nothing to resolve.
        final SceneRef r = new SceneRef(context, scene);
        r.duration = duration;
        r.level = level;
        r.sceneType = sceneType;
        r.owner = owner;
        return r;
    }

    @Override
    public Bitmap getImage() {
        // Without a scene, the timer icon is decoded on every call. The context must be an
        // AppCompatActivity, or the cast throws ClassCastException.
        return (scene != null) ? scene.getImage()
                : BitmapFactory.decodeResource(UiUtils.getResources((androidx.appcompat.app.AppCompatActivity) context), R.drawable.icon_timer);
    }

    @Override
    public int getType() {
        return 0;
    }

    public int getDuration() {
        return duration;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj == null || SceneRef.class != obj.getClass()) {
            return false;
        }

        final SceneRef ref = (SceneRef) obj;
        // Scene and owner are compared by identity and levels by exact float equality. sceneId is
        // not compared, and the class must match exactly.
        return scene == ref.scene && duration == ref.duration && level == ref.level && owner == ref.owner
                && sceneType == ref.getSceneType();
    }

    public JSONObject toJson() {
        final JSONObject out = new JSONObject();
        try {
            // The id comes from the resolved scene, so an unresolved reference is written as scene
            // 0.
            out.put("scene", scene != null ? scene.getSceneId() : 0);
            out.put("duration", duration);
            out.put("level", level);

        } catch (JSONException e) {
            CasaLog.error(this + "export: " + e, e);
        }
        return out;
    }

    public float getLevel() {
        return level;
    }

    public SceneType getSceneType() {
        return sceneType;
    }

    public Scene2 getScene() {
        return scene;
    }

    public SceneCondition getOwner() {
        return owner;
    }

    @Override
    public String name() {
        // An unresolved reference shows the scene_waitStep string.
        return scene != null ? scene.name() : UiUtils.getString(context, R.string.scene_waitStep);
    }

    @Override
    public String toString() {
        return "SceneRef(id=" + (scene != null ? scene.getSceneId() : 0)
                + ", sid=" + (scene != null ? scene.getSiteSceneId() : 0)
                + ", n=" + (scene != null ? scene.name() : "")
                + ", d=" + duration + ", l=" + level + "): ";
    }

}
