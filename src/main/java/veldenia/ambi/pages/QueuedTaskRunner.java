package veldenia.ambi.pages;

class QueuedTaskRunner implements Runnable
{
  QueuedTaskRunner(PairingCallback2 callback)
  {
    task=callback;
  }
  @Override
  public void run()
  {
    // The task that just finished is the one held in the owner's state.
    NearbyDevicesPage.PairTask t=task.owner.state;
    NearbyDevicesPage.PairTask nextTask=null;

    // Stop the progress on the finished row
    t.row.stopAnimation();

    t.owner.selectedRow=t.row;
    t.owner.clearSelection();

    // Remove the finished task and take the next queued one
    synchronized (t.owner.pendingPairs)
    {
      // The finished task is removed under the list lock, and the head of the list becomes the
      // next task.
      t.owner.pendingPairs.remove(t);
      if (t.owner.pendingPairs.size()>0)
        nextTask=t.owner.pendingPairs.get(0);
    }
    // The next task is started outside the lock.
    if (nextTask!=null)
    {
      // Ok, queued request as the next, start it now
      nextTask.start();
    }
    else
    {
      // No running, no queued task
      t.owner.connector.setNetworkDisabled(false);
    }
  }
  final PairingCallback2 task;
}
