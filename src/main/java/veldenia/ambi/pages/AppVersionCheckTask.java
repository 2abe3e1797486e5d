/*
 * Applies the result of an app version lookup to a settings section. It hides the progress bar and
 * shows the fetched version. It then shows a download link, an up-to-date note or a failure
 * message, and finally marks the owner's settings as loaded in every branch.
 */
package veldenia.ambi.pages;

import android.view.View;

import veldenia.ambi.gateway.cloud.Result;
import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

class AppVersionCheckTask
implements Runnable
{
	final ProgressCallback2 section;
	final Result result;
	final Object data;
	AppVersionCheckTask(ProgressCallback2 section, Result result, Object data)
	{
		this.section = section;
		this.result = result;
		this.data = data;
	}

	@Override
	public void run()
	{
		CasaLog.info(this + "checkAppVersion " + result + "data=" + data);
		section.progressBar.setVisibility(View.INVISIBLE);
		if(result == Result.ResultOk && data instanceof String)
		{
			section.titleView.setText(UiUtils.formatVersion((String)data));
			// Plain String ordering is used: any fetched value that sorts after the installed
			// version string counts as newer.
			if(((String)data).compareTo(section.owner.getCasa().getAppVersion()) > 0)
			{
				// The link is the cloud base URL, then /app/download/Android_, then the formatted
				// version with each hyphen turned into an underscore, then .apk.
				String updateUrl = 
					section
					.owner
					.getCasa()
					.getCloudConnector()
					.getBaseUrl()
					+ "/app/download/Android_"
					+ UiUtils
						.formatVersion((String)data)
						.replace('-', '_')
					+ ".apk";
				section.subtitleView.setText(
					UiUtils.formatString(
						section.owner.getCasa(), 
						R.string.settings_update_android, 
						new Object[]{updateUrl}
				));
			}
			else
			{
				section.subtitleView.setText(R.string.settings_uptodate);
			}
		}
		else
		{
			// The title is cleared so no version text stays visible after a failed lookup or a
			// non-string payload.
			section.titleView.setText("");
			section.subtitleView.setText(R.string.settings_failed);
		}
		section.titleView.setVisibility(View.VISIBLE);
		section.subtitleView.setVisibility(View.VISIBLE);
		section.owner.settingsLoaded = true;
	}
}
