/*
 * Represents one GATT operation on a BluetoothGatewayDevice: the target characteristic, its
 * descriptor, the value read back, status flags and a result listener. writeValue and
 * enableNotifications issue GATT calls while holding the device's monitor. onEvent turns a
 * finished device event into the stored value and result callbacks. abort finishes the action on
 * the device, reconnects and reports failure, and startTimer and stopTimer drive onTick through a
 * PollTask.
 */
package veldenia.ambi.gateway.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import veldenia.ambi.util.ByteWriter;

import java.util.Iterator;
import java.util.Timer;

public class DeviceAction implements RequestCallback, NotifyFilter, StepCallback {
    boolean applied;

    public boolean completed;

    public boolean connected;
    public ResultListener callback;
    public BluetoothGattCharacteristic characteristic;
    BluetoothGattDescriptor descriptor;
    public boolean authRequired;
    public long timestamp;
    Timer timer;
    public byte[] value;
    public boolean noRedirect;
    private final NotifyFilter filter;
    private final StepCallback stepCallback;
    private final RequestCallback requestCallback;
    public BluetoothGatewayDevice device;

    /**
     * Points the three delegate fields at this object; onRequest, onComplete and matches skip
     * delegation whenever the field is this.
     */
    private DeviceAction() {
        this.requestCallback = this;
        this.filter = this;
        this.stepCallback = this;
    }

    public DeviceAction(BluetoothGatewayDevice device) {
        this();
        this.device = device;
    }

    /**
     * The device finishes the action first, then reconnects, and only after that is the listener
     * told false.
     */
    void abort() {
        this.device.finishAction(this, true);
        this.device.reconnect();
        if (this.callback != null) {
            this.callback.onResult(false);
        }

    }

    @Override
    public void onRequest(DeviceAction action) {
        if (this.requestCallback != null && this.requestCallback != this) {
            this.requestCallback.onRequest(action);
        }

    }

    /**
     * value is cleared first, so a failed event leaves it null. A nonzero status is a failure and
     * reaches only callback. On status 0 the device transforms the characteristic bytes, then
     * listener and callback both get true, in that order.
     */
    public void onEvent(DeviceEvent event, ResultListener listener) {
        value = null;
        if (event.status != 0) {
            if (this.callback != null) {
                this.callback.onResult(false);
            }
        } else {
            value = device.transformData(event.characteristic.getValue());
            if (listener != null) {
                listener.onResult(true);
            }

            if (this.callback != null) {
                this.callback.onResult(true);
            }
        }

    }

    @Override
    public boolean matches(DeviceAction action, DeviceEvent event) {
        return this.filter == null || this.filter == this || this.filter.matches(action, event);
    }

    /**
     * Holds the device monitor through the write; with wait, Object.wait releases it for up to
     * 1000 ms until some code notifies the device. True means the write was accepted for sending,
     * and it is also returned after a timeout. False means there is no characteristic or GATT, or
     * setValue or writeCharacteristic refused.
     */
    public boolean writeValue(ByteWriter data, int writeType, boolean wait) {
        synchronized (device) {
            if (characteristic != null && device.getGatt() != null) {
                characteristic.setWriteType(writeType);
                if (characteristic.setValue(data.toByteArray())) {
                    if (device.getGatt().writeCharacteristic(characteristic)) {
                        if (wait) {
                            try {
                                device.wait(1000L);
                            } catch (InterruptedException e) {
                                // Restores the interrupt flag so callers can still see it.
                                Thread.currentThread().interrupt();
                            }
                        }

                        return true;
                    }
                }

                return false;
            }

            return false;
        }
    }

    void onTick() {
    }

    @Override
    public void onComplete(DeviceAction action) {
        if (this.stepCallback != null && this.stepCallback != this) {
            this.stepCallback.onComplete(action);
        }

    }

    boolean enableNotifications() {
        synchronized (device) {
            if (characteristic != null && device.getGatt() != null) {
                // Local notification is enabled first; the remote side is switched on by the
                // descriptor write below.
                if (device.getGatt().setCharacteristicNotification(characteristic, true)) {
                    Iterator<BluetoothGattDescriptor> iterator = characteristic.getDescriptors().iterator();

                    // look for the Client Characteristic Configuration descriptor
                    while (iterator.hasNext()) {
                        BluetoothGattDescriptor candidate = iterator.next();
                        if (candidate.getUuid().toString().equals("00002902-0000-1000-8000-00805f9b34fb")) {
                            descriptor = candidate;
                            // descriptor is kept even if the write fails. The result is true only
                            // when both setValue and writeDescriptor succeed, and with no matching
                            // descriptor the method returns false.
                            return candidate.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && device.getGatt().writeDescriptor(candidate);
                        }
                    }

                    return false;
                }

                return false;
            }

            return false;
        }
    }

    public void startTimer() {
        // Each call makes a new Timer whose PollTask calls onTick at once and then every 500 ms on
        // the timer thread; onTick here does nothing.
        timer = new Timer();
        timer.schedule(new PollTask(this), 0L, 500L);
    }

    public void stopTimer() {
        // A second call does nothing, since the timer is nulled.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

    }

    @Override
    public String toString() {
        StringBuilder builder = (new StringBuilder()).append("DeviceAction ch=");
        // An empty uuid is used when there is no characteristic.
        String uuid = characteristic != null ? characteristic.getUuid().toString() : "";
        return builder.append(uuid).append(" target=").append(device).append(" applied=").append(applied).append(" completed=").append(completed).append(" noredirect=").append(noRedirect).append(" authRequired=").append(authRequired).toString();
    }
}
