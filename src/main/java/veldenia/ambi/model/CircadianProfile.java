/*
 * Holds a named daily curve of colour temperature against hour, in a Graph of ControlPoints tied
 * to one network. A new profile starts with a built-in twelve-point curve, and that curve is
 * restored after a JSON load that yields fewer than two points. The profile can be written to JSON
 * and read back, or packed into a compact byte form. Replacing the graph bumps the revision and
 * notifies the network; the other setters change fields without notifying.
 */
package veldenia.ambi.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.appcompat.app.AppCompatActivity;

import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class CircadianProfile implements ActionTarget {
    // Default graph as (hour, colour temperature) pairs
    private static final float[] defaultGraph = new float[]{0.0f, 2700.0f, 7.0f, 2700.0f, 8.0f, 3350.0f, 8.5f, 4000.0f, 9.0f, 5200.0f, 10.5f, 6000.0f, 13.0f, 6000.0f, 14.0f, 5200.0f, 15.0f, 4200.0f, 16.0f, 3400.0f, 18.0f, 2700.0f, 24.0f, 2700.0f};
    private int id;
    private Graph graph;
    private String name;
    private Network2 network;
    private int revision;

    public CircadianProfile(Network2 network) {
        this.network = network;
        // The int field starts at 0, so a new profile has revision 1. Both copy and fromJson
        // overwrite this value.
        this.revision++;
        initGraph();
    }

    /**
     * Leaves any graph with two or more points alone. A null graph, or one with fewer than two
     * points, is replaced by the default pairs, read two floats at a time: 24 floats become 12
     * points.
     */
    private void initGraph() {
        Graph current = this.graph;
        if (current == null || current.size() < 2) {
            this.graph = new Graph();
            int i = 0;
            while (true) {
                float[] points = defaultGraph;
                if (i < points.length) {
                    this.graph.addPoint(new ControlPoint(points[i], points[i + 1]));
                    i += 2;
                } else {
                    return;
                }
            }
        }
    }

    /**
     * Once the revision reaches 2000, every later bump also calls bumpGeneration, because the
     * counter is not reset here. notifyChanged runs on every bump.
     */
    private void bumpRevision() {
        this.revision++;
        if (this.revision >= 2000) {
            this.network.bumpGeneration();
        }
        this.network.notifyChanged();
    }

    public String getLabel() {
        return this.network.name();
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNetwork(Network2 network) {
        this.network = network;
    }

    public void setGraph(Graph graph) {
        this.graph = graph;
        bumpRevision();
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A null object is ignored. Missing "id" or "revision" keys read as 0, and initGraph repairs a
     * missing or too-short graph after it is parsed.
     */
    public void fromJson(JSONObject jSONObject) {
        if (jSONObject != null) {
            this.id = jSONObject.optInt("id");
            this.revision = jSONObject.optInt("revision");
            this.name = jSONObject.optString("name", (String) null);
            this.graph = Graph.fromJson(jSONObject.optJSONObject("graph"));
            initGraph();
        }
    }

    public void setRevision(int revision) {
        this.revision = revision;
    }

    /**
     * Writes format byte 1, the graph type ordinal and the point count, then two rounded bytes per
     * point: hour times 10 and temperature divided by 50. For example, (8.5, 4000) becomes 85 and
     * 80, and (24, 2700) becomes 240 and 54. Write errors are swallowed, so the bytes written
     * before the failure are still returned.
     */
    public byte[] toBytes() {
        ByteWriter byteWriter = new ByteWriter(64);
        try {
            byteWriter.writeByte(1);
            byteWriter.writeByte(this.graph.getType().ordinal());
            byteWriter.writeByte(this.graph.size());
            for (ControlPoint next : this.graph.getPoints()) {
                float xValue = next.getXValue();
                float yValue = next.getYValue();
                byteWriter.writeByte(Math.round(xValue * 10.0f));
                byteWriter.writeByte(Math.round(yValue / 50.0f));
            }
        } catch (IOException e) {
        }
        return byteWriter.toByteArray();
    }

    public Bitmap getImage() {
        return BitmapFactory.decodeResource(UiUtils.resourcesOf((AppCompatActivity) this.network.getActivity()), R.drawable.icon_circadian);
    }

    public int getType() {
        return 0;
    }

    /**
     * The new profile shares this profile's network but gets graph.copy() rather than the same
     * Graph. The default curve built by the constructor is thrown away.
     */
    public CircadianProfile copy() {
        CircadianProfile circadianProfile = new CircadianProfile(this.network);
        circadianProfile.id = this.id;
        circadianProfile.revision = this.revision;
        circadianProfile.name = this.name;
        circadianProfile.graph = this.graph.copy();
        return circadianProfile;
    }

    /**
     * JSON errors are swallowed. A null name means the object has no "name" key.
     */
    public JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("id", this.id);
            jSONObject.put("revision", this.revision);
            jSONObject.put("name", this.name);
            jSONObject.put("graph", this.graph.toJson());
        } catch (JSONException e) {
        }
        return jSONObject;
    }

    public Graph getGraph() {
        return this.graph;
    }

    public int getId() {
        return this.id;
    }

    public int getRevision() {
        return this.revision;
    }

    public String name() {
        return this.name;
    }

    public String toString() {
        return "CircadianProfile(id=" + this.id + ", rev=" + this.revision + ", name=" + this.name + ", graph=" + this.graph;
    }
}
