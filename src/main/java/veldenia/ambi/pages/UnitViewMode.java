/*
 * Five unit view mode constants: normal, edit, and three selection variants.
 */
package veldenia.ambi.pages;

public enum UnitViewMode {
    UnitViewModeNormal,
    UnitViewModeSelectSingle,
    UnitViewModeEdit,
    UnitViewModeSelectMultiple,
    UnitViewModeSelectMultipleFromRoot
}
