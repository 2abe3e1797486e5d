/*
 * Item list callback that stores the first chosen item's numeric id, as text, as the unit page's
 * setting value.
 */
package veldenia.ambi.pages;

import java.util.List;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.Cell;
import veldenia.ambi.model.Parameter;
import veldenia.ambi.model.Scene2;

class SelectionListener2
implements ItemListCallback
{
	final UnitPage page;
	final boolean useFixtures;
	final Parameter setting;
	SelectionListener2(UnitPage page, boolean useFixtures, Parameter setting)
	{
		this.page = page;
		this.useFixtures = useFixtures;
		this.setting = setting;
	}

	@Override
	public void onItemsLoaded(List<? extends ActionTarget> items)
	{
		// An empty list leaves the setting unchanged.
		if(items.size() > 0)
		{
			Object o = items.get(0);
			// With useFixtures the item is read as a Scene2 and its scene id is used; otherwise it
			// is read as a Cell and its group id is used. For example, group 7 is stored as "7".
			int selection = useFixtures 
				? ((Scene2)o).getSceneId() 
				: ((Cell)o).getGroupId();
			page.setParameterValue(setting, Integer.toString(selection));
		}
	}
}
