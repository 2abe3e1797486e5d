/*
 * Names the five cell kinds; fromIndex maps an ordinal back to its constant, or returns null when
 * the index is out of range.
 */
package veldenia.ambi.model;

public enum CellType {
    CellTypeRoot,
    CellTypeUnit,
    CellTypeGroup,
    CellTypeAllUnits,
    CellTypeNearbyUnits;

    static final CellType[] cellTypes = values();

    public static CellType fromIndex(int index) {
        if (index >= 0 && index < cellTypes.length) {
            return cellTypes[index];
        }
        return null;
    }
}
