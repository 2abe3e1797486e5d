package veldenia.ambi.model;

import veldenia.ambi.connection.GatewayInfo;

/**
 * Callbacks for model changes: additions, removals, changes and updates of gateways, networks,
 * units, scenes, controls, photos and cells, plus network start, stop, sync and detach, and unit
 * connect and disconnect.
 */
public interface ModelListener {

    void onGatewayAdded(GatewayInfo gw);

    void onFixtureAdded(Fixture theGroup);

    void onNetworkAdded(Network2 network);

    void onControlAdded(NetworkControl control);

    void onParamAdded(ParamValue param);

    void onPhotoAdded(Photo cell);

    void onSceneAdded(Scene2 scene);

    void onGatewayRemoved(GatewayInfo gw);

    void onNetworkRemoved(Network2 network);

    void onControlRemoved(NetworkControl control);

    void onPhotoRemoved(Photo photo);

    void onSceneRemoved(Scene2 scene);

    void onCellRemoved(Cell cell);

    void onGatewayChanged(GatewayInfo existingForMerging);

    void onNetworkChanged(Network2 existingForMerging);

    void onControlChanged(NetworkControl control);

    void onUnitChanged(Unit existingForMerging);

    void onSceneChanged(Scene2 existingForMerging);

    void onCellChanged(Cell existingForMerging);

    void onNetworkSynced(Network2 network);

    void onUnitAdded(Unit unit);

    void onSceneUpdated(Scene2 scene);

    void onCellUpdated(Cell cell);

    void onNetworkDetached(Network2 network);

    void onUnitRemoved(Unit unit);

    void onNetworkStarted(Network2 network);

    void onUnitConnected(Unit unit);

    void onNetworkStopped(Network2 network);

    void onUnitDisconnected(Unit unit);

    void onNetworkUpdated(Network2 network);
}
