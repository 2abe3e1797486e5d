/*
 * Pairs one Condition with an ordered list of DeviceActions that holds no duplicates, and writes
 * both as two length-prefixed byte sections. Instances come only from the create factories, which
 * set the condition and replace the action list; a null single action gives an empty list. The
 * action list is guarded by locking on itself, and writeTo iterates a copy taken under that lock.
 */
package veldenia.ambi.model;

import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Trigger {
    private final List<DeviceAction> actions = new ArrayList<>();
    private Condition condition;

    private Trigger() {
    }

    public static Trigger create(Condition condition, DeviceAction action) {
        List<DeviceAction> list = new ArrayList<>();
        if (action != null) {
            list.add(action);
        }
        return create(condition, list);
    }

    public static Trigger create(Condition condition, List<DeviceAction> actions) {
        Trigger instance = new Trigger();
        instance.setCondition(condition);
        instance.replaceActions(actions);
        return instance;
    }

    /**
     * Takes the snapshot under the lock so writeTo can iterate without holding it while other
     * threads change the list.
     */
    private List<DeviceAction> copyActions() {
        ArrayList<DeviceAction> copy;
        synchronized (this.actions) {
            copy = new ArrayList<>(this.actions);
        }
        return copy;
    }

    private void setCondition(Condition condition) {
        this.condition = condition;
    }

    private void addAction(DeviceAction action) {
        synchronized (this.actions) {
            // Null actions and actions already present by equals are skipped, so create with [a,
            // a, null] keeps only [a].
            if (action != null && !this.actions.contains(action)) {
                this.actions.add(action);
            }
        }
    }

    private void addActions(List<DeviceAction> actions) {
        if (actions != null && actions.size() > 0) {
            for (DeviceAction action : actions) {
                addAction(action);
            }
        }
    }

    private void replaceActions(List<DeviceAction> actions) {
        synchronized (this.actions) {
            this.actions.clear();
        }
        addActions(actions);
    }

    public void writeTo(ByteWriter writer) {
        try {
            // each section starts with a length byte that is filled in once the section is written
            int offset = writer.getCount();
            writer.writeByte(0);
            this.condition.writeTo(writer);
            // Example: with the placeholder at offset 10 and a condition that writes 4 bytes, the
            // count is 15, and 15 - 10 - 1 = 4 is stored at offset 10.
            writer.writeByteAt((writer.getCount() - offset) - 1, offset);
            int actionsOffset = writer.getCount();
            writer.writeByte(0);
            for (DeviceAction action : copyActions()) {
                action.writeTo(writer);
            }
            writer.writeByteAt((writer.getCount() - actionsOffset) - 1, actionsOffset);
        } catch (IOException e) {
            CasaLog.error(this + " export: " + e, e);
        }
    }

    @Override
    public String toString() {
        return "Trigger: condition=" + this.condition + ", actions=" + this.actions;
    }
}
