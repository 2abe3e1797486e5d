/*
 * Supplies DevicePresenter instances for dependency injection; the presenter takes no arguments,
 * so one shared factory instance serves every request.
 */
package veldenia.ambi.ui.main.devices.presenter;

import dagger.internal.Factory;

public final class DevicePresenterFactory implements Factory<DevicePresenter> {

    private static final DevicePresenterFactory INSTANCE = new DevicePresenterFactory();

    public static DevicePresenterFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public DevicePresenter get() {
        // Each call builds a new presenter; only the factory itself is shared.
        return new DevicePresenter();
    }
}
