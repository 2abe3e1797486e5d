/*
 * Represents a scheduled event that switches a set of target scenes. It holds optional start and
 * end times, a duration, a fade time, enable and presence-override flags, and an event type. It is
 * exchanged in three forms: JSON through readJson and toJson, a compact binary record through
 * toEntry, and an older trigger-list record through toLegacyEntry. The target list is guarded by
 * its own monitor and read through getTargetList snapshots. Changes made through updateFrom or
 * removeScene raise the revision and notify the owning network, and events that share a nonzero
 * site id across a site's networks are collected by getConflicts.
 */
package veldenia.ambi.model;

import android.graphics.Bitmap;

import veldenia.regent.R;
import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SceneEvent implements ActionTarget {

    private boolean enabled;
    private boolean overridePresence;
    private int id;
    private int siteId;
    private int revision;
    private ScheduleTime startTime;
    private ScheduleTime endTime;
    private Network2 site;
    private int duration;
    private int fadeTime;
    private final List<SceneRef> targets;
    private EventType2 type = EventType2.EventTypeControl;

    /**
     * Bit values that are ORed into the 16-bit mask of toEntry; each is a distinct power of two,
     * so they never overlap.
     */
    private enum EventFlag {
        EventFlagsEnabled(1),
        EventFlagsHasStartTime(2),
        EventFlagsHasEndTime(4),
        EventFlagsHasDuration(8),
        EventFlagsDateBased(16),
        EventFlagsPresenceOverride(32);

        private final int value;

        EventFlag(int value) {
            this.value = value;
        }

        final int getValue() {
            return value;
        }
    }

    /**
     * A new event starts enabled, with fade time 1 and revision 1, and with no times or targets.
     */
    public SceneEvent(Network2 location) {
        site = location;
        enabled = true;
        targets = new ArrayList<>();
        fadeTime = 1;
        revision = 1;
        overridePresence = false;
    }

    /**
     * True only when both refs have scenes and those scenes share the same nonzero site scene id;
     * an id of 0 never conflicts.
     */
    private boolean sameSiteConflict(SceneRef opt1, SceneRef opt2) {
        if (opt1 == null || opt2 == null)
            return false;
        Scene2 scene1 = opt1.getScene();
        Scene2 scene2 = opt2.getScene();
        if (scene1 == null || scene2 == null)
            return false;
        int siteId = scene1.siteSceneId;
        if (siteId == 0)
            return false;
        return siteId == scene2.siteSceneId;
    }

    /**
     * Compares configuration only, not id, siteId, revision or network, so updateFrom ignores
     * changes limited to those fields.
     */
    private boolean contentEquals(Object obj) {
        if (!(obj instanceof SceneEvent))
            return false;
        SceneEvent other = (SceneEvent)obj;
        return type == other.type && enabled == other.enabled && overridePresence == other.overridePresence && duration == other.duration && fadeTime == other.fadeTime && UiUtils.equal(startTime, other.startTime) && UiUtils.equal(endTime, other.endTime) && UiUtils.listsEqual(targets, other.targets, false);
    }

    /**
     * Returns an empty list when the event is disabled or has neither time set.
     */
    private TriggerList toLegacyTargets() {
        TriggerList list = new TriggerList();
        if (!enabled)
            return list;
        Trigger start;
        List<Scene2> scenes = getScenes();
        DeviceAction on;
        DeviceAction off;
        // A fade time of exactly 1 selects plain on and off actions; any other value uses the
        // timed variants, with the fade time as their interval.
        if (fadeTime == 1) {
            on = DeviceAction.createWithScenes(ActionType.ActionScenesOn, scenes);
            off = DeviceAction.createWithScenes(ActionType.ActionScenesOff, scenes);
        } else {
            on = DeviceAction.createWithScenes(ActionType.ActionScenesOnWithDuration, scenes);
            on.setInterval(fadeTime);
            off = DeviceAction.createWithScenes(ActionType.ActionScenesOffWithDuration, scenes);
            off.setInterval(fadeTime);
        }
        // Both times give two triggers: on at the start and off at the end.
        if (startTime != null && endTime != null) {
            start = Trigger.create(Condition.createTimeCondition(startTime), on);
            list.add(start);
            start = Trigger.create(Condition.createTimeCondition(endTime), off);
        } else if (startTime != null) {
            // With a start time and a positive duration, the off trigger uses a time-offset
            // condition with the negated duration; for example, duration 30 passes -30.
            if (duration > 0) {
                start = Trigger.create(Condition.createTimeCondition(startTime), on);
                list.add(start);
                start = Trigger.create(Condition.createTimeOffsetCondition(startTime, -duration), off);
            } else {
                start = Trigger.create(Condition.createTimeCondition(startTime), on);
            }
        } else if (endTime != null) {
            start = Trigger.create(Condition.createTimeCondition(endTime), off);
        } else {
            return list;
        }
        // The last trigger built in each branch is added here, so branches that build two triggers
        // add the first one inside the branch.
        list.add(start);
        return list;
    }

    private void bumpRevision() {
        ++revision;
        // From 2000 upward, every call also bumps the network's generation, because the counter is
        // not reset here.
        if (revision >= 2000) {
            site.bumpGeneration();
        }
        site.notifyChanged();
    }

    @Override
    public String getLabel() {
        return null;
    }

    public void setDuration(int duration) {
        // Negative durations are stored as 0.
        this.duration = Math.max(duration, 0);
    }

    public void init(int id, int siteId, Network2 parent) {
        this.id = id;
        this.siteId = siteId;
        // Re-initialising always restarts the revision at 1.
        revision = 1;
        this.site = parent;
    }

    public void setEndTime(ScheduleTime endTime) {
        this.endTime = endTime;
    }

    /**
     * Copies everything except revision and site. Times are duplicated through their copy method
     * rather than assigned.
     */
    public void copyFrom(SceneEvent other) {
        id = other.id;
        siteId = other.siteId;
        enabled = other.enabled;
        fadeTime = other.fadeTime;
        overridePresence = other.overridePresence;
        type = other.type;
        if (other.startTime != null) {
            startTime = other.startTime.copy();
        } else {
            startTime = null;
        }
        if (other.endTime != null) {
            endTime = other.endTime.copy();
        } else {
            endTime = null;
        }
        duration = other.duration;
        List<SceneRef> otherTargets = other.getTargetList();
        synchronized (targets) {
            targets.clear();
            // site scenes are looked up again in this event's network
            if (site != null && otherTargets.size() > 0 && otherTargets.get(0).getScene() != null && otherTargets.get(0).getScene().getSiteSceneId() > 0) {
                for (SceneRef cur : otherTargets) {
                    Scene2 localScene = null;
                    if (cur.getScene() != null)
                        localScene = site.findSceneByGroup(cur.getScene().getSiteSceneId());
                    if (localScene != null) {
                        SceneRef localRef = new SceneRef(site.getActivity(), localScene);
                        localRef.setLevel(cur.getLevel());
                        targets.add(localRef);
                    } else {
                        CasaLog.error(this + " fillFrom other=" + other, null);
                    }
                }
            } else {
                targets.addAll(SceneRef.copyScenes(otherTargets));
            }
        }
    }

    /**
     * Removes only the first ref that points at the scene by identity, and bumps the revision only
     * if one was removed.
     */
    public void removeScene(Scene2 scene) {
        boolean changed = false;
        synchronized (targets) {
            int pos = -1;
            int idx = 0;
            for (SceneRef cur : targets) {
                if (cur.getScene() == scene) {
                    pos = idx;
                    break;
                }
                ++idx;
            }
            if (pos != -1) {
                targets.remove(pos);
                changed = true;
            }
        }
        if (changed)
            bumpRevision();
    }

    public void setTargets(List<SceneRef> targets) {
        synchronized (this.targets) {
            // A null list leaves the targets empty.
            this.targets.clear();
            if (targets != null)
                this.targets.addAll(targets);
        }
    }

    public void readJson(JSONObject json) {
        // A null or empty object leaves every field unchanged.
        if (json == null || json.length() == 0)
            return;
        enabled = json.optBoolean("enabled", true);
        overridePresence = json.optBoolean("overridePresence", false);
        id = json.optInt("id");
        siteId = json.optInt("siteid");
        revision = json.optInt("revision");
        // Revision 0, including a missing key, becomes 1, which matches the constructor default.
        if (revision == 0)
            revision = 1;
        // Needs a non-null network, because its activity is used to parse times and targets.
        startTime = ScheduleTime.fromJson(site.getActivity(), json.optJSONObject("startTime"));
        endTime = ScheduleTime.fromJson(site.getActivity(), json.optJSONObject("endTime"));
        type = EventType2.fromIndex(json.optInt("type", 0));
        duration = json.optInt("duration");
        // A missing fadeTime reads as 0 here, unlike the constructor default of 1.
        fadeTime = json.optInt("fadeTime");
        synchronized (targets) {
            targets.clear();
        }
        JSONArray jsonTargets = json.optJSONArray("targets");
        // The "targets" array takes precedence. When it is absent, the older "scenes" id array is
        // used and ids that are not found are skipped. An empty "targets" array leaves the event
        // with no targets and does not fall back.
        if (jsonTargets != null) {
            if (jsonTargets.length() > 0) {
                // This snapshot is empty because the targets were just cleared. loadScenes fills
                // it, setTargets installs it, and each ref is then resolved against the network.
                List<SceneRef> list = getTargetList();
                SceneRef.loadScenes(site.getActivity(), list, jsonTargets, null, null);
                setTargets(list);
                List<SceneRef> resolvedList = getTargetList();
                for (SceneRef ref : resolvedList) {
                    ref.resolveScene(site);
                }
            }
        } else {
            JSONArray jsonScenes = json.optJSONArray("scenes");
            if (jsonScenes != null && jsonScenes.length() > 0) {
                for (int i = 0; i < jsonScenes.length(); ++i) {
                    Scene2 scene = site.findSceneById(jsonScenes.optInt(i));
                    if (scene != null) {
                        synchronized (targets) {
                            targets.add(new SceneRef(site.getActivity(), scene));
                        }
                    }
                }
            }
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean addTarget(SceneRef ref) {
        synchronized (targets) {
            for (SceneRef link : targets) {
                // Rejects a ref whose scene is already targeted, compared by identity (two null
                // scenes also match), or one that shares a site scene id with an existing target;
                // returns whether it was added.
                if (link.getScene() == ref.getScene() || sameSiteConflict(ref, link))
                    return false;
            }
            targets.add(ref);
            return true;
        }
    }

    public void setFadeTime(int fadeTime) {
        this.fadeTime = fadeTime;
    }

    public void setStartTime(ScheduleTime startTime) {
        this.startTime = startTime;
    }

    public void updateFrom(SceneEvent other) {
        // Does nothing for null or identical content; otherwise copies the other event and raises
        // the revision.
        if (other == null || contentEquals(other))
            return;
        CasaLog.info(this + " updateFrom " + other);
        copyFrom(other);
        bumpRevision();
    }

    public void removeTarget(SceneRef ref) {
        synchronized (targets) {
            targets.remove(ref);
        }
    }

    public void setOverridePresence(boolean overridePresence) {
        this.overridePresence = overridePresence;
    }

    public byte[] toEntry() {
        // Record layout: byte 4, a byte holding 0, 16-bit mask, 32-bit start bits or 0, 32-bit end
        // bits or duration or 0, fadeTime twice as 16-bit values, a count byte, one scene id byte
        // per target (0 when a target has no scene), then one level byte per target.
        ByteWriter cmd = new ByteWriter(20);
        try {
            cmd.writeByte(4);
            int mask = 0;
            cmd.writeByte(mask);
            if (enabled)
                mask |= EventFlag.EventFlagsEnabled.getValue();
            if (overridePresence)
                mask |= EventFlag.EventFlagsPresenceOverride.getValue();
            if (startTime != null)
                mask |= EventFlag.EventFlagsHasStartTime.getValue();
            // The end-time and duration flags are exclusive: duration is flagged only when there
            // is no end time, which matches the value written for the end field.
            if (endTime != null)
                mask |= EventFlag.EventFlagsHasEndTime.getValue();
            else if (duration > 0)
                mask |= EventFlag.EventFlagsHasDuration.getValue();
            // The date-based flag needs both times to be set and to be of date type.
            if (startTime != null && endTime != null && startTime.getDateType() == DateType.DateTypeDate && endTime.getDateType() == DateType.DateTypeDate)
                mask |= EventFlag.EventFlagsDateBased.getValue();
            cmd.writeShortValue(mask);
            cmd.writeIntValue(startTime != null ? startTime.toBits() : 0);
            cmd.writeIntValue(endTime != null ? endTime.toBits() : duration > 0 ? duration : 0);
            cmd.writeShortValue(fadeTime);
            cmd.writeShortValue(fadeTime);
            List<SceneRef> scenes = getTargetList();
            cmd.writeByte(scenes.size());
            for (SceneRef cur : scenes) {
                Scene2 sceneObj = cur.getScene();
                if (sceneObj != null)
                    cmd.writeByte(sceneObj.getSceneId());
                else
                    cmd.writeByte(0);
            }
            for (SceneRef cur : scenes) {
                // Levels are scaled to a byte; for example, 0.5 gives 127.5, and the int cast
                // truncates that to 127.
                cmd.writeByte((int)(255f * cur.getLevel()));
            }
        } catch (IOException e) {
            CasaLog.error(this + " buildEntry: " + e, e);
        }
        return cmd.toByteArray();
    }

    public int getSiteId(boolean onlyForConfiguredEvents) {
        // With false, 0 is returned when the network or its site object is missing; with true, the
        // stored site id is returned regardless.
        if (onlyForConfiguredEvents == false) {
            if (site == null || site.getSiteObject() == null)
                return 0;
        }
        return siteId;
    }

    @Override
    public Bitmap getImage() {
        return null;
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    @Override
    public int getType() {
        return 0;
    }

    public byte[] toLegacyEntry() {
        ByteWriter cmd = new ByteWriter(64);
        try {
            // Legacy record: version byte 2 followed by the trigger list from toLegacyTargets.
            cmd.writeByte(2);
            TriggerList targetsList = toLegacyTargets();
            targetsList.writeTo(cmd);
        } catch (IOException e) {
            CasaLog.error(this + " buildLegaceEntry " + e, e);
        }
        return cmd.toByteArray();
    }

    public SceneEvent copy() {
        // The copy is bound to the same network and keeps revision 1, because copyFrom does not
        // copy the revision.
        SceneEvent copy = new SceneEvent(site);
        copy.copyFrom(this);
        return copy;
    }

    public int getDuration() {
        return duration;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public ScheduleTime getEndTime() {
        return endTime;
    }

    public int getId() {
        return id;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            json.put("siteid", siteId);
            json.put("enabled", enabled);
            json.put("overridePresence", overridePresence);
            json.put("revision", revision);
            json.put("type", type.ordinal());
            if (startTime != null)
                json.put("startTime", startTime.toJson());
            if (endTime != null)
                json.put("endTime", endTime.toJson());
            json.put("duration", duration);
            json.put("fadeTime", fadeTime);
            // Both the old "scenes" id array (0 for a target without a scene) and the full
            // "targets" array are written; readJson prefers "targets".
            JSONArray scenes = new JSONArray();
            JSONArray targetList = new JSONArray();
            List<SceneRef> list = getTargetList();
            for (SceneRef ref : list) {
                Scene2 scene = ref.getScene();
                scenes.put(scene != null ? scene.getSceneId() : 0);
                targetList.put(ref.toJson());
            }
            json.put("scenes", scenes);
            json.put("targets", targetList);
        } catch (JSONException e) {
            CasaLog.error(this + " export: " + e, e);
        }
        return json;
    }

    public int getFadeTime() {
        return fadeTime;
    }

    public Network2 getSite() {
        return site;
    }

    public boolean isOverridePresence() {
        return overridePresence;
    }

    @Override
    public String name() {
        return null;
    }

    public List<Scene2> getScenes() {
        List<Scene2> scenes = new ArrayList<>();
        List<SceneRef> refs = getTargetList();
        for (SceneRef ref : refs) {
            Scene2 scene = ref.getScene();
            // Targets without a scene are skipped, so the result can be shorter than the target
            // list.
            if (scene == null)
                continue;
            scenes.add(scene);
        }
        return scenes;
    }

    public int getRevision() {
        return revision;
    }

    public List<SceneRef> getTargetList() {
        synchronized (targets) {
            return new ArrayList<>(targets);
        }
    }

    public String describe() {
        List<SceneRef> list = getTargetList();
        if (list.size() > 0)
            return SceneRef.describeScenes(list);
        else
            return UiUtils.getString(site.getActivity(), R.string.event_noScenesSelected);
    }

    public List<SceneEvent> getConflicts() {
        ArrayList<SceneEvent> conflicts = new ArrayList<>();
        int localSiteId = getSiteId(false);
        // A positive id here implies the network and its site object exist. Every network of the
        // site is then searched for an event with the same site id.
        if (localSiteId > 0) {
            Site site = this.site.getSiteObject();
            List<Network2> networks = site.getNetworks();
            for (Network2 cur : networks) {
                SceneEvent conflict = cur.findEventBySiteId(localSiteId);
                if (conflict != null)
                    conflicts.add(conflict);
            }
        }
        return conflicts;
    }

    public ScheduleTime getStartTime() {
        return startTime;
    }
}
