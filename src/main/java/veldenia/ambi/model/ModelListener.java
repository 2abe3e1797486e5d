package veldenia.ambi.model;

import veldenia.ambi.connection.GatewayInfo;

/**
 * Callbacks for model changes, one per EventType that EventDispatcher delivers: additions,
 * removals and changes of devices, networks, units, scenes, controls, photos and cells, plus
 * network sync, online, nearby-unit, update and access events and unit state and pending changes.
 */
public interface ModelListener {

    void onDeviceFound(GatewayInfo gw);

    void onFixtureLoaded(Fixture theGroup);

    void onNetworkAdded(Network2 network);

    void onControlAdded(NetworkControl control);

    void onParameterValueChanged(ParamValue param);

    void onPhotoAdded(Photo cell);

    void onSceneAdded(Scene2 scene);

    void onDeviceLost(GatewayInfo gw);

    void onNetworkRemoved(Network2 network);

    void onControlRemoved(NetworkControl control);

    void onPhotoRemoved(Photo photo);

    void onSceneRemoved(Scene2 scene);

    void onCellRemoved(Cell cell);

    void onDeviceIgnoreChanged(GatewayInfo existingForMerging);

    void onNetworkChanged(Network2 existingForMerging);

    void onControlMoved(NetworkControl control);

    void onUnitChanged(Unit existingForMerging);

    void onSceneChanged(Scene2 existingForMerging);

    void onCellChanged(Cell existingForMerging);

    void onNetworkSynced(Network2 network);

    void onUnitAdded(Unit unit);

    void onSceneStateChanged(Scene2 scene);

    void onCellAdded(Cell cell);

    void onNearbyUnitsChanged(Network2 network);

    void onUnitRemoved(Unit unit);

    void onNetworkOnlineChanged(Network2 network);

    void onUnitStateChanged(Unit unit);

    void onUnlimitedAccessAuthorized(Network2 network);

    void onUnitPendingChanged(Unit unit);

    void onNetworkWillUpdate(Network2 network);
}
