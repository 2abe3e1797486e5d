/*
 * Item list callback that writes the value of the first chosen parameter option into the unit
 * page's setting.
 */
package veldenia.ambi.pages;

import java.util.List;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.Parameter;
import veldenia.ambi.model.ParameterOption;
import veldenia.ambi.util.CasaLog;

class OptionSelectListener
implements ItemListCallback
{
	final UnitPage page;
	final Parameter setting;
	OptionSelectListener(UnitPage page, Parameter setting)
	{
		this.page = page;
		this.setting = setting;
	}

	@Override
	public void onItemsLoaded(List<? extends ActionTarget> items)
	{
		// An empty list leaves the setting as it is. Items after the first are ignored, and the
		// cast expects ParameterOption entries.
		if(items.size() > 0)
		{
			ParameterOption option = (ParameterOption)items.get(0);
			CasaLog.info(this + " selected option " + option);
			page.setParameterValue(setting, option.getValue());
		}
	}
}
