/*
 * Provides a do-nothing implementation of every model event and of the gesture callbacks inherited
 * from SimpleOnGestureListener. A subclass can override only the events it cares about, and every
 * other event is dropped silently. One instance can serve both as a ModelListener and as a gesture
 * listener.
 */
package veldenia.ambi.pages;

import android.view.GestureDetector;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.model.Cell;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.ModelListener;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.NetworkControl;
import veldenia.ambi.model.ParamValue;
import veldenia.ambi.model.Photo;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.Unit;

/**
 * Because each override here has an empty body, a subclass that misses an override gets no error
 * and no log. The event simply has no effect.
 */
public class NullModelListener extends GestureDetector.SimpleOnGestureListener implements ModelListener {
    @Override
    public void onDeviceFound(GatewayInfo gateway) {

    }

    @Override
    public void onFixtureLoaded(Fixture fixture) {

    }

    @Override
    public void onNetworkAdded(Network2 network) {

    }

    @Override
    public void onControlAdded(NetworkControl control) {

    }

    @Override
    public void onParameterValueChanged(ParamValue param) {

    }

    @Override
    public void onPhotoAdded(Photo photo) {

    }

    @Override
    public void onSceneChanged(Scene2 scene) {

    }

    @Override
    public void onDeviceLost(GatewayInfo gateway) {

    }

    @Override
    public void onNetworkRemoved(Network2 network) {

    }

    @Override
    public void onControlRemoved(NetworkControl control) {

    }

    @Override
    public void onPhotoRemoved(Photo photo) {

    }

    @Override
    public void onSceneAdded(Scene2 scene) {

    }

    @Override
    public void onCellRemoved(Cell cell) {

    }

    @Override
    public void onDeviceIgnoreChanged(GatewayInfo gateway) {

    }

    @Override
    public void onNetworkChanged(Network2 network) {

    }

    @Override
    public void onControlMoved(NetworkControl control) {

    }

    @Override
    public void onUnitAdded(Unit unit) {

    }

    @Override
    public void onSceneRemoved(Scene2 scene) {

    }

    @Override
    public void onCellChanged(Cell cell) {

    }

    @Override
    public void onNetworkWillUpdate(Network2 network) {

    }

    @Override
    public void onUnitChanged(Unit unit) {

    }

    @Override
    public void onSceneStateChanged(Scene2 scene) {

    }

    @Override
    public void onCellAdded(Cell cell) {

    }

    @Override
    public void onNetworkSynced(Network2 network) {

    }

    @Override
    public void onUnitRemoved(Unit unit) {

    }

    @Override
    public void onNetworkOnlineChanged(Network2 network) {

    }

    @Override
    public void onUnitStateChanged(Unit unit) {

    }

    @Override
    public void onNearbyUnitsChanged(Network2 network) {

    }

    @Override
    public void onUnitPendingChanged(Unit unit) {

    }

    /**
     * Adding a method to ModelListener needs an empty override here too, or the class no longer
     * compiles as a ModelListener.
     */
    @Override
    public void onUnlimitedAccessAuthorized(Network2 network) {

    }
}
