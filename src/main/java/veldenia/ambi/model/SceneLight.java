/*
 * Adapts a SceneRef to the FixtureComposite interface with fixed answers: no color support, not
 * editable, not selectable, and no enabled switch or sensor, yet it reports itself as sensor-only,
 * cyclic and a scene. Level changes go to the reference and to its resolved scene.
 */
package veldenia.ambi.model;

import java.util.List;

/**
 * Shows a scene reference as a fixture. The applied level and the range map to the reference's
 * level, and units come from the scene once it is resolved.
 */
public class SceneLight extends FixtureComposite {

    private SceneRef sceneRef;

    public SceneLight(SceneRef sceneRef) {
        this.sceneRef = sceneRef;
    }

    @Override
    public ColorSupport getStatus() {
        return ColorSupport.ColorSupportNone;
    }

    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean hasEnabled() {
        return false;
    }

    @Override
    public boolean hasSensor() {
        return false;
    }

    @Override
    public void applyLevel(float level) {
        // The reference keeps the level even while its scene is unresolved, so getRange reports it
        // right away; the scene's brightness is updated only once the scene is resolved.
        sceneRef.setLevel(level);
        final Scene2 scene = sceneRef.getScene();
        if (scene != null) scene.setBrightness(level);
    }

    @Override
    public boolean containsAll(int[] values) {
        return false;
    }

    @Override
    public boolean isSensorOnly() {
        return true;
    }

    public boolean isSelectable() {
        return false;
    }

    @Override
    public List<Unit> getUnits() {
        final Scene2 scene = sceneRef.getScene();

        if (scene != null) {
            return scene.getUnits();
        } else {
            // Before the scene is resolved, the fixture falls back to the parent's unit list.
            return super.getUnits();
        }
    }

    @Override
    public float getRange() {
        return sceneRef.getLevel();
    }

    public boolean isCyclic() {
        return true;
    }

    public boolean isScene() {
        return true;
    }
}
