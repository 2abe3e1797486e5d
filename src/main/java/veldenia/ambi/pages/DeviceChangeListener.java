package veldenia.ambi.pages;

import veldenia.ambi.model.Unit;

/**
 * Told when a unit is picked or unpicked in a unit grid.
 */
interface DeviceChangeListener {
    void unitDeselected(Unit unit);

    void unitSelected(Unit unit);
}
