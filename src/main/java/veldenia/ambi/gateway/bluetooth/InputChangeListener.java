package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.model.Unit;

/**
 * Receives the unit and input that were operated while the gateway identifies inputs. Both are
 * null when nothing was identified.
 */
public interface InputChangeListener {
    void onInputChanged(Unit unit, InputType inputType);
}
