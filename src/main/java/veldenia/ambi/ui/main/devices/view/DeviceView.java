/*
 * Empty view contract that DeviceRootFragment implements for its presenter.
 */
package veldenia.ambi.ui.main.devices.view;

public interface DeviceView {


}
