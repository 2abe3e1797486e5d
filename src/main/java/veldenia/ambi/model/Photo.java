/*
 * A photo groups network controls placed on a room image, with an ordering position and a height,
 * and converts to and from JSON. Every mutator compares the new value with the current one and
 * calls the network's notifyChanged only on a real change. Adding or removing a control also fires
 * controlWasAdded or controlWasRemoved before that notification. Controls that are loaded or added
 * get this photo as their group.
 */
package veldenia.ambi.model;

import veldenia.ambi.util.CasaLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Photo extends FixtureComposite implements Positioned {

    private final Network2 network;
    private final List<NetworkControl> controls;
    private int position;
    private ControlImage image;
    private float height;

    public Photo(Network2 network) {
        this.network = network;
        controls = new ArrayList<>();
    }

    /**
     * Appends to the existing list instead of replacing it; a null array adds nothing.
     */
    private void loadControls(JSONArray controls) {
        if (controls != null) {
            for (int i = 0; i < controls.length(); i++) {
                NetworkControl c = new NetworkControl(network);
                c.setGroup(this);
                c.load(controls.optJSONObject(i));
                this.controls.add(c);
            }
        }
    }

    private JSONArray controlsToJson() {
        JSONArray array = new JSONArray();
        for (NetworkControl c : controls) {
            array.put(c.toJson());
        }
        return array;
    }

    public Network2 getNetwork() {
        return network;
    }

    /**
     * The move flag is ignored; only a changed position notifies the network.
     */
    @Override
    public void setPosition(int p, boolean move) {
        if (p != position) {
            position = p;
            network.notifyChanged();
        }
    }

    public void addControl(NetworkControl c) {
        // Null and controls already in the list are ignored, so no event or notification is fired
        // for them.
        if (c != null && !controls.contains(c)) {
            c.setGroup(this);
            controls.add(c);
            network.fireEvent(EventType.controlWasAdded, c);
            network.notifyChanged();
        }
    }

    public void setImage(ControlImage image) {
        // Comparison is by identity, so setting the same object again does nothing; a new image is
        // bound to this photo's network.
        if (image != this.image) {
            this.image = image;
            if (image != null) {
                this.image.setNetwork(network);
            }
            network.notifyChanged();
        }
    }

    public void removeControl(NetworkControl c) {
        if (c != null && controls.contains(c)) {
            controls.remove(c);
            network.fireEvent(EventType.controlWasRemoved, c);
            network.notifyChanged();
        }
    }

    public void load(JSONObject o) {
        if (o != null) {
            String key = o.optString("image", null);
            // In demo networks the key is parsed as an integer id for a new ControlImage, so demo
            // keys must be numeric; otherwise the network looks the key up. Unlike the setters,
            // load assigns fields directly and notifies nothing.
            this.image = network.isDemo()
                    ? (key != null ? new ControlImage(network, Integer.parseInt(key), key) : null)
                    : network.imageFor(key);
            position = o.optInt("position");
            // Height defaults to 0.3 when absent, and position defaults to 0.
            height =(float) o.optDouble("height", 0.3);
            loadControls(o.optJSONArray("controls"));
        }
    }

    public boolean isLinkable() {
        return false;
    }

    public void setHeight(float height) {
        if (height != this.height) {
            this.height = height;
            network.notifyChanged();
        }
    }

    @Override
    public List<Unit> getUnits() {
        return collectUnits();
    }

    public List<NetworkControl> getControls() {
        // Returns a copy, so callers cannot change the photo's list; changes go through addControl
        // and removeControl so that events fire.
        return new ArrayList<>(controls);
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            // The image key is written only when there is an image; load reads a missing key as
            // null.
            if (image != null) {
                o.put("image", image.getKey());
            }
            o.put("position", position);
            o.put("height", height);
            o.put("controls", controlsToJson());
        } catch (JSONException e) {
            CasaLog.error("failed to export photo " + this, e);
        }
        return o;
    }

    /**
     * The key of the photo's image, or null without an image.
     */
    public String getKey() {
        return image != null ? image.getKey() : null;
    }

    public ControlImage getImage() {
        return image;
    }

    /**
     * The image is deleted before the photo is detached from the network.
     */
    public void remove() {
        if (image != null) {
            image.delete2();
        }
        network.removePhoto(this);
    }

    /**
     * Collects one unit per control, in control order.
     */
    public List<Unit> collectUnits() {
        List<Unit> units = new ArrayList<>();
        for (NetworkControl c : controls) {
            units.add(c.getUnit());
        }
        return units;
    }

    public String toString() {
        return "Photo: network=" + network + " pos=" + position;
    }

    @Override
    public int position() {
        return position;
    }
}
