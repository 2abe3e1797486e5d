/*
 * Ways a selection of scenes, or of a scene or unit, can be constrained.
 */
package veldenia.ambi.pages;

public enum SceneSelectMode
{
    SceneSelectModeSingle,
    SceneSelectModeMultiple,
    SceneSelectModeMultipleOrdered,
    SceneSelectModeOneOrTwo,
    SceneOrUnitSelectModeSingle
}
