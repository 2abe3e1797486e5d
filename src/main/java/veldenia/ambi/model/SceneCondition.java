/*
 * One entry of a conditional scene, made of a schedule time, a fade time and a list of scene
 * references, plus a default reference owned by this condition. The reference list is only touched
 * while synchronized on itself. Readers get a snapshot from getConditionList, so callers can
 * iterate without holding the lock. Conditions round-trip through fromJson and toJson, and copy
 * builds a condition with its own time copy and copied references.
 */
package veldenia.ambi.model;

import veldenia.ambi.ui.Casa;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneCondition {
    private final Casa context;
    private final List<SceneRef> conditions = new ArrayList();
    private final SceneRef defaultCondition;
    private ScheduleTime time;
    /**
     * The default of 10 holds only for new conditions; fromJson sets the value from optInt, which
     * gives 0 when the key is missing.
     */
    private int fadeTime = 10;

    public SceneCondition(Casa casa) {
        this.context = casa;
        this.time = new ScheduleTime(this.context);
        // The default reference is created with a null scene and this condition as owner. toJson
        // does not write it, equals does not compare it, and copy does not carry it over; the copy
        // gets a fresh one.
        this.defaultCondition = new SceneRef(this.context, null);
        this.defaultCondition.setOwner(this);
        this.defaultCondition.setSceneType(SceneType.SceneTypeConditional);
    }

    static SceneCondition fromJson(Casa casa, JSONObject data) {
        SceneCondition condition = new SceneCondition(casa);
        // setTime ignores null, so a missing "time" object keeps the ScheduleTime made by the
        // constructor.
        condition.setTime(ScheduleTime.fromJson(casa, data.optJSONObject("time")));
        condition.setFadeTime(data.optInt("fadeTime"));
        JSONArray scenes = data.optJSONArray("scenes");
        // The references are loaded straight into the private list of the new condition before it
        // is returned.
        SceneRef.loadScenes(casa, condition.conditions, scenes, SceneType.SceneTypeConditional, condition);
        return condition;
    }

    public static List<SceneCondition> copyAll(List<SceneCondition> conditions) {
        List<SceneCondition> copy = new ArrayList();
        for (SceneCondition condition : conditions) {
            copy.add(condition.copy());
        }
        return copy;
    }

    public SceneCondition copy() {
        SceneCondition condition = new SceneCondition(this.context);
        condition.time = this.time.copy();
        condition.fadeTime = this.fadeTime;
        condition.setConditions(SceneRef.copyScenes(getConditionList()));
        return condition;
    }

    public void setFadeTime(int fadeTime) {
        this.fadeTime = fadeTime;
    }

    public void applyToNetwork(Network2 network) {
        for (SceneRef condition : getConditionList()) {
            condition.resolveScene(network);
        }
    }

    public void setTime(ScheduleTime time) {
        if (time != null) {
            this.time = time;
        }
    }

    public boolean containsScene(Scene2 scene) {
        for (SceneRef condition : getConditionList()) {
            if (condition.getScene() == scene) {
                return true;
            }
        }
        return false;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("time", this.time.toJson());
            json.put("fadeTime", this.fadeTime);
            json.put("scenes", SceneRef.scenesToJson(getConditionList()));
        } catch (JSONException e) {
            CasaLog.error(this + " export failed " + e, e);
        }
        return json;
    }

    public void removeScene(Scene2 scene) {
        synchronized (this.conditions) {
            int index = 0;
            // Iterating a copy lets the live list shrink during the loop, while index follows the
            // live position. For [A, B, A], removing A deletes index 0 to leave [B, A], moves past
            // B to index 1, then deletes index 1 to leave [B].
            for (SceneRef condition : new ArrayList<>(this.conditions)) {
                if (condition.getScene() == scene) {
                    this.conditions.remove(index);
                } else {
                    index++;
                }
            }
        }
    }

    public void setConditions(List<SceneRef> conditions) {
        synchronized (this.conditions) {
            this.conditions.clear();
            // A null or empty argument leaves the list empty; otherwise the given elements are
            // copied in, and the argument list itself is not kept.
            if (conditions != null && conditions.size() > 0) {
                this.conditions.addAll(conditions);
            }
        }
    }

    public int getFadeTime() {
        return this.fadeTime;
    }

    public SceneRef getDefaultCondition() {
        return this.defaultCondition;
    }

    public List<SceneRef> getConditionList() {
        List<SceneRef> list;
        synchronized (this.conditions) {
            list = new ArrayList(this.conditions);
        }
        return list;
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof SceneCondition)) {
            return false;
        }
        SceneCondition condition = (SceneCondition) object;
        // The default reference takes no part in equality; the reference lists are compared
        // through listsEqual with its flag set to true.
        return UiUtils.isEqual(this.time, condition.time) && this.fadeTime == condition.fadeTime && UiUtils.listsEqual(this.conditions, condition.conditions, true);
    }

    public ScheduleTime getTime() {
        return this.time;
    }

    @Override
    public String toString() {
        return "SceneCondition: ";
    }
}
