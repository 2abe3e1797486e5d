/*
 * Lists command types whose ordinal is the type code that Command.export writes into the low bits
 * of a command's second byte. Declaration order is therefore the wire encoding, and inserting or
 * reordering constants changes every later code. fromIndex maps a code back, and the arrays let
 * callers pick a numbered dimmer or attribute type by position.
 */
package veldenia.ambi.gateway.bluetooth.command;

public enum CommandType
{
	__zeroPlaceHolder,	// index 0, also the fallback of fromIndex

	CommandTypeSceneLevel,
	CommandTypeSceneTemperature,
	CommandTypeSceneColor,

	CommandTypeAllUnitsLevel,
	CommandTypeAllUnitsTemperature,
	CommandTypeAllUnitsColor,

	CommandTypeUnitLevel,
	CommandTypeUnitTemperature,
	CommandTypeUnitColor,

	CommandTypeDeleteNode,
	CommandTypeSetFirmwareVersion,
	CommandTypeSetRadioMode,

	CommandTypeButton0Pressed,
	CommandTypeButton1Pressed,
	CommandTypeButton2Pressed,
	CommandTypeButton3Pressed,

	CommandTypeDimmer0,
	CommandTypeDimmer1,

	CommandTypeAckOverheat,

	CommandTypeSceneSwitch,
	CommandTypeTestUnpair,

	CommandTypeAllUnitsVertical,
	CommandTypeAllUnitsWhite,
	CommandTypeUnitVertical,
	CommandTypeUnitWhite,

	CommandTypeGroupLevel,
	CommandTypeGroupTemperature,
	CommandTypeGroupColor,
	CommandTypeGroupVertical,
	CommandTypeGroupWhite,

	CommandTypeSetParameter,
	CommandTypeIdentifyInput,
	CommandTypeVendorMessage0,
	CommandTypeVendorMessage1,
	CommandTypeVendorGroupMessage0,

	CommandTypeVendorGroupMessage1,
	CommandTypeSetPhysicalLevel,
	CommandTypeSetCanvas3,
	CommandTypeDimmer2,
	CommandTypeGetParameter,

	CommandTypeGetSensor,
	CommandTypeStartCalibration,
	CommandTypeButtonEvent0,
	CommandTypeButtonEvent1,
	CommandTypeButtonEvent2,

	CommandTypeButtonEvent3,
	CommandTypeButtonEvent4,
	CommandTypeButtonEvent5,
	CommandTypeButtonEvent6,
	CommandTypeButtonEvent7,

	CommandTypePresence,
	CommandTypeAbsence,
	CommandTypeReset,
	CommandTypeResumeAutomation,
	CommandTypeAttribute0,

	CommandTypeAttribute1,
	CommandTypeAttribute2,
	CommandTypeAttribute3,
	CommandTypeWhiteColorBalance,
	CommandTypePresence2,

	CommandTypeDimmer3;


	/**
	 * Index n holds CommandTypeDimmerN. The dimmer ordinals are not contiguous, since Dimmer2 sits
	 * after SetCanvas3, so this array rather than ordinal arithmetic gives the nth dimmer.
	 */
	public static final CommandType dimmerTypes[] = {CommandType.CommandTypeDimmer0,
										CommandType.CommandTypeDimmer1,
										CommandType.CommandTypeDimmer2,
										CommandType.CommandTypeDimmer3 };

	/**
	 * Index n holds CommandTypeAttributeN, so an attribute type can be picked by number.
	 */
	public static final CommandType attributeTypes[] = {	CommandType.CommandTypeAttribute0,
											CommandType.CommandTypeAttribute1,
											CommandType.CommandTypeAttribute2,
											CommandType.CommandTypeAttribute3 };


	/**
	 * values() returns a fresh array on each call, so it is cached once for fromIndex.
	 */
	static final CommandType allValues[] = values();

	public static final CommandType canvas3Type = CommandType.CommandTypeSetCanvas3;
	public static final CommandType button3PressedType = CommandType.CommandTypeButton3Pressed;
	public static final CommandType button2PressedType = CommandType.CommandTypeButton2Pressed;

	/**
	 * For example, fromIndex(1) gives CommandTypeSceneLevel, while -1 or any index from
	 * allValues.length upward returns __zeroPlaceHolder instead of throwing.
	 */
	public static CommandType fromIndex(int index)
	{
		if (index < 0 || index >= allValues.length)
			return CommandType.__zeroPlaceHolder;
		return allValues[index];
	}
}
