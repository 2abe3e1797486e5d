/*
 * Links a unit to a rectangle on a photo in a network. It is stored in JSON as the unit's device
 * id plus the rectangle and rebuilt from them by load. setArea posts a move event and marks the
 * network changed, and notifyGroup detaches the control from its photo.
 */
package veldenia.ambi.model;

import android.graphics.RectF;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A control on a photo: a unit and the area it covers.
 */
public class NetworkControl {
    private final Network2 network;
    private Unit unit;
    private RectF area;
    private Photo group;

    public NetworkControl(Network2 network) {
        this.network = network;
    }

    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        try {
            if (unit != null) {
                j.put("unit", unit.getDeviceId());
            }
            if (area != null) {
                UiUtils.writeRect(j, area);
            }
        } catch (JSONException e) {
            CasaLog.error("failed to export Control " + this, e);
        }
        return j;
    }

    public void setArea(RectF area) {
        // Rectangles that contain each other both ways are equal, so a new RectF with the same
        // edges does not update or fire an event; for example, two separate (0,0,1,1) objects are
        // skipped. A change to or from null still fires.
        if (area != this.area && (area == null || this.area == null ||
            !area.contains(this.area) || !this.area.contains(area))) {
            this.area = area;
            network.postEvent(EventType.controlWasMoved, this);
            network.notifyChanged();
        }
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public void setGroup(Photo group) {
        this.group = group;
    }

    public void load(JSONObject j) {
        if (j != null) {
            final int id = j.optInt("unit");
            // A missing "unit" key reads as 0, and the unit is whatever findUnitById returns for
            // that id.
            unit = network.findUnitById(id);
            area = UiUtils.readRect(j);
        }
    }

    public Photo getGroup() {
        return group;
    }

    public RectF getArea() {
        return area;
    }

    public void notifyGroup() {
        if (group != null) {
            // Removes this control from its photo, if it has one.
            group.removeControl(this);
        }
    }

    public Unit getUnit() {
        return unit;
    }
}
