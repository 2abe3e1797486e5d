package veldenia.ambi.pages;

import android.view.GestureDetector;

import veldenia.ambi.connection.GatewayInfo;
import veldenia.ambi.model.Cell;
import veldenia.ambi.model.Fixture;
import veldenia.ambi.model.ModelListener;
import veldenia.ambi.model.Network;
import veldenia.ambi.model.NetworkControl;
import veldenia.ambi.model.ParamValue;
import veldenia.ambi.model.Photo;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.Unit;

/**
 * Empty implementation of every ModelListener callback. Subclasses override only the events they
 * care about, and every other event is silently ignored. Because it also extends
 * SimpleOnGestureListener, which supplies default gesture handling, one subclass can act both as a
 * model listener and as a GestureDetector listener. Adding a method to ModelListener requires
 * adding an empty override here, or every subclass stops compiling.
 */
public class NullModelListener extends GestureDetector.SimpleOnGestureListener implements ModelListener {
    @Override
    public void onGatewayAdded(GatewayInfo gateway) {

    }

    @Override
    public void onFixtureAdded(Fixture fixture) {

    }

    @Override
    public void onNetworkAdded(Network network) {

    }

    @Override
    public void onControlAdded(NetworkControl control) {

    }

    @Override
    public void onParamAdded(ParamValue param) {

    }

    @Override
    public void onPhotoAdded(Photo photo) {

    }

    @Override
    public void onSceneChanged(Scene2 scene) {

    }

    @Override
    public void onGatewayRemoved(GatewayInfo gateway) {

    }

    @Override
    public void onNetworkRemoved(Network network) {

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
    public void onGatewayChanged(GatewayInfo gateway) {

    }

    @Override
    public void onNetworkChanged(Network network) {

    }

    @Override
    public void onControlChanged(NetworkControl control) {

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
    public void onNetworkUpdated(Network network) {

    }

    @Override
    public void onUnitChanged(Unit unit) {

    }

    @Override
    public void onSceneUpdated(Scene2 scene) {

    }

    @Override
    public void onCellUpdated(Cell cell) {

    }

    @Override
    public void onNetworkSynced(Network network) {

    }

    @Override
    public void onUnitRemoved(Unit unit) {

    }

    @Override
    public void onNetworkStateChanged(Network network) {

    }

    @Override
    public void onUnitStateChanged(Unit unit) {

    }

    @Override
    public void onNetworkDetached(Network network) {

    }

    @Override
    public void onUnitSelected(Unit unit) {

    }

    @Override
    public void onNetworkFlagChanged(Network network) {

    }
}
