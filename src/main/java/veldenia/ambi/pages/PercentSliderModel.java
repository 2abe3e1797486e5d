/*
 * Links a 0–1 slider level to the unit's gain on a 0–100 scale, in both directions.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.FixtureComposite;
import veldenia.ambi.util.UiUtils;

class PercentSliderModel extends FixtureComposite {
  final UnitPage page;

  PercentSliderModel(UnitPage page) {
    this.page = page;
  }

  @Override
  public boolean isDynamic() {
    return false;
  }

  @Override
  public void applyLevel(float value) {
    // A level of 0.5 sets gain 50.
    this.page.unit.setGain(value * 100);
  }

  @Override
  public float getRange() {
    // A gain of 50 reads back as 0.5, passed through UiUtils.clamp.
    return UiUtils.clamp(this.page.unit.getGain() / 100.0F);
  }
}
