/*
 * Shows a full-screen WebView with JavaScript enabled. When ShareFragment's preferences hold an
 * account name, that name is filled into the page's mc-EMAIL field once loading finishes. onCreate
 * builds the WebView and passes the stored name to loadPage, which installs the page-finished hook
 * before starting the load.
 */
package com.renlario.stickman;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renlario.stickman.editor2.BaseActivity;
import com.renlario.stickman.features.share.ShareFragment;

import org.json.JSONObject;

public class EmailSubActivity extends BaseActivity {

    private static final String TAG = "emailAct";

    private static final String[] mAccountPermission =
            new String[]{ "android.permission.GET_ACCOUNTS" };
    private static final int REQUEST_PERMISSION_ACCOUNT = 1;

    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mWebView = new WebView(this);

        setContentView(mWebView);

        WebSettings settings;

        mWebView.setWebChromeClient(new WebChromeClient());

        settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);

        // A missing "account_name" pref gives null, which loadPage treats like an empty name, so
        // the page loads without prefilling.
        loadPage(ShareFragment.prefs().getString("account_name", null));
    }

    private void loadPage(@Nullable String accountName) {
        if (!TextUtils.isEmpty(accountName)) {
            // the account name is quoted as a JS string literal so it cannot break out of the script
            StringBuilder sb = new StringBuilder();
            sb.append("javascript:");
            sb.append("document.getElementById('mc-EMAIL').value = ").append(JSONObject.quote(accountName)).
                    append(";");
            String js = sb.toString();

            // The client is set before loadUrl so onPageFinished already fires for the first load,
            // and it runs the script again on every later page finish in this WebView.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url)
                {
                    super.onPageFinished(view, url);
                    // The empty callback discards whatever the script returns.
                    view.evaluateJavascript(js, s -> {});
                }
            });
        }

        mWebView.loadUrl("https://www.google.com");
    }
}
