/*
 * Time selection modes; EventPage passes one to TimePage.setup.
 */
package veldenia.ambi.pages;

public enum TimeSelectionMode {
	TimeSelectionAfterNotAllowed,
	TimeSelectionAfterAllowed,
	TimeSelectionOnlyWeekdays

}
