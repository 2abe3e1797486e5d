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

        /**
         * Always dismisses and clears the dialog first. Then opens the connection on success, or
         * shows the cloud update failure message.
         */
        public void onStateChanged(boolean success)
        {
            if (owner.owner.dialog != null)
            {
                owner.owner.dialog.dismiss();
                owner.owner.dialog = null;
            }

            if (success)
            {
                owner.owner.openConnection();
            }
            else
            {
                owner.owner.showOkDialog(R.string.msg_failedToUpdateWithCloud);
            }
        }
    }
