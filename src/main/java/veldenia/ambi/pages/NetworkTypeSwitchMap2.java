/*
 * Builds a table from each NetworkType ordinal to a case index: Private 1, Closed 2, Protected 3
 * and Open 4, with 0 for any other constant. Each entry is guarded, so a constant missing at run
 * time leaves its slot at 0 and class loading does not fail.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.NetworkType;

class NetworkTypeSwitchMap2
{

    // case indices for switches over NetworkType
    static final int[] networkTypeMap = new int[NetworkType.values().length];

    static
    {
        try {
            networkTypeMap[NetworkType.NetworkTypePrivate.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.NetworkTypeClosed.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.NetworkTypeProtected.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            networkTypeMap[NetworkType.NetworkTypeOpen.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }
}
