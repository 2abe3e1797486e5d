/*
 * Shows a web page inside a popup and chooses its address from whichever setter ran before
 * onSetup: the update data, a firmware index, a page name, or none. onSetup builds a localized
 * address under the cloud base URL, loads it with JavaScript on, and registers the WebView with
 * the UI; onDestroyView unregisters it. The back button either closes the page and reopens the
 * update dialog, steps back in the web history, or closes the page. When the update data is marked
 * forced, back does nothing. The address is chosen once in onSetup, so the setters must be called
 * before it.
 */
package veldenia.ambi.pages;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

public class AboutPage extends PopupFragment implements View.OnClickListener {
    /**
     * Copy of the update data with "version" removed. When non-null, it selects the app release
     * notes and changes what back does.
     */
    private JSONObject aboutJson;
    /**
     * Firmware index counted from 1, where 0 means not set; getFirmwareVersion receives index - 1,
     * so 1 reads entry 0.
     */
    private int firmwareIndex;
    private String pageName;
    WebView webView;

    @Override
    @SuppressLint({"SetJavaScriptEnabled"})
    void onSetup() {
        View V = getView();
        if (V != null) {
            V.setBackgroundColor(UiUtils.getResources(getCasa()).getColor(R.color.lightbackground));
            this.webView = (WebView) V.findViewById(R.id.about);
            int vendor = getCasa().getDomain().getVendorId();
            getCasa().getUi().changeTheme(vendor);
            // Stays "en" when there is no configuration or the locale list is empty.
            String language = "en";
            Configuration configuration = UiUtils.getResources(getCasa()).getConfiguration();
            if (configuration != null) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    language = configuration.locale.getLanguage();
                } else {
                    LocaleList localeList = configuration.getLocales();
                    if (localeList.size() > 0) {
                        language = localeList.get(0).getLanguage();
                    }
                }
            }
            String url;
            // Precedence is update data, then firmware index, then page name, then the plain about
            // index; only the first that applies is used.
            if (this.aboutJson != null) {
                // Locale.UK keeps the %d vendor digits in ASCII whatever the device locale is.
                url = String.format(Locale.UK, "%s/about/releasenotes.html?l=%s&platform=android&version=%s&vendor=%d", getCasa().getCloudConnector().getBaseUrl(), language, getCasa().getAppVersion(), Integer.valueOf(vendor));
            } else if (this.firmwareIndex > 0) {
                url = String.format(Locale.UK, "%s/about/releasenotes.html?l=%s&platform=firmware&version=%s&vendor=%d", getCasa().getCloudConnector().getBaseUrl(), language, UiUtils.getFirmwareVersion(this.firmwareIndex - 1), Integer.valueOf(vendor));
            } else if (this.pageName != null) {
                // Full addresses are loaded as given; otherwise the name is a page under /about/,
                // e.g. "terms" becomes <base>/about/terms.html?l=...
                if (this.pageName.startsWith("http")) {
                    url = this.pageName;
                } else {
                    url = String.format(Locale.UK, "%s/about/%s.html?l=%s&platform=android&version=%s&vendor=%d", getCasa().getCloudConnector().getBaseUrl(), this.pageName, language, getCasa().getAppVersion(), Integer.valueOf(vendor));
                }
            } else {
                url = String.format(Locale.UK, "%s/about/?l=%s&platform=android&vendor=%d", getCasa().getCloudConnector().getBaseUrl(), language, Integer.valueOf(vendor));
            }
            CasaLog.info(this + "url=" + url);
            this.webView.loadUrl(url);
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.setWebViewClient(new WebPageViewClient(this, url));
            // The chrome client is attached only when the window has the progress feature.
            if (getCasa().getWindow().hasFeature(Window.FEATURE_PROGRESS)) {
                this.webView.setWebChromeClient(new AboutWebChromeClient(this));
            }
            // The tag lets code that holds only the view find this page.
            this.webView.setTag(this);
            getCasa().getUi().setWebView(this.webView);
        }
    }

    public boolean updateWindowBackground() {
        // Back and window handling stay active unless the update data carries forced=true; a
        // missing key counts as false.
        return this.aboutJson == null || !this.aboutJson.optBoolean("forced", false);
    }

    public void setAboutData(JSONObject data) {
        try {
            // A round trip through text gives a separate object, so removing "version" leaves the
            // caller's data alone. On a parse error, aboutJson keeps its previous value.
            this.aboutJson = new JSONObject(data.toString());
            this.aboutJson.put("version", null);
        } catch (JSONException e) {
            CasaLog.error(this + "init " + e, e);
        }
    }

    public void setPageName(String name) {
        this.pageName = name;
    }

    @Override
    public View createChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        CasaLog.info(this + "onCreateView ");
        return inflater.inflate(R.layout.about, container, false);
    }

    public void setFirmwareIndex(int index) {
        this.firmwareIndex = index;
    }

    @Override
    public boolean updateNavigation(boolean top) {
        if (!super.updateNavigation(top)) {
            return false;
        }
        PageActionBar helper = getActionBarHelper();
        if (helper != null) {
            helper.clearAll(false);
            // Uses the loaded page's title once onSetup has created the WebView; before that it
            // uses the about title resource.
            helper.setTitleText(this.webView != null ? this.webView.getTitle() : UiUtils.getString(getCasa(), R.string.about_title));
            // The "back" tag is what onClick checks for.
            helper.setLeft(UiUtils.getString(getCasa(), R.string.btn_back), "back", UiUtils.getDrawable(getCasa(), R.drawable.icon_back), this, Boolean.valueOf(updateWindowBackground()));
        }
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getCasa().getUi().setWebView(null);
    }

    @Override
    public void onClick(View v) {
        if (v.getTag() == "back" && updateWindowBackground()) {
            // With update data, back returns to the update dialog instead of walking the web
            // history.
            if (this.aboutJson != null) {
                UiUtils.closePage(getCasa(), getParentPopup(), this);
                getCasa().getUi().showUpdateDialog(this.aboutJson);
            } else if (this.webView.canGoBack()) {
                this.webView.goBack();
            } else {
                UiUtils.closePage(getCasa(), getParentPopup(), this);
            }
        }
    }

    @Override
    public String toString() {
        return "AboutPage: activity=" + getActivity() + " ";
    }
}
