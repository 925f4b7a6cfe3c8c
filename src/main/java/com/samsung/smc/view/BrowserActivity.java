/*
 * Shows a web page in a WebView, taking the address from the launching intent's "url" extra and
 * loading it only for http or https schemes. JavaScript alerts appear in the app's own dialog,
 * page titles go to the action bar, and tel: links open the dialer. The back key walks the WebView
 * history before closing the screen. onCreate must set the layout and action bar before
 * setupWebView, because the WebView lookup and the title callback rely on both.
 */
package com.samsung.smc.view;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.samsung.smc.R;

import app.common.SmcLog;
import app.dialog.SmcDialog;

import androidx.appcompat.app.ActionBar;

public class BrowserActivity extends WebContentActivity {
	private WebView browserWebView;

	private ActionBar actionBar;

	private void setupWebView() {
		browserWebView = findViewById(R.id.browser_webview);

		WebSettings webSettings = browserWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// LOAD_NO_CACHE fetches pages from the network each time rather than from the cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setDomStorageEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDatabaseEnabled(true);
		webSettings.setAllowFileAccess(false);
		webSettings.setAllowContentAccess(true);

		webSettings.setUseWideViewPort(true);

		browserWebView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				SmcDialog dialog = new SmcDialog.SmcDialogBuilder(BrowserActivity.this)
						.setTitle(R.string.message)
						.setIconResource(R.drawable.ic_alert)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										result.confirm();
									}
								})
						.setCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										result.cancel();
									}
								}).create();
				dialog.show();
				return true;
			}

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);

				// Empty titles are ignored and the previous title stays; at first that is the
				// empty string set in onCreate.
				if (!TextUtils.isEmpty(title)) {
					actionBar.setTitle(title);
				}
			}
		});

		browserWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				SmcLog.info("BrowserActivity", "shouldOverrideUrlLoading VERSION_CODES.N");
				// Newer platforms call the request overload, which forwards to the string overload
				// so both paths share the same handling.
				return shouldOverrideUrlLoading(view, request.getUrl().toString());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				SmcLog.info("BrowserActivity", "shouldOverrideUrlLoading");

				Uri externalUri = Uri.parse(url);
				final String scheme = externalUri.getScheme();
				final String host = externalUri.getHost();

				// tel: links go to the dialer and return true, so the WebView does not try to load
				// them. Every other URL keeps the default handling.
				if ("tel".equalsIgnoreCase(scheme)) {
					Intent externalIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					startActivity(externalIntent);
					return true;
				}

				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		final String reqUrl = getIntent().getStringExtra("url");
		// A missing URL, or one without an http or https scheme such as file: or javascript:,
		// leaves the WebView blank.
		if (!TextUtils.isEmpty(reqUrl) && isWebUrl(reqUrl)) {
			browserWebView.loadUrl(reqUrl);
		}
	}

	private static boolean isWebUrl(String url) {
		final String scheme = Uri.parse(url).getScheme();
		return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
	}

	@Override
	public void onBackPressed() {
		// canGoBack reflects the WebView's own history, so back returns to earlier pages before
		// finish is reached.
		if (browserWebView.canGoBack()) {
			browserWebView.goBack();
		} else {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);

		actionBar = getSupportActionBar();
		actionBar.setTitle("");

		setupWebView();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.browser_actions, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		// The close action finishes the screen at once, whatever the WebView history holds.
		case R.id.browser_actions_close:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

}
