/*
 * Holds one node of a condition tree and serializes it to a ByteWriter as a type byte followed by
 * a payload that depends on the type. And, Or and Not nodes recurse into their children, time
 * nodes write the ScheduleTime bits, and the offset variants add a short offset after the time.
 * Instances come only from the static factories, which set the type and, for time leaves, the time
 * and offset.
 */
package veldenia.ambi.model;

import veldenia.ambi.util.ByteWriter;

import java.io.IOException;
import java.util.ArrayList;

public class Condition {
	@Override
	public String toString() {
		return "Condition: "
			+ "type=" + type
			+ " children=" + children
			+ " unitID=" + unitId
			+ " button=" + button
			+ " offset=" + offset
			+ " time=" + time
		;
	}
	private final ConditionType type;
	private ArrayList<Condition> children;
	private int unitId;
	private int button;
	private int offset;
	private ScheduleTime time;
	
	private Condition(ConditionType type) {
		this.type = type;
		children = null;
	}
	
	public static Condition create(ConditionType type) {
		return new Condition(type);
	}
	
	public static Condition createTimeCondition(ScheduleTime time) {
		Condition condition = new Condition(ConditionType.ConditionTimeEQ);
		condition.setTime(time);
		return condition;
	}

	public static Condition createTimeOffsetCondition(ScheduleTime time, int offset) {
		Condition condition = new Condition(ConditionType.ConditionTimeWithOffsetEQ);
		condition.setTime(time);
		condition.setOffset(offset);
		return condition;
	}

	private void setTime(ScheduleTime time) {
		this.time = time;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void writeTo(ByteWriter out) throws IOException {
		// The type tag on the wire is the enum ordinal, so reordering ConditionType changes the
		// encoding.
		out.writeByte(type.ordinal());
		switch (type) {
		case ConditionAnd:
		case ConditionOr: {
			// Operands are written only when exactly two children exist; otherwise the type byte
			// is all that is written for this node.
			if (children == null || children.size() != 2) {
				return;
			}
			children.get(0).writeTo(out);
			children.get(1).writeTo(out);
			} break;
		case ConditionNot: {
			if (children == null || children.size() != 1) {
				return;
			}
			children.get(0).writeTo(out);
			}
			break;

		case ConditionTimeEQ:
		case ConditionTimeLT:
		case ConditionTimeLE:
		case ConditionTimeGE:
		case ConditionTimeGT:
			// A missing time is written as 0, so the int field is still present and the layout
			// stays the same.
			out.writeInt(time != null? time.toBits(): 0);
			break;

		case ConditionTimeWithOffsetEQ:
		case ConditionTimeWithOffsetLT:
		case ConditionTimeWithOffsetLE:
		case ConditionTimeWithOffsetGE:
		case ConditionTimeWithOffsetGT:
			out.writeInt(time != null? time.toBits(): 0);
			// The offset follows the time bits as a short.
			out.writeShort(offset);
			break;

		// Activation-style conditions carry nothing beyond the type byte.
		case ConditionActivate:
		case ConditionFlick:
		case ConditionDeactivate:
			break;
		}
	}
}
