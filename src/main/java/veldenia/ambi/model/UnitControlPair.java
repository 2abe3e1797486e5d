/*
 * Pairs a unit with a fixture control; toString shows the control's name, or an empty string when
 * the control is null.
 */
package veldenia.ambi.model;

class UnitControlPair {
    final Unit unit;
    final FixtureControl control;


    UnitControlPair(Unit unit, FixtureControl control) {
        this.unit = unit;
        this.control = control;
    }

    @Override
    public String toString() {
        return (control != null) ? control.getName() : "";
    }
}
