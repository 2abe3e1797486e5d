/*
 * Builds an action from a type and an optional list of scenes, a mode and an interval, and
 * serializes it to bytes. The first byte is always the type's ordinal, followed by a payload
 * chosen by the type. The scene list is guarded by its own lock, and writeTo reads a copy of it.
 */
package veldenia.ambi.model;

import veldenia.ambi.util.ByteWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeviceAction {

    private ActionType type = ActionType.ActionSetOff;
    /**
     * Written only through setScenes, which replaces the whole contents under the list's lock.
     */
    private final List<Scene2> scenes;
    /**
     * Never filled in this class and only shown by toString.
     */
    private final List<DeviceAction> children;

    private int mode;
    private int interval;

    private DeviceAction(ActionType type) {
        this.type = type;
        this.scenes = new ArrayList<>();
        this.children = new ArrayList<>();
    }

    /**
     * Returns 0 when there are no scenes, so a scene action without scenes still writes a byte.
     */
    private int firstSceneId() {
        synchronized (scenes) {
            return scenes.size() > 0 ? scenes.get(0).getSceneId() : 0;
        }
    }

    public static DeviceAction create(ActionType type) {
        return new DeviceAction(type);
    }

    public static DeviceAction createWithScene(ActionType type, Scene2 scene) {
        DeviceAction action = new DeviceAction(type);
        List<Scene2> scenes = new ArrayList<>();
        scenes.add(scene);
        action.setScenes(scenes);
        return action;
    }

    public static DeviceAction createWithScenes(ActionType type, List<Scene2> scenes) {
        DeviceAction action = new DeviceAction(type);
        action.setScenes(scenes);
        return action;
    }

    /**
     * Clears and refills the existing list rather than keeping the caller's list, so later changes
     * to the argument do not affect this action.
     */
    private void setScenes(List<Scene2> scenes) {
        synchronized (this.scenes) {
            this.scenes.clear();
            this.scenes.addAll(scenes);
        }
    }

    private int getInterval() {
        return this.interval;
    }

    public static DeviceAction createSetMode(int mode) {
        DeviceAction action = new DeviceAction(ActionType.ActionSetMode);
        action.setMode(mode);
        return action;
    }

    /**
     * Returns a snapshot, so writeTo can loop over it without holding the lock.
     */
    private List<Scene2> getScenes() {
        synchronized (this.scenes) {
            return new ArrayList<>(this.scenes);
        }
    }

    private void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Returns 0 when fewer than two scenes are set.
     */
    private int secondSceneId() {
        synchronized (scenes) {
            return scenes.size() > 1 ? scenes.get(1).getSceneId() : 0;
        }
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void writeTo(ByteWriter writer) throws IOException {
        List<Scene2> scenes;
        int sceneCount;
        int action;
        // Uses the ordinal as the wire code, so reordering the ActionType constants changes the
        // bytes that are sent.
        writer.writeByte(this.type.ordinal());
        switch (this.type) {
            case ActionSetMode:
                writer.writeByte(this.mode);
                return;
            case ActionSceneOnLocally:
            case ActionSceneOffLocally:
            case ActionToggleSceneLocally:
                // The three local variants carry only the first scene id, for example type byte
                // then 5 for scene 5.
                writer.writeByte(firstSceneId());
                return;
            case ActionSceneOnLocallyWithDuration:
            case ActionSceneOffLocallyWithDuration:
                writer.writeByte(firstSceneId());
                writer.writeInterval(getInterval());
                return;
            // Writes a count byte then each scene id. With scenes 3 and 7 this gives type, 2, 3,
            // 7, and the two WithDuration types then append the interval.
            case ActionToggleScenes:
            case ActionCycleBetweenScenes:
            case ActionScenesOn:
            case ActionScenesOnWithDuration:
            case ActionScenesOff:
            case ActionScenesOffWithDuration:
                scenes = getScenes();
                writer.writeByte(scenes.size());
                for (Scene2 scene : scenes) {
                    writer.writeByte(scene.getSceneId());
                }
                if (this.type != ActionType.ActionScenesOnWithDuration && this.type != ActionType.ActionScenesOffWithDuration) {
                    return;
                }
                writer.writeInterval(getInterval());
                return;
            // Writes the first scene id here and the second after the switch, giving type, first,
            // second.
            case ActionSwitchScene:
                writer.writeByte(firstSceneId());
                sceneCount = secondSceneId();
                action = sceneCount;
                break;
            // Every other type is sent as the type byte alone.
            default:
                return;
        }
        writer.writeByte(action);
    }

    @Override
    public String toString() {
        return "Action: type=" + type + " mode=" + mode + " interval=" + interval + " scenes=" + scenes + " children=" + children;
    }
}
