/*
 * Bit masks and codes for a status byte. The top two bits (mask 0xC0) select a mode, bits 0x10 and
 * 0x20 carry unit info, and the low nibble (mask 0x0F) holds a unit state code. Each constant
 * keeps one int, read through getValue.
 */
package veldenia.ambi.gateway.bluetooth;

public enum AdvertisingFlags
{
	ADV_MODE_ID_MASK (0xC0),
	ADV_MODE_ID_UNIT_CONDITION (0x80),
	ADV_MODE_ID_UNIT_TEST (0xC0),
	ADV_MODE_ID_RFU (0x40),
	ADV_UNIT_INFO_BIT_1(0x10),
	ADV_UNIT_INFO_BIT_2(0x20),
	ADV_UNIT_STATE_MASK(0x0F),
	/**
	 * Combines the mode and state masks: 0xC0|0x0F = 0xCF, which leaves out the two info bits. An
	 * initializer can only use constants declared earlier, because a later constant is still null
	 * while this one is built.
	 */
	ADV_UNIT_ALL_DATA_MASK(ADV_MODE_ID_MASK.getValue()|ADV_UNIT_STATE_MASK.getValue()),
	ADV_UNIT_NOT_READY_BIT(0x04),
	ADV_UNIT_OK_STATUS(0X00),
	ADV_UNIT_OVERHEATED(0X01),
	ADV_UNIT_BALLAST_FAILURE(0X02),
	ADV_UNIT_DRIVER_FAILURE(0X03),
	ADV_UNIT_CURRENT_LIMIT(0X09),
	ADV_UNIT_SHORT_CIRCUIT(0X0A),
	ADV_UNIT_OPEN_CIRCUIT(0X0B),
	/**
	 * The not-ready codes set bit 0x04 in the state nibble, so this value is 0x04 and the next
	 * three are 0x05, 0x06 and 0x07.
	 */
	ADV_UNIT_CONTROL_IO_FAILURE((0X00|ADV_UNIT_NOT_READY_BIT.getValue()) ),
	ADV_UNIT_INCOMPATIBLE_HW((0X01|ADV_UNIT_NOT_READY_BIT.getValue()) ),
	ADV_UNIT_MISSING_DRIVER((0X02|ADV_UNIT_NOT_READY_BIT.getValue()) ),
	ADV_UNIT_STARTUP_STATE(ADV_UNIT_NOT_READY_BIT.getValue()|0x03),

	/**
	 * 0x100 does not fit in a byte, so it can never equal an 8-bit masked value.
	 */
	ADV_UNIT_UNDEFINED(0X100);
	
	private final int value;
	
	private AdvertisingFlags(int v)
	{
		value=v;
	}
	public final int getValue () 
	{
		return value;
	}
}
