/*
 * Handles the outcome of a cloud state change for a DelayedCloudRunnable's updater. Any open
 * dialog is dismissed first. Then success opens the connection, and failure shows an OK dialog
 * with the cloud-update failure message.
 */
package veldenia.ambi.pages;

import veldenia.ambi.model.StateListener;
import veldenia.regent.R;

class CloudSyncCallback implements StateListener
    {
        final DelayedCloudRunnable owner;

        CloudSyncCallback(DelayedCloudRunnable owner)
        {
            this.owner = owner;
        }

        public void onStateChanged(boolean success)
        {
            if (owner.updater.dialog != null)
            {
                owner.updater.dialog.dismiss();
                owner.updater.dialog = null;
            }

            if (success)
            {
                owner.updater.openConnection();
            }
            else
            {
                owner.updater.showOkDialog(R.string.msg_failedToUpdateWithCloud);
            }
        }
    }
