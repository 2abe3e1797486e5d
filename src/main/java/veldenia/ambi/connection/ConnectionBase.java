/*
 * Shared base for connection callbacks that apply light commands directly to the model's units.
 * Each per-cell command finds its targets through getTargetUnits, where a null cell means every
 * unit of the current network, and writes the new level or state into each unit. The class also
 * owns the pending-update queue. GatewayManager.queueUpdate fills it under the list's lock,
 * FlushTask later calls drainPendingUpdates, and the batch reaches onPendingUpdates. Hooks with
 * empty bodies here are left for subclasses to fill.
 */
package veldenia.ambi.connection;

import veldenia.ambi.model.Cell;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.RegularScene;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.SceneMember;
import veldenia.ambi.model.State;
import veldenia.ambi.model.Unit;

import java.util.ArrayList;
import java.util.List;

/**
 * Basisklasse für Verbindungs-Callbacks.
 * Verwaltet Netzwerk-Zugriff und Queuing von Updates (PendingUpdate).
 * Implementiert ConnectionCallbacks-Schnittstelle für Hardware-Steuerung.
 */
public abstract class ConnectionBase implements ConnectionCallbacks {

    /**
     * Public and replaceable through setNetwork. getAllUnits reads it on each call, so a swap
     * takes effect on the next command. A null network gives an empty target list instead of an
     * exception.
     */
    public Network2 network;

    /**
     * Guarded by its own monitor. queueUpdate and drainPendingUpdates both lock this list, so no
     * entry can slip in between the copy and the clear.
     */
    protected final List<PendingUpdate> pendingUpdates;

    protected ConnectionBase(Network2 network) {
        this.network = network;
        this.pendingUpdates = new ArrayList<>();
    }

    /**
     * Copies and clears under one lock, so the caller gets a stable batch and anything queued
     * meanwhile waits for the next flush. Returns an empty list when nothing is pending.
     */
    protected List<PendingUpdate> drainPendingUpdates() {

        synchronized (this.pendingUpdates) {
            var list = new ArrayList<>(pendingUpdates);
            pendingUpdates.clear();
            return list;
        }
    }


    @Override
    public void applyLevels(float level, float color, float aux, Unit unit) {
        // Only level reaches the unit here; this base implementation does not use color or aux.
        unit.applyLevel(level);
    }

    /**
     * A null cell selects every unit of the network through getAllUnits, which GatewayManager
     * overrides with the same logic.
     */
    private List<Unit> getTargetUnits(Cell cell) {
        if (cell != null) {
            return cell.getUnits();
        } else {
            return this.getAllUnits();
        }
    }

    @Override
    public void setColorXY(float x, float y, Cell cell) {
        List<Unit> targetUnits = this.getTargetUnits(cell);

        for (Unit unit : targetUnits) {
            // The fixture derives the new state from the unit's current state, so each unit's own
            // fixture decides how the x/y pair maps. The result replaces the unit's state.
            unit.setState(unit.getFixture().applyXyColor(x, y, unit, unit.getState()));
        }
    }

    @Override
    public void setLevelScene(float level, Scene2 scene) {
        // Scenes of any other Scene2 type are ignored and nothing changes.
        if (scene instanceof RegularScene) {

            RegularScene regularScene = (RegularScene) scene;

            for (SceneMember member : regularScene.getMembers()) {
                Unit unit = member.getFixture();
                // Example: level 0 scales each member's stored state to zero brightness and passes
                // null as the scene to applyState. Any other level scales the same state and
                // passes the scene along.
                if (level == 0) {
                    unit.applyState(unit.getFixture().scaleBrightness(member.getState(), level), null);
                } else {
                    unit.applyState(unit.getFixture().scaleBrightness(member.getState(), level), scene);
                }

            }
        }
    }

    @Override
    public void setWhite(float level, Cell cell) {
        for (Unit unit : getTargetUnits(cell)) {
            unit.setBrightness(level);
        }
    }

    @Override
    public void setTemperature(final int rawLevel, Cell cell) {
        for (Unit unit : getTargetUnits(cell)) {
            unit.setTemperature(rawLevel);
        }
    }

    /**
     * The hooks clearOverheat, activatePulse, onStart, onPendingUpdates, resumeAutomation and
     * onIdle do nothing here; GatewayManager overrides them to route the calls.
     */
    @Override
    public void clearOverheat(Unit unit) {
    }

    public void activatePulse(Unit unit, int r, boolean isPlus) {
    }

    @Override
    public void restoreLastLevel(Cell cell) {
        List<Unit> targetUnits = this.getTargetUnits(cell);

        for (Unit unit : targetUnits) {
            // Each target unit falls back to its stored startup level.
            unit.restoreStartupLevel();
        }

    }

    public void onStart() {
    }

    @Override
    public void onPendingUpdates(final List<PendingUpdate> list) {
    }

    public void resumeAutomation(Cell cell) {
    }

    @Override
    public void setVertical(float level, Cell cell) {
        for (Unit unit : getTargetUnits(cell)) {
            unit.setAuxLevel(level);
        }
    }

    @Override
    public void setColor(int color, Cell cell) {
        List<Unit> targetUnits = this.getTargetUnits(cell);
        for (Unit unit : targetUnits) {
            // Same pattern as setColorXY: the fixture turns the packed int color into a new state
            // based on the current one.
            unit.setState(unit.getFixture().applyRgb(color, unit, unit.getState()));
        }
    }

    @Override
    public void setLevel(float level, Cell cell) {
        for (Unit unit : getTargetUnits(cell)) {
            unit.setLevel(level);
        }
    }

    public Network2 getNetwork() {
        return network;
    }

    public void setNetwork(final Network2 network) {
        this.network = network;
    }

    @Override
    public void setWhiteColorBalance(float level, Cell cell) {
        for (Unit unit : getTargetUnits(cell)) {
            unit.setTertiaryLevel(level);
        }
    }

    @Override
    public List<Unit> getUnits() {
        // Returns a fresh empty list on every call; GatewayManager replaces this with the merged
        // units of its listeners.
        return new ArrayList<>();
    }

    @Override
    public void onIdle() {
    }

    /**
     * Same null handling as the rest: without a network the result is an empty list.
     */
    public List<Unit> getAllUnits() {
        return this.network != null ? this.network.copyUnits() : new ArrayList<>();
    }

    /**
     * Repräsentiert einen ausstehenden Update-Eintrag.
     */
    public class PendingUpdate {

        /**
         * At most one entry per unit, compared by identity; queueUpdate overwrites state and
         * scene of an existing entry.
         */
        public Unit unit;
        public State state;
        public Scene2 scene;
        public boolean done;

        /**
         * Returns the id of scene, or 0 when none is set.
         */
        public int getExtra() {
            return scene != null ? scene.getSceneId() : 0;
        }
    }

}
