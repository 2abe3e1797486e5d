/*
 * Judges the answer to each DT command queued by the vendor probe and reports it to the owner's
 * listener. Success appends the DT id to the shared builder and also reports device_type.
 * Afterwards the owner's request buffers and status are cleared, so the next queued command starts
 * clean.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;

/**
 * Callback to process result of a DALI command aimed at detecting the vendor of the device.
 */
class DetectVendorCallback implements DaliRequest.RequestCallback {
    final DaliProcessor owner;
    final int address;
    final StringBuilder builder;

    DetectVendorCallback(DaliProcessor owner, int address, StringBuilder builder) {
        this.owner = owner;
        this.address = address;
        this.builder = builder;
    }

    @Override
    public void onComplete(DaliRequest request) {
        // The address field holds the DT id passed in, so id 8 yields key DT8 and value 8.
        String key = "DT" + address;
        String value = String.valueOf(address);

        boolean ok;
        // Three outcomes: an Ok status means supported; a status at or below the NoResponse code
        // with non-empty data means not supported; anything else is logged as an error. Only Ok
        // counts as supported.
        if (request.getStatus() == DaliRequest.DaliRequestStatus.DALI_RequestStatus_Ok.getCode()) {
            CasaLog.info("Check DT" + address + ": supported [v:" + UiUtils.formatVersion(request.getRequestData()) + "]");
            builder.append("DT").append(address);
            ok = true;
        } else if (request.getStatus() <= DaliRequest.DaliRequestStatus.DALI_RequestStatus_NoResponse.getCode() &&
                request.getRequestData() != null && request.getRequestData().length != 0) {
            CasaLog.info("Check DT" + address + ": not supported");
            ok = false;
        } else {
            CasaLog.info("ERR checking DT" + address);
            ok = false;
        }

        if (ok && owner.listener != null) {
            owner.listener.onProperty(owner.unit, "device_type", value);
        }
        if (owner.listener != null) {
            owner.listener.onProperty(owner.unit, key, ok);
        }
        owner.request.initBuffers();
        owner.request.clearStatus();
    }
}
