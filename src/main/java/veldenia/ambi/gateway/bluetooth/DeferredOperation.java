/*
 * Wraps UpdateProcess.sendNextBlock for one action in a Runnable, so the call can be handed on and
 * executed later.
 */
package veldenia.ambi.gateway.bluetooth;

/**
 * Sends the next block for the given operation.
 */
class DeferredOperation implements Runnable
{
    final UpdateProcess owner;
    final DeviceAction operation;

    DeferredOperation(UpdateProcess owner, DeviceAction operation)
    {
        this.owner = owner;
        this.operation = operation;
    }

    @Override
    public void run()
    {
        owner.sendNextBlock(operation);
    }
}
