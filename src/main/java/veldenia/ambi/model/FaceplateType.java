package veldenia.ambi.model;

/**
 * Lists the six faceplate layouts, which differ in their mix of push buttons and rocker switches.
 */
public enum FaceplateType {
    DolphinFaceplateFourPushButtons,
    DolphinFaceplateTwoRockerSwitches,
    DolphinFaceplateTwoPushButtons,
    DolphinFaceplateOneRockerSwitch,
    DolphinFaceplateTwoPushButtonsOneRocker,
    DolphinFaceplateTwoRockerSwitchesDULR
}
