/*
 * Whether a parameter is written or only read; Parameter's JSON stores it by ordinal.
 */
package veldenia.ambi.model;

public enum ParameterDirection {
    ParameterDirectionWrite,
    ParameterDirectionRead,
}
