/*
 * Builds two lookup tables, filled once when the class loads, that turn an enum constant's ordinal
 * into a fixed case number. Each table is sized to its enum's value count, and any constant not
 * assigned below stays 0.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.ActionParameterType;
import veldenia.ambi.model.ControlActionType;

class SwitchMaps
{
	static final int[] controlActionTypes;
	static final int[] actionParameterTypes;
	static
	{
		// Indexed by ControlActionType ordinal: ControlUnit gives 1, ControlUnitTemperature gives
		// 2, and all others give 0.
		controlActionTypes = new int[ControlActionType.values().length];
		try
		{
			// Each assignment has its own try block, so a constant missing at run time raises a
			// NoSuchFieldError that skips only that entry and leaves it 0.
			controlActionTypes[ControlActionType.ControlActionTypeControlUnit.ordinal()] = 1;
		}
		catch (java.lang.NoSuchFieldError e)
		{
		}
		try
		{
			controlActionTypes[ControlActionType.ControlActionTypeControlUnitTemperature.ordinal()] = 2;
		}
		catch (java.lang.NoSuchFieldError e)
		{
		}
		// Maps ActionParameterType ordinals to 1 through 9 in the order written below, from Scene
		// as 1 to UnitAttribute as 9.
		actionParameterTypes = new int[ActionParameterType.values().length];
		try
		{
			actionParameterTypes[ActionParameterType.ActionParameterTypeScene.ordinal()] = 1;
		}
		catch (java.lang.NoSuchFieldError e)
		{
		}
		try
		{
			actionParameterTypes[ActionParameterType.ActionParameterTypeUnit.ordinal()] = 2;
		}
		catch (java.lang.NoSuchFieldError e)
		{
		}
		try
		{
			actionParameterTypes[ActionParameterType.ActionParameterTypeGroup.ordinal()] = 3;
		}
		catch (java.lang.NoSuchFieldError e)
		{
		}
		try
		{
			actionParameterTypes[ActionParameterType.ActionParameterTypeOneOrTwoScenes.ordinal()] = 4;
		}
		catch (java.lang.NoSuchFieldError e)
		{
		}
		try
		{
			actionParameterTypes[ActionParameterType.ActionParameterTypeSceneList.ordinal()] = 5;
		}
		catch (java.lang.NoSuchFieldError e)
		{
		}
		try
		{
			actionParameterTypes[ActionParameterType.ActionParameterTypeSceneSet.ordinal()] = 6;
		}
		catch (java.lang.NoSuchFieldError e)
		{
		}
		try
		{
			actionParameterTypes[ActionParameterType.ActionParameterTypeDuration.ordinal()] = 7;
		}
		catch (java.lang.NoSuchFieldError e)
		{
		}
		try
		{
			actionParameterTypes[ActionParameterType.ActionParameterTypeYesNo.ordinal()] = 8;
		}
		catch (java.lang.NoSuchFieldError e)
		{
		}
		try
		{
			actionParameterTypes[ActionParameterType.ActionParameterTypeUnitAttribute.ordinal()] = 9;
		}
		catch (java.lang.NoSuchFieldError e)
		{
		}
	}
}
