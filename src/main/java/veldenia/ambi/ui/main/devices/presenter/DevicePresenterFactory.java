package veldenia.ambi.ui.main.devices.presenter;

import c.b.d_2;

public final class DevicePresenterFactory implements d_2<DevicePresenter> {

    private static final DevicePresenterFactory INSTANCE = new DevicePresenterFactory();

    public static DevicePresenterFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public DevicePresenter get() {
        return new DevicePresenter();
    }
}
