/*
 * Runnable that clears the crash report on the device of the ReportCallback behind the given
 * CrashReportCallback, then reports to that request's listener.
 */
package veldenia.ambi.gateway.bluetooth;

class CallbackRunner implements Runnable {
    final CrashReportCallback owner;

    CallbackRunner(CrashReportCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ReportCallback rc = owner.parent;
        rc.device.clearCrashReport(rc.callback);
    }
}
