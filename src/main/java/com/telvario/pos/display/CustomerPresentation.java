package com.telvario.pos.display;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Presentation;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.Bridge;
import com.getcapacitor.WebViewLocalServer;

/**
 * The customer-facing screen, rendered in a WebView on a secondary display.
 *
 * <ul>
 *   <li>requests are served by the bridge's Capacitor local server, like the cashier WebView;</li>
 *   <li>the page is confined to the app's own host — every other navigation is refused;</li>
 *   <li>the only way back from the page is the "TelvarioDisplayHost" object, carrying strings.</li>
 * </ul>
 */
final class CustomerPresentation extends Presentation {

	/** Receives messages posted by the screen page. */
	public interface Listener {

		void onScreenMessage(String json);
	}

	private final Bridge bridge;

	private final Listener listener;

	private WebView web;

	/** Address of the customer screen page under the app's base URL. */
	public static String screenUrl(String appUrl) {

		String base = (appUrl != null) ? appUrl : "http://localhost/";
		if (!base.endsWith("/")) {
			base = base + "/";
		}
		return base + "display/screen";
	}

	public CustomerPresentation(Activity activity, Display display, Bridge bridge, Listener listener) {

		super(activity, display);
		this.bridge = bridge;
		this.listener = listener;
	}

	/** Evaluates a script in the screen's page, if it is loaded. */
	public void evaluate(String js) {
		if (web != null) {
			web.evaluateJavascript(js, null);
		}
	}

	@Override
	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Not focusable, so keys and input focus stay with the cashier window. Not cancelable, so
		// the back key cannot dismiss the screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		setCancelable(false);

		// The host comes from the same URL that is loaded, so the page's own navigations always
		// match it.
		final String appHost = Uri.parse(screenUrl(bridge.getAppUrl())).getHost();

		web = new WebView(getContext());
		web.setBackgroundColor(Color.WHITE);
		WebSettings s = web.getSettings();
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		s.setMediaPlaybackRequiresUserGesture(false);
		s.setAllowFileAccess(false);
		web.setWebViewClient(new WebViewClient() {

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
				WebViewLocalServer local = bridge.getLocalServer();
				// Every request goes through the bridge's local server. A null result lets the
				// WebView load the request itself.
				return local.shouldInterceptRequest(request);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Returning true cancels the navigation, so only URLs on the app's host are
				// followed.
				return !appHost.equals(request.getUrl().getHost());
			}
		});
		web.addJavascriptInterface(new Object() {

			@JavascriptInterface
			public void post(String json) {
				// This runs on a WebView background thread, not the main thread. The listener must
				// hop threads itself.
				listener.onScreenMessage(json);
			}
		}, "TelvarioDisplayHost");
		setContentView(web);

		web.loadUrl(screenUrl(bridge.getAppUrl()));
	}

	@Override
	public void onDetachedFromWindow() {

		if (web != null) {
			// Nulling the WebView turns later evaluate and reload calls into no-ops.
			web.destroy();
			web = null;
		}
		super.onDetachedFromWindow();
	}

	/** Reloads the screen page in place. */
	public void reload() {
		if (web != null) {
			web.loadUrl(screenUrl(bridge.getAppUrl()));
		}
	}
}
