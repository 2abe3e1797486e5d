/*
 * Sets up a ControlListener for a unit, passing the object from getPresenceSensorOrCreate with the
 * presence sensor title.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.Unit;

public class PresenceSensorPage extends ControlListener {

 public void setUnit(Unit unit) {
  super.init(unit, unit.getPresenceSensorOrCreate(), 0, veldenia.regent.R.string.lamp_presenceSensorTitle, null, 2);
 }
}
