/*
 * Aborts each CloudRequest in the given list when run, so a batch of queued or running requests
 * can be dropped from whichever thread runs this task.
 */
package veldenia.ambi.gateway.cloud;

import java.util.ArrayList;

class CancelRequestsTask implements Runnable
{
    final CloudConnector connector;
    final ArrayList list;

    CancelRequestsTask(CloudConnector connector, ArrayList list)
    {
        this.connector = connector;
        this.list = list;
    }

    @Override
    public void run()
    {
        for (CloudRequest cloudRequest : (ArrayList<CloudRequest>)list)
        {
            cloudRequest.abort();
        }
    }
}
