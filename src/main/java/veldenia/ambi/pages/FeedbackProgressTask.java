/*
 * Runs on the UI thread for each progress report that GatewayInfoCallback receives: it updates the
 * FeedbackPage status text and, for any report carrying a result, sends the feedback.
 */
package veldenia.ambi.pages;

import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import org.json.JSONObject;

class FeedbackProgressTask implements Runnable
    {
        final GatewayInfoCallback owner;
        final float progress;
        final JSONObject result;

        FeedbackProgressTask(GatewayInfoCallback owner, float progress, JSONObject result)
        {
            this.owner = owner;
            this.progress = progress;
            this.result = result;
        }

        public void run()
        {
            // Progress is a fraction cast to an integer percent, which truncates, so 0.426 shows
            // 42 and 0.999 shows 99.
            owner.owner.showStatus(UiUtils.formatString(owner.owner.getActivity(), R.string.feedback_retrievingInfo, (int)(progress * 100.0f)));
            if (result != null)
                owner.owner.sendFeedback(owner.name, owner.value, owner.flag, result);
        }
    }
