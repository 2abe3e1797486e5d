/*
 * Models an animation as an ordered list of step references, each with a duration and an optional
 * scene, plus two flags: repeat, read by isAnimated and set by setFlag, and stayOn, read by
 * isDimmable and set by setVisible. The step list is guarded by its own monitor. Readers take a
 * snapshot through getColorStates and work on that copy, while onMemberAdded, onMemberRemoved and
 * setMembers change the live list under the lock. The steps and both flags are saved to and loaded
 * from JSON. When a referenced scene goes away, its steps are dropped, adjacent scene-less steps
 * are merged and the revision is bumped.
 */
package veldenia.ambi.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

public class AnimationScene extends Scene2 {

    private boolean repeat;
    private boolean stayOn;
    private final List<SceneRef> steps;

    public AnimationScene(Network2 network, Domain domain) {
        super(network, domain);
        type = SceneType.SceneTypeAnimation;
        steps = UiUtils.newList();
    }

    // merges consecutive steps without a scene into one step while the summed duration stays below 65535
    private void mergeAdjacentSteps() {
        // Iterates a snapshot, so removing merged steps from the live list through onMemberRemoved
        // does not disturb this loop.
        List<SceneRef> list = getColorStates();
        if (list.size() <= 1)
            return;
        SceneRef previous = null;
        for (SceneRef step : list) {
            // A step that has a scene, or the first step, starts a new chain; only two
            // neighbouring scene-less steps can merge.
            boolean merge = previous != null && step.getScene() == null && previous.getScene() == null;
            if (merge) {
                final int duration = previous.getDuration() + step.getDuration();
                // Example: 40000 plus 20000 gives 60000, so they merge. A further 10000 would give
                // 70000 and fail this check, so that step becomes the head of a new chain instead.
                if (duration < 65535) {
                    // previous keeps its place, so later scene-less steps keep adding to the same
                    // step until the limit is hit.
                    previous.setDuration(duration);
                    onMemberRemoved(step);
                } else {
                    previous = step;
                }
            } else {
                previous = step;
            }
        }
    }

    @Override
    public boolean isAnimated() {
        return repeat;
    }

    @Override
    public boolean isDimmable() {
        return stayOn;
    }

    @Override
    public List<SceneRef> getColorStates() {
        // The copy is made under the lock so callers can iterate without holding it.
        synchronized (steps) {
            return new ArrayList<>(steps);
        }
    }

    @Override
    public void onMemberAdded(SceneRef sceneRef) {
        if (sceneRef == null)
            return;
        synchronized (steps) {
            steps.add(sceneRef);
        }
    }

    @Override
    public int getOrder() {
        int order = 0;
        // Total of all step durations; an empty animation gives 0.
        for (SceneRef cur : getColorStates())
            order += cur.getDuration();
        return order;
    }

    @Override
    public JSONObject toJson(boolean checkSite) {
        JSONObject json = super.toJson(checkSite);
        try {
            json.put("repeat", repeat);
            json.put("stayOn", stayOn);
            json.put("steps", SceneRef.scenesToJson(getColorStates()));
        } catch (JSONException e) {
            CasaLog.error("failed to export animation scene " + this, e);
        }
        return json;
    }

    @Override
    public void onMemberRemoved(SceneRef sceneRef) {
        if (sceneRef == null)
            return;
        synchronized (steps) {
            steps.remove(sceneRef);
        }
    }

    @Override
    public void setMembers(List<SceneRef> list) {
        synchronized (steps) {
            steps.clear();
            if (list != null)
                steps.addAll(list);
        }
    }

    @Override
    public void loadFromJson(JSONObject json) {
        super.loadFromJson(json);
        // Steps are parsed into a fresh list and then swapped in with one locked setMembers call.
        ArrayList<SceneRef> oldSteps = new ArrayList<>();
        SceneRef.loadScenes(domain.getCasa(), oldSteps, json.optJSONArray("steps"), SceneType.SceneTypeAnimation, null);
        setMembers(oldSteps);
        // Missing keys read as false.
        repeat = json.optBoolean("repeat");
        stayOn = json.optBoolean("stayOn");
    }

    @Override
    public boolean dependsOn(Scene2 scene) {
        List<SceneRef> scenes = getColorStates();
        for (SceneRef cur : scenes) {
            // Compares by identity, not equals.
            if (cur.getScene() == scene)
                return true;
        }
        return false;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public SceneType getType2() {
        return SceneType.SceneTypeAnimation;
    }

    @Override
    public void copyFrom(Scene2 other) {
        super.copyFrom(other);
        // Throws ClassCastException if other is not an AnimationScene.
        AnimationScene anim = (AnimationScene)other;
        repeat = anim.repeat;
        stayOn = anim.stayOn;
        setMembers(SceneRef.copyScenes(anim.getColorStates()));
    }

    @Override
    public void onSceneRemoved(Scene2 scene) {
        if (scene == null)
            return;
        // This local snapshot shadows the field, so steps can be removed while the loop runs.
        List<SceneRef> steps = getColorStates();
        boolean changed = false;
        // Every step that points at the scene is removed, not only the first.
        for (SceneRef cur : steps) {
            if (cur.getScene() == scene) {
                onMemberRemoved(cur);
                changed = true;
            }
        }
        // Merging and the revision bump happen only when something was removed, and the bump
        // happens once per call.
        if (changed) {
            mergeAdjacentSteps();
            bumpRevision();
        }
    }

    @Override
    public void setFlag(boolean flag) {
        repeat = flag;
    }

    @Override
    public void copyAndRefresh(Scene2 other) {
        super.copyAndRefresh(other);
        // After copying, pause steps are merged and then member scenes are remapped to this
        // network by onConfigured.
        mergeAdjacentSteps();
        onConfigured();
    }

    @Override
    public void setVisible(boolean flag) {
        stayOn = flag;
    }

    @Override
    public List<Unit> getUnits() {
        List<Unit> list = new ArrayList<>();
        List<SceneRef> steps = getColorStates();
        for (SceneRef cur : steps) {
            final Scene2 member = cur.getScene();
            if (member == null)
                continue;
            List<Unit> units = member.getUnits();
            for (Unit unit : units) {
                // Duplicates are filtered with contains, which uses equals, before the result is
                // sorted by unit id.
                if (list.contains(unit))
                    continue;
                list.add(unit);
            }
        }
        Collections.sort(list, new UnitIdComparator(this));
        return list;
    }

    @Override
    public void onConfigured() {
        List<SceneRef> members = getColorStates();
        for (SceneRef member : members) {
            Scene2 scene = member.getScene();
            if (scene == null)
                continue;
            int siteSceneId = scene.getSiteSceneId();
            // Steps with no site scene id, or with no network, keep their current scene. Otherwise
            // the reference is replaced with whatever the network finds for that group id.
            if (siteSceneId <= 0 || network == null)
                continue;
            Scene2 found = network.findSceneByGroup(siteSceneId);
            member.setScene(found);
        }
    }

    @Override
    public String toString() {
        return "AnimationScene: " + super.toString() + " steps=" + steps.size() + " repeat=" + repeat + " stay=" + stayOn;
    }

    @Override
    public Scene2 getParentScene() {
        // Builds a separate scene on the same network and domain with this one's settings.
        AnimationScene scene = new AnimationScene(network, domain);
        scene.copyFrom(this);
        return scene;
    }

    @Override
    public void onDestroy() {
        List<SceneRef> scenes = getColorStates();
        for (SceneRef cur : scenes) {
            // Each step resolves its scene against this network.
            cur.resolveScene(network);
        }
    }
}
