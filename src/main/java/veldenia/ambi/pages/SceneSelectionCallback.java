/*
 * Applies a scene chosen in a picker to one switch button. It finds the button assignment at the
 * controller's index and stores the choice either as a unit element or as a target with the given
 * action. It then refreshes that button on the page.
 */
package veldenia.ambi.pages;

import java.util.List;

import veldenia.ambi.model.ActionTarget;
import veldenia.ambi.model.ButtonAction;
import veldenia.ambi.model.ButtonAssignment;
import veldenia.ambi.model.ButtonConfig;
import veldenia.ambi.model.SwitchConfig;
import veldenia.ambi.model.UnitElementTarget;
import veldenia.ambi.util.CasaLog;

class SceneSelectionCallback implements ItemListCallback
{
	final UnitPage page;
	final SwitchConfig network;
	final ButtonConfig controller;
	final ButtonAction target;

	SceneSelectionCallback(UnitPage page, SwitchConfig network, ButtonConfig controller, ButtonAction target)
	{
		this.page = page;
		this.network = network;
		this.controller = controller;
		this.target = target;
	}
	@Override
	public void onItemsLoaded(List<? extends ActionTarget> newList)
	{
		// Only the first item is used, and an empty list throws IndexOutOfBoundsException.
		ActionTarget newTarget = newList.get(0);
		CasaLog.info(this + " selected scene " + newTarget);
		ButtonAssignment button = this.network.findButton(this.controller.getIndex(), true);
		if (newTarget instanceof UnitElementTarget)
		{
			button.setUnitElement((UnitElementTarget)newTarget);
		}
		else
		{
			button.setTarget(newTarget, this.target);
		}
		
		this.page.refreshButton(this.controller);
	}
}
