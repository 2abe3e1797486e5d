/*
 * Gathers non-null triggers and writes them as one count byte followed by each trigger's own
 * length-prefixed bytes, in insertion order.
 */
package veldenia.ambi.model;

import veldenia.ambi.util.ByteWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TriggerList {
    private final List<Trigger> triggers = new ArrayList<>();

    public void add(Trigger trigger) {
        if (trigger != null) {
            this.triggers.add(trigger);
        }
    }

    public void writeTo(ByteWriter writer) throws IOException {
        writer.writeByte(this.triggers.size());
        for (Trigger trigger : this.triggers) {
            trigger.writeTo(writer);
        }
    }
}
