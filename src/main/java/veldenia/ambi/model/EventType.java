/*
 * Names the change events, grouped by subject: access, photos, units, parameters, controls,
 * scenes, networks, devices, selection, fixtures, cells and nearby units. EventTypeSwitchMap
 * assigns each constant a case number by name, so a constant added here reads 0 there until it
 * gets an entry.
 */
package veldenia.ambi.model;

public enum EventType {

    unlimitedAccessWasAuthorized,

    photoWasAdded,
    photoWasRemoved,

    unitWasAdded,
    unitWasChanged,
    unitStateWasChanged,
    unitPendingWasChanged,
    unitWasRemoved,

    parameterValueChanged,

    controlWasAdded,
    controlWasMoved,
    controlWasRemoved,

    sceneWasAdded,
    sceneWasChanged,
    sceneStateWasChanged,
    sceneWasRemoved,

    networkWasAdded,
    networkWasChanged,
    networkWasRemoved,
    networkWillUpdate,
    networkWasSynced,
    networkOnlineChanged,

    deviceFound,
    deviceLost,
    deviceIgnoreChanged,

    activeNetworkSelected,

    fixtureWasLoaded,

    cellWasChanged,
    cellWasAdded,
    cellWasRemoved,
    nearbyUnitsChanged
}
