/*
 * Timer job that has the stream check its wires, only while the stream's timerTask is set.
 */
package veldenia.ambi.gateway.remote;

import java.util.TimerTask;

class KeepAliveTask extends TimerTask {
    final CloudStream stream;
    KeepAliveTask(CloudStream stream) { this.stream = stream; }
    @Override public void run() { if (stream.timerTask != null) { stream.checkWires(); } }
}
