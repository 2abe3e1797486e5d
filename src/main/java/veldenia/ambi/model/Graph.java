package veldenia.ambi.model;

import veldenia.ambi.util.CasaLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A graph of control points ordered by x.
 */
public class Graph {
    private GraphType type = GraphType.GraphTypePolyline;
    private final List<ControlPoint> points = new ArrayList<>();

    /**
     * Returns null for null input. A missing "type" reads as ordinal 0 (polyline), and so does any
     * out-of-range ordinal. Points are appended in array order and not sorted, and null entries
     * are dropped by addPoint.
     */
    public static Graph fromJson(JSONObject j) {
        if (j != null) {
            Graph g = new Graph();
            g.type = GraphType.fromOrdinal(j.optInt("type"));
            JSONArray ps = j.optJSONArray("points");
            if (ps != null && ps.length() > 0) {
                for (int i = 0; i < ps.length(); i++) {
                    JSONObject p = ps.optJSONObject(i);
                    g.addPoint(ControlPoint.fromJson(p));
                }
            }
            return g;
        }
        return null;
    }

    private void clearPoints() {
        synchronized (points) {
            points.clear();
        }
    }

    /**
     * Guarded.
     *
     * @param i index
     * @return the control point at index i, null if index is invalid.
     */
    public ControlPoint getPoint(int i) {
        synchronized (points) {
            // An out-of-range index gives null instead of throwing.
            return i >= 0 && i < points.size() ? points.get(i) : null;
        }
    }

    public Graph copy() {
        Graph g = new Graph();
        copyTo(g);
        return g;
    }

    /**
     * Scales all points in graph.
     *
     * @param ratio ratio to scale points by.
     */
    public void scale(float ratio) {
        synchronized (points) {
            for (ControlPoint point : points) {
                point.x *= ratio;
            }
        }
    }

    public void addPoint(ControlPoint point) {
        if (point != null) {
            synchronized (points) {
                points.add(point);
            }
        }
    }

    /**
     * Guarded.
     *
     * @param p point to insert
     * @param i index where to add point
     */
    public void insertPoint(ControlPoint p, int i) {
        synchronized (points) {
            // An index equal to size appends. Any other out-of-range index is ignored silently.
            if (i >= 0 && i <= points.size()) {
                points.add(i, p);
            }
        }
    }

    public void copyTo(Graph g) {
        if (g != null) {
            g.type = type;
            // Clearing first makes the target an exact copy rather than a merge. Each point is
            // copied, so the two graphs share no ControlPoint.
            g.clearPoints();
            for (ControlPoint c : getPoints()) {
                g.addPoint(c.copy());
            }
        }
    }

    public void setType(GraphType t) {
        type = t;
    }

    /**
     * Calculates the value for x by first locating the line from points, then applying x to that line.
     *
     * @param x position on the x axis
     * @return the graph's value at x
     */
    public float valueAt(float x) {
        // Takes the first adjacent pair whose x range holds x, so points must be in ascending x.
        // Example: a polyline through (0,0) and (10,100) at x=5 gives (5*100 + (10*0 - 0*100)) /
        // 10 = 50. Steps return the left point's y.
        synchronized (points) {
            if (points.size() > 0) {
                float x0 = points.get(0).x;
                float y0 = points.get(0).y;
                for (int i = 1; i < points.size(); i++) {
                    ControlPoint rightPoint = points.get(i);
                    float x1 = rightPoint.x;
                    float y1 = rightPoint.y;
                    if (x0 <= x && x <= x1) {
                        if (type == GraphType.GraphTypePolyline) {
                            return (x * (y1 - y0) + (x1 * y0 - x0 * y1)) / (x1 - x0);
                        } else {
                            // GraphTypeSteps
                            return y0;
                        }
                    }
                    x0 = x1;
                    y0 = y1;
                }
                // x outside all segments, including left of the first point, yields the last
                // point's y. A single point yields its own y.
                return y0;
            } else {
                return 0;
            }
        }
    }

    public int size() {
        synchronized (points) {
            return points.size();
        }
    }

    /**
     * Guarded.
     *
     * @param point point to search for
     * @return index of point, -1 if not found
     */
    public int indexOf(ControlPoint point) {
        synchronized (points) {
            return points.indexOf(point);
        }
    }

    public JSONObject toJson() {
        JSONObject j = new JSONObject();
        JSONArray ps = new JSONArray();
        for (ControlPoint point : getPoints()) {
            ps.put(point.toJson());
        }
        try {
            // The type is stored by ordinal, so reordering GraphType changes what saved graphs
            // mean.
            j.put("type", type.ordinal());
            j.put("points", ps);
        } catch (JSONException e) {
            CasaLog.error(this + " export: " + e, e);
        }
        return j;
    }

    public void removePoint(ControlPoint point) {
        if (point != null) {
            synchronized (points) {
                points.remove(point);
            }
        }
    }

    /**
     * @return last point in graph, null if none exist
     */
    public ControlPoint lastPoint() {
        synchronized (points) {
            return points.size() > 0 ? points.get(points.size() - 1) : null;
        }
    }

    public List<ControlPoint> getPoints() {
        synchronized (points) {
            // Returns a snapshot, so callers can iterate without holding the lock. The
            // ControlPoint objects themselves are shared.
            return new ArrayList<>(points);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || Graph.class != o.getClass()) return false;

        Graph graph = (Graph) o;

        // Compares type, then the points in order. Comparing snapshots avoids holding both locks
        // at once.
        if (type != graph.type) return false;

        // Same point list, or equal point lists
        return this.points == graph.points || getPoints().equals(graph.getPoints());
    }

    public GraphType getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Graph(type=" + type + ", count=" + size() + "): ";
    }
}
