/*
 * Posts networkWasSynced on the task's scene model and then asks the task's owner to sync the next
 * of its scenes, in that order.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.EventType;

class NetworkSyncRunnable implements Runnable
{
    final SceneLoadCallback task;

    NetworkSyncRunnable(SceneLoadCallback task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        task.sceneModel.dispatchSignal(EventType.networkWasSynced, task.sceneModel);
        task.owner.syncNext(task.scenes);
    }
}
