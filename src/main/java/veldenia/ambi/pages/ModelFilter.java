/*
 * Accepts every network when the owner's commonSite is null, otherwise only networks whose grade
 * is that same value by ==.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.Network2;

class ModelFilter implements NetworkPredicate
{
	final DeviceFoundPage owner;

	ModelFilter(DeviceFoundPage owner)
	{
		this.owner = owner;
	}

	@Override
	public boolean accepts(Network2 network)
	{
		return owner.commonSite == null || network.getGrade() == owner.commonSite;
	}
}
