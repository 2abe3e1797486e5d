/*
 * A ControlAction tied to a Unit. It is created from JSON or from an action type, and it registers
 * itself as its owner's push button when re-targeted.
 */
package veldenia.ambi.model;

import org.json.JSONObject;

public class ControlNode extends ControlAction {

    private ControlNode(Unit fixture) {
        super(fixture);
    }

    public ControlNode(Unit fixture, ControlActionType cat) {
        super(fixture, cat);
    }

    public static ControlNode fromJson(JSONObject casaObject, Unit fixture) {
        // Null or empty JSON, or a missing fixture, yields null instead of a half-built control.
        if (casaObject == null || casaObject.length() <= 0 || fixture == null) {
            return null;
        }
        ControlNode control = new ControlNode(fixture);
        control.readJson(casaObject);
        return control;
    }

    @Override
    public ControlNode emptyControl() {
        // The copy keeps the same owner and takes its other state from copyFrom.
        ControlNode result = new ControlNode(owner);
        result.copyFrom(this);
        return result;
    }

    @Override
    public void updateTargetId(Unit oldFixture) {
        super.updateTargetId(oldFixture);
        // The passed unit becomes the new owner, and this node is stored at its own index on that
        // unit. A null unit clears the owner without registering anything.
        owner = oldFixture;
        if (owner != null)
            owner.setPushButton(this, index);
    }
}
