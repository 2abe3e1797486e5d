/*
 * Declares an empty package-private class, visible only within this package.
 */
package veldenia.ambi.model;

class ControlSwitchMaps {
}
