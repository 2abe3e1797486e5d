/*
 * Receives progress reports and keeps the name, value and flag that FeedbackPage.sendFeedback
 * later needs. It hands each report to the UI thread as a FeedbackProgressTask, where the page's
 * views are updated.
 */
package veldenia.ambi.pages;

import org.json.JSONObject;

import veldenia.ambi.gateway.bluetooth.ProgressListener;

class GatewayInfoCallback implements ProgressListener
    {
        final FeedbackPage owner;
        final String name;
        final String value;
        final boolean flag;

        GatewayInfoCallback(FeedbackPage owner, String name, String value, boolean flag)
        {
            this.owner = owner;
            this.name = name;
            this.value = value;
            this.flag = flag;
        }

        public void onProgress(float progress, JSONObject result)
        {
            owner.getActivity().runOnUiThread(new FeedbackProgressTask(this, progress, result));
        }
    }
