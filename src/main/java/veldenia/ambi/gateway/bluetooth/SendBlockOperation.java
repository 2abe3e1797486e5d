/*
 * Streams the update process's current block to the device in three kinds of frames. A begin frame
 * holds byte 2 and 16 stream bytes, fragment frames hold byte 3 and up to MTU minus 4 bytes, and a
 * commit frame holds byte 4. Any build or write failure fails the transport and finishes the
 * action. Afterwards, matches wakes a waiting thread on each write completion. A notify value then
 * either advances blockIndex and loads the next block, repeats the current index, or fails the
 * transport.
 */
package veldenia.ambi.gateway.bluetooth;

import veldenia.ambi.util.ByteWriter;
import veldenia.ambi.util.CasaLog;

import java.io.IOException;

/**
 * Operation used to write a block of data as begin, fragment and commit frames.
 */
class SendBlockOperation extends DeviceAction
{
    final UpdateProcess transport;

    SendBlockOperation(UpdateProcess transport, BluetoothGatewayDevice device)
    {
        super(device);
        this.transport = transport;
    }

    @Override
    public void onRequest(DeviceAction action)
    {
        // One writer sized to the MTU is reused for every frame by resetting it.
        ByteWriter writer = new ByteWriter(action.device.getMtu());
        try
        {
            // begin
            writer.writeByte(2);
            // The begin frame consumes the first 16 bytes of blockStream, so fragments start after
            // them.
            transport.blockStream.writeBytesTo(writer, 16);
        }
        catch (IOException ex)
        {
            CasaLog.error(transport + " sendBlock BEGIN " + ex, ex);
            transport.fail(action);
            action.device.finishAction(action, true);
            return;
        }

        if (!action.writeValue(writer, 1, true))
        {
            transport.fail(action);
            action.device.finishAction(action, true);
            CasaLog.info(transport + " sendBlock BEGIN failed");
            return;
        }

        // fragments
        int bytesPerFrame = action.device.getMtu() - 4;
        int frameCount = 0;
        while (true)
        {
            try
            {
                int remain = transport.blockStream.available();
                if (remain == 0)
                {
                    break;
                }

                // Each fragment carries at most MTU minus 4 bytes. For example, an MTU of 23 gives
                // 19, so 45 remaining bytes go out as 19, 19 and 7, and the loop stops when
                // available() returns 0.
                int writing = remain > bytesPerFrame ? bytesPerFrame : remain;

                writer.reset();

                writer.writeByte(3);
                transport.blockStream.writeBytesTo(writer, writing);
            }
            catch (IOException ex)
            {
                CasaLog.error(transport + " sendBlock FRAGMENT creation " + ex, ex);
                transport.fail(action);
                action.device.finishAction(action, true);
                return;
            }

            if (!action.writeValue(writer, 1, true))
            {
                transport.fail(action);
                action.device.finishAction(action, true);
                CasaLog.info(transport + " sendBlock FRAGMENT " + frameCount + " failed");
                return;
            }

            // frameCount is used only in the failure log.
            frameCount++;
        }

        // commit
        writer.reset();
        try
        {
            // The commit frame is the single byte 4. After it, the action waits in matches for the
            // notify value.
            writer.writeByte(4);
        }
        catch (IOException ex)
        {
            CasaLog.error(transport + " sendBlock COMMIT " + ex, ex);
            transport.fail(action);
            action.device.finishAction(action, true);
            return;
        }

        if (!action.writeValue(writer, 1, true))
        {
            transport.fail(action);
            action.device.finishAction(action, true);
            CasaLog.info(transport + " sendBlock COMMIT failed");
        }
    }

    @Override
    public boolean matches(DeviceAction action, DeviceEvent event)
    {
        // A write completion on the action's characteristic wakes one thread waiting on the
        // device's monitor.
        if (action.characteristic == event.characteristic && event.type == BluetoothEvent.Event_didWriteValueForCharacteristic)
        {
            synchronized (action.device)
            {
                action.device.notify();
            }

            // Returning false keeps the operation waiting for the notify response.
            return false;
        }

        int[] value = new int[1];
        if (transport.consumeNotifyValue(action, event, value))
        {
            // For example, with blockIndex 4: a value of 5 moves to 5 and loads the next block, a
            // value of 4 changes nothing, and any other value fails.
            if (value[0] == transport.blockIndex + 1)
            {
                transport.blockIndex++;
                transport.loadNextBlock();
            }
            else if (value[0] != transport.blockIndex)
            {
                // 0xFFFD is only logged differently; it fails the same way as any other unexpected
                // value.
                if (value[0] == 0xFFFD)
                {
                    CasaLog.info(transport + "sendBlock accept failure");
                }
                else
                {
                    CasaLog.info(transport + "sendBlock accept unknown " + value[0]);
                }

                transport.fail(action);
                return true;
            }
            // Both an advanced index and a repeated index schedule the next callback for the
            // action.
            transport.scheduleCallback(action);
            return true;
        }

        return false;
    }

    @Override
    public void onComplete(DeviceAction action)
    {
        // Reached when no notify value ends the action in time.
        transport.onTimeout(action);
    }
}
