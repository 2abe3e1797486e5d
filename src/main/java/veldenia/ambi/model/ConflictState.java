/*
 * Whether a conflict exists: not yet known, no, or yes.
 */
package veldenia.ambi.model;

public enum ConflictState {
    ConflictStateUnknown,
    ConflictStateNo,
    ConflictStateYes
}
