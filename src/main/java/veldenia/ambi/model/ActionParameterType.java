/*
 * Lists the kinds of value an ActionParameter can take: scenes, units, groups, durations or a
 * yes/no choice.
 */
package veldenia.ambi.model;

public enum ActionParameterType {

    ActionParameterTypeScene,
    ActionParameterTypeUnit,
    ActionParameterTypeUnitAttribute,
    ActionParameterTypeGroup,
    ActionParameterTypeSceneList,
    ActionParameterTypeOneOrTwoScenes,
    ActionParameterTypeSceneSet,
    ActionParameterTypeDuration,
    ActionParameterTypeYesNo;
}
