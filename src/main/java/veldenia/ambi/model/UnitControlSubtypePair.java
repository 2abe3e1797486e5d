/*
 * Pairs a unit with a fixture control; toString shows the control's subtype, or an empty string
 * when the control is null.
 */
package veldenia.ambi.model;

class UnitControlSubtypePair {
    final Unit unit;
    final FixtureControl control;


    UnitControlSubtypePair(Unit unit, FixtureControl control) {
        this.unit = unit;
        this.control = control;
    }

    @Override
    public String toString() {
        return (control != null) ? control.getSubtype() : "";
    }
}
