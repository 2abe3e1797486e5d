/*
 * Holds two lookup tables that turn an enum constant's ordinal into a fixed case number from 1
 * upward, so code can switch on an int instead of the constant. Each table is sized to its enum's
 * values() length and filled in the static block; slots left unset stay 0, which matches no case.
 * Every assignment has its own try that swallows NoSuchFieldError, so a constant missing at run
 * time leaves only its slot at 0 instead of failing class setup.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.BallastFailureControl;
import veldenia.ambi.model.FixtureControlType;

class EnumSwitchMaps
{
	/**
	 * Indexed by BallastFailureStatus ordinal; Normal, CurrentLimit, ShortCircuit and OpenCircuit
	 * get case numbers 1 to 4, and any other constant stays 0.
	 */
	static final int[] $SwitchMap$veldenia$ambi$model$BallastFailureInfo$BallastFailureStatus = new int[BallastFailureControl.BallastFailureStatus.values().length];
	/**
	 * Left unassigned here and created in the static block once the ballast entries are filled.
	 */
	static final int[] $SwitchMap$veldenia$ambi$model$FixtureControlType;

	static
	{
		try
		{
			// If Normal has ordinal 0, slot 0 becomes 1; the case number does not depend on the
			// ordinal.
			$SwitchMap$veldenia$ambi$model$BallastFailureInfo$BallastFailureStatus[BallastFailureControl.BallastFailureStatus.BallastFailureStatusNormal.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$veldenia$ambi$model$BallastFailureInfo$BallastFailureStatus[BallastFailureControl.BallastFailureStatus.BallastFailureStatusCurrentLimit.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$veldenia$ambi$model$BallastFailureInfo$BallastFailureStatus[BallastFailureControl.BallastFailureStatus.BallastFailureStatusShortCircuit.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$veldenia$ambi$model$BallastFailureInfo$BallastFailureStatus[BallastFailureControl.BallastFailureStatus.BallastFailureStatusOpenCircuit.ordinal()] = 4;
		}
		catch (NoSuchFieldError e) {}
		// Sized to FixtureControlType.values() as seen at run time.
		$SwitchMap$veldenia$ambi$model$FixtureControlType = new int[FixtureControlType.values().length];
		try
		{
			// Seventeen constants get case numbers 1 to 17 in the order below; for example,
			// FixtureControlTypeRGB maps to 8 whatever its ordinal.
			$SwitchMap$veldenia$ambi$model$FixtureControlType[FixtureControlType.FixtureControlTypeSlider.ordinal()] = 1;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$veldenia$ambi$model$FixtureControlType[FixtureControlType.FixtureControlTypeDimmer.ordinal()] = 2;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$veldenia$ambi$model$FixtureControlType[FixtureControlType.FixtureControlTypeColorTemperature.ordinal()] = 3;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$veldenia$ambi$model$FixtureControlType[FixtureControlType.FixtureControlTypeVertical.ordinal()] = 4;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$veldenia$ambi$model$FixtureControlType[FixtureControlType.FixtureControlTypeWhite.ordinal()] = 5;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$veldenia$ambi$model$FixtureControlType[FixtureControlType.FixtureControlTypeWhiteColorBalance.ordinal()] = 6;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$veldenia$ambi$model$FixtureControlType[FixtureControlType.FixtureControlTypeOnOff.ordinal()] = 7;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$veldenia$ambi$model$FixtureControlType[FixtureControlType.FixtureControlTypeRGB.ordinal()] = 8;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$veldenia$ambi$model$FixtureControlType[FixtureControlType.FixtureControlTypeXY.ordinal()] = 9;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$veldenia$ambi$model$FixtureControlType[FixtureControlType.FixtureControlTypeColorSource.ordinal()] = 10;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$veldenia$ambi$model$FixtureControlType[FixtureControlType.FixtureControlTypeAmbientTemperature.ordinal()] = 11;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$veldenia$ambi$model$FixtureControlType[FixtureControlType.FixtureControlTypeBattery.ordinal()] = 12;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$veldenia$ambi$model$FixtureControlType[FixtureControlType.FixtureControlTypeOverheatIndicator.ordinal()] = 13;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$veldenia$ambi$model$FixtureControlType[FixtureControlType.FixtureControlTypeBallastFailureIndicator.ordinal()] = 14;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$veldenia$ambi$model$FixtureControlType[FixtureControlType.FixtureControlTypeSensor.ordinal()] = 15;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			$SwitchMap$veldenia$ambi$model$FixtureControlType[FixtureControlType.FixtureControlTypeButton.ordinal()] = 16;
		}
		catch (NoSuchFieldError e) {}
		try
		{
			// Last entry; a FixtureControlType constant not listed here keeps 0.
			$SwitchMap$veldenia$ambi$model$FixtureControlType[FixtureControlType.FixtureControlTypePushButton.ordinal()] = 17;
		}
		catch (NoSuchFieldError e) {}
	}
}
