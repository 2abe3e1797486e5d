/*
 * Presenter for the device view whose onStart and onStop methods are marked to run on the view
 * lifecycle's ON_START and ON_STOP events.
 */
package veldenia.ambi.ui.main.devices.presenter;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import veldenia.ambi.ui.base.BasePresenter;
import veldenia.ambi.ui.main.devices.view.DeviceView;

public class DevicePresenter extends BasePresenter<DeviceView> {

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
    }

}
