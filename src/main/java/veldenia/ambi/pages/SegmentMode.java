/*
 * Lists four segment modes; ordinals follow declaration order, SegmentSelect first.
 */
package veldenia.ambi.pages;

public enum SegmentMode
{
	SegmentSelect, SegmentSettings, SegmentSettingsDaylight, SegmentSettingsCircadian
}
