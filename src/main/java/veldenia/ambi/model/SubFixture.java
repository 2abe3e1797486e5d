package veldenia.ambi.model;

import org.json.JSONObject;

public class SubFixture extends ControlAction {

    public SubFixture(Unit device) {
        super(device);
    }

    /**
     * Returns null unless both the JSON and the unit are given.
     */
    public static SubFixture fromJson(JSONObject data, Unit device)
    {
        SubFixture action = null;

        if (data != null && device != null) {
            action = new SubFixture(device);
            action.readJson(data);
        }

        return action;
    }

    /**
     * A new instance for the same owner, filled through copyFrom.
     */
    @Override
    public SubFixture emptyControl() {
        SubFixture action = new SubFixture(owner);
        action.copyFrom(this);

        return action;
    }

    /**
     * Change the associated unit and tells it about being a presence sensor.
     * @param u The new unit.
     */
    @Override
    public void updateTargetId(Unit u)
    {
        super.updateTargetId(u);

        // The super call runs first. A null unit clears owner without registering anything, and
        // nothing here unregisters the previous owner.
        owner = u;
        if (owner != null) {
            owner.setPresenceSensor(this);
        }
    }

}
