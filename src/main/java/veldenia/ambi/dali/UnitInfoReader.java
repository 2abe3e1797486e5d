/*
 * Reads a DaliDevice's operating, failure and memory-bank data through a DaliRequest queue bound
 * to the device's unit. Each read queues its requests and then a completion that runs the caller's
 * continuation. The parse methods take a chunk whose first byte sits at a given bank offset. They
 * decode only fields the chunk fully covers, store them in the device's DeviceProperties and
 * report each one to the listener.
 */
package veldenia.ambi.dali;

import veldenia.ambi.gateway.bluetooth.DaliRequest;
import veldenia.ambi.model.DeviceProperties;
import veldenia.ambi.util.UiUtils;

import java.util.Locale;

public class UnitInfoReader implements DaliDevice.DaliOperations
{
    DaliDevice device;
    private DaliDevice.DaliListener listener;
    /**
     * Created on first use by getQueue. cancel clears it, so a later read starts a fresh queue.
     */
    private DaliRequest queue;

    public UnitInfoReader(DaliDevice device, DaliDevice.DaliListener listener)
    {
        this.listener = listener;
        this.device = device;
    }

    /**
     * With a queue, then runs after the requests queued so far. Without a queue, as in complete,
     * the callback fires at once with a null request. A null then queues nothing.
     */
    private void runThen(DaliRequest queue, Runnable then)
    {
        if (then != null)
        {
            DaliRequest.RequestCallback callback = new RunnableCallback(this, then);

            if (queue != null)
            {
                queue.queueCompletion(callback);
            }
            else
            {
                callback.onComplete(null);
            }
        }
    }

    void notifyListener(String key, Object value)
    {
        if (listener != null)
        {
            listener.onProperty(device, key, value);
        }
    }

    private DaliRequest getQueue()
    {
        if (queue == null)
        {
            queue = new DaliRequest(device.getUnit(), null);
        }
        return queue;
    }

    // Parse gear operating statistics and per-channel failure flags and counters
    final void parseFailureStats(byte[] data, int offset)
    {
        final int first = 3;
        final int last = 28;
        // Limiting offset to 28 keeps the index 28 - offset below non-negative, though that check
        // tests only dataEnd.
        if (offset < first || offset > last || data == null || data.length == 0)
        {
            return;
        }
        int dataEnd = data.length + offset - 1;

        DeviceProperties.ChannelIndices indices = device.getDetails().fixtures;

        // Values at or above each field's all-ones-minus-one pattern are skipped, so a skipped
        // field keeps its earlier value in indices.
        if (offset <= 4 && dataEnd >= 7)
        {
            long value = UiUtils.readUnsigned(data, 4 - offset, 4);

            if (value < 0xfffffffeL)    // ffffffff and fffffffe are n/a
            {
                indices.operatingTime = (int)value;

                notifyListener("operating_time", indices.operatingTime);
            }
        }

        if (offset <= 8 && dataEnd >= 10)
        {
            long value = UiUtils.readUnsigned(data, 8 - offset, 3);

            if (value < 0xfffffe)        // ffffff and fffffe are n/a
            {
                indices.systemStarts = (int)value;

                notifyListener("system_starts", indices.systemStarts);
            }
        }

        if (offset <= 14 && dataEnd >= 14)
        {
            long value = UiUtils.readUnsigned(data, 14 - offset, 1);

            if (value < 0xfe)    // ff and fe are n/a
            {
                indices.outputPowerP = (int)value;

                notifyListener("output_power_p", indices.outputPowerP);
            }
        }
        if (offset <= 27 && dataEnd >= 27)
        {
            long value = UiUtils.readUnsigned(data, 27 - offset, 1);
            if (value > 0 && value < 0xfe)     // 0, fe and ff are n/a
            {
                // The temperature is stored with 60 subtracted, so a raw 85 gives 25.
                indices.temperature = (int) value - 60;

                notifyListener("temperature", indices.temperature);
            }
        }
        if (dataEnd >= 28)
        {
            long value = UiUtils.readUnsigned(data, 28 - offset, 1);

            if (value < 0xfe)    // ff and fe are n/a
            {
                indices.outputCurrentP = (int)value;

                notifyListener("output_current_p", indices.outputCurrentP);
            }
        }

        int failureStatus = 0;
        int failureCount = 0;

        // Six channels use byte pairs from 15 to 26. For channel ch, the flag byte is 15 + 2ch and
        // the count byte follows. A flag of exactly 1 sets bit ch. The counts below 0xfe are
        // summed into failure_count.
        for (int ch = 0; ch < 6; ++ch)
        {
            final int re = 15 + ch * 2;
            final int bi = re + 1;

            if (offset <= re && dataEnd >= re)
            {
                long flag = UiUtils.readUnsigned(data, re - offset, 1);

                if ((int)flag == 1)
                {
                    failureStatus |= (1 << ch);
                }

                if (offset <= bi && dataEnd >= bi)
                {
                    long value = UiUtils.readUnsigned(data, bi - offset, 1);

                    if (value < 0xfe)    // ff and fe are n/a
                    {
                        indices.channels[ch] = (int)value;

                        failureCount += value;
                    }
                }
            }
        }
        // Both totals are reported even when no channel byte was covered, which gives 0 for each.
        indices.failureStatus = failureStatus;

        notifyListener("failure_status", failureStatus);
        notifyListener("failure_count", failureCount);
    }

    // Parse lamp statistics and per-channel lamp failure flags and counters
    final void parseLampStats(byte[] data, int offset)
    {
        // Offsets run from 3 to 0x20. Each field is again read only when the chunk covers all its
        // bytes.
        if (offset < 3 || offset > 0x20)
        {
            return;
        }
        if (data == null || data.length == 0)
        {
            return;
        }
        int dataEnd = data.length + offset - 1;

        DeviceProperties.SlotIndices indices = device.getDetails().slots;

        if (offset <= 14 && dataEnd >= 17)
        {
            long value = UiUtils.readUnsigned(data, 14 - offset, 4);

            if (value < 0xfffffffeL)    // ffffffff and fffffffe are n/a
            {
                indices.lampTime = (int)value;

                notifyListener("lamp_time", indices.lampTime);
            }
        }

        if (offset <= 7 && dataEnd >= 9)
        {
            long value = UiUtils.readUnsigned(data, 7 - offset, 3);

            if (value < 0xfffffe)        // ffffff and fffffe are n/a
            {
                indices.lampStarts = (int)value;

                notifyListener("lamp_starts", indices.lampStarts);
            }
        }

        if (offset <= 27 && dataEnd >= 27)
        {
            long value = UiUtils.readUnsigned(data, 27 - offset, 1);

            if (value > 0 && value < 0xfe)
            {
                // As with gear temperature, raw 0, 0xfe and 0xff are skipped and 60 is subtracted.
                indices.lampTemperature = (int)value - 60;

                notifyListener("lamp_temperature", indices.lampTemperature);
            }
        }

        if (offset <= 21 && dataEnd >= 22)
        {
            long value = UiUtils.readUnsigned(data, 21 - offset, 2);

            if (value < 0xfffe)
            {
                indices.outputCurrent = (int)value;

                notifyListener("output_current", indices.outputCurrent);
            }
        }

        if (offset <= 19 && dataEnd >= 20)
        {
            long value = UiUtils.readUnsigned(data, 19 - offset, 2);

            if (value < 0xfffe)
            {
                indices.outputVoltage = (int)value;

                notifyListener("output_voltage", indices.outputVoltage);
            }
        }

        int failureStatus = 0;
        int powerSum = 0;

        // Five channels use pairs from 0x16 to 0x1F. The flag at 0x16 + 2ch sets bit ch when it
        // equals 1, and the level after it is stored and summed into lamp_failure_count.
        for (int ch = 0; ch < 5; ++ch)
        {
            final int re = 0x16 + ch * 2;
            final int bi = re + 1;

            if (offset <= re && dataEnd >= re)
            {
                long flag = UiUtils.readUnsigned(data, re - offset, 1);

                if ((int)flag == 1)
                {
                    failureStatus |= (1 << ch);
                }

                if (offset <= bi && dataEnd >= bi)
                {
                    long value = UiUtils.readUnsigned(data, bi - offset, 1);

                    if (value < 0xfe)
                    {
                        indices.levels[ch] = (int)value;

                        powerSum += value;
                    }
                }
            }
        }
        indices.lampFailureStatus = failureStatus;

        notifyListener("lamp_failure_status", failureStatus);
        notifyListener("lamp_failure_count", powerSum);
    }

    @Override
    public void cancel()
    {
        // Cancels the queued requests and forgets the queue, so the next read builds a new
        // DaliRequest.
        if (queue != null)
        {
            queue.cancel();
            queue = null;
        }
    }

    @Override
    public void setListener(DaliDevice.DaliListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void readOperatingStats(Runnable then)
    {
        final DaliRequest queue = getQueue();
        final int index = device.getIndex();

        DeviceProperties details = device.getDetails();

        // The callback gets the device's DeviceProperties along with this reader.
        queue.queueWithResponse(index, 0xca, 4, 12, new EnergyNotifyCallback(this, details));

        runThen(queue, then);
        queue.hasPending();
    }

    void parseManufactureDate(byte[] data, int offset)
    {
        if (data == null || data.length == 0)
        {
            return;
        }
        // Uses the same offset scheme as parseFailureStats: endOffset is the bank position of the
        // chunk's last byte.
        int endOffset = data.length + offset - 1;

        // When the chunk starts at or before 17 and reaches 18, a value other than 3 at 18 stops
        // parsing before anything is reported.
        if (offset <= 17 && endOffset >= 18)
        {
            if (data[18 - offset] != 3)
            {
                return;
            }
        }

        if (offset <= 60 && endOffset >= 60)
        {
            String model = UiUtils.readString(data, 60 - offset, 60);

            notifyListener("model", model);
        }

        if (offset <= 19 && endOffset >= 20)
        {
            int year = data[19 - offset] & 0xff;
            byte week = data[20 - offset];
            String date;

            DeviceProperties.DeviceIdentity identity = device.getDetails().identity;

            identity.year = year;
            identity.week = week;

            // Years of 100 and above store year and week but report a null date. For example, year
            // 21 with week 7 gives "2021:07".
            if (year >= 100)
            {
                date = null;
            }
            else
            {
                date = String.format(Locale.US, "%d:%02d", 2000 + year, (int) week);
            }
            if (date != null)
            {
                identity.manufactureDate = date;
            }
            notifyListener("manufacture_date", date);
        }
    }

    @Override
    public void readFailureStatus(Runnable then)
    {
        final DaliRequest queue = getQueue();

        int parent = device.getIndex();

        queue.queueWithResponse(parent, 0xce, 7, 24, new Packet7Callback(this));

        runThen(queue, then);
        queue.hasPending();
    }

    @Override
    public void readMemBanks(Runnable then)
    {
        final DaliRequest queue = getQueue();

        int parent = device.getIndex();

        // A stored bank 1 is replayed from storage instead of being read from the gear. Either way
        // it comes before the second request, and the continuation runs last.
        byte[] cached = device.readMemBank(1);
        if (cached != null)
        {
            queue.queueCompletion(new ByteArrayCallback(this, cached));
        }
        else
        {
            queue.queueWithResponse(parent, 0x01, 60, 60, new Packet60Callback(this));
        }
        queue.queueWithResponse(parent, 0xCD, 4, 25, new Packet4Callback(this));

        runThen(queue, then);
        queue.hasPending();
    }

    @Override
    public void complete(Runnable then)
    {
        // No requests are queued, so then runs at once through a null-request callback.
        runThen(null, then);
    }
}
