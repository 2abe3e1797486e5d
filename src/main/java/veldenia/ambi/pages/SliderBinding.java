/*
 * Feeds slider levels into a unit page: each applied level is written to page.unit and also
 * becomes its minimum on-level while the first slider is collapsed; getRange comes from the unit.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.FixtureComposite;

class SliderBinding extends FixtureComposite
{
	final UnitPage page;
	final FixtureControlView[] sliders;

	SliderBinding(UnitPage host, FixtureControlView[] response)
	{
		page = host;
		sliders = response;
	}

	@Override
	public boolean isDynamic()
	{
		return false;
	}

	@Override
	public void applyLevel(float value)
	{
		page.unit.setLevel(value);

		if (sliders[0].isExpanded() == false)
		{
			page.unit.setMinOnLevel(value);
		}
	}

	@Override
	public float getRange()
	{
		return page.unit.getRange();
	}
}
