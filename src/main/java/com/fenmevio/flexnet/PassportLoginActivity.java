/*
 * Hosts a passport sign-in page in a WebView and hands the resulting ticket to the standard login
 * screen. Every page request without a "ticket" query parameter is taken away from the WebView and
 * fetched by RetrievePageTask on a background thread, sending the CallingApplication cookie,
 * following redirects and copying Set-Cookie values into the shared CookieManager. The fetched
 * HTML is then shown with loadDataWithBaseURL. Once a URL carries both "ticket" and "serviceName",
 * StandardLoginActivity starts with them as extras. Every failure path shows a toast and returns
 * to StandardLoginActivity.
 */
package com.fenmevio.flexnet;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.fenmevio.flexnet.bussinesslogic.Settings;
import com.fenmevio.flexnet.web.SSLSocketFactoryEx;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

public class PassportLoginActivity extends FlexNetActivity {
	private ControlProvider<WebView> webView = new ControlProvider<WebView>(this, R.id.passport_web_view);

	private static final String PASSPORT_COOKIE = "CallingApplication=App";
	/**
	 * Absolute address of the passport page, made by appending a fixed path to the configured
	 * server URL.
	 */
	private String initialUrl = Settings.getServerUrl() + "Fenmevio/Portal/Kiosk/ThreeDSPassportLogin.aspx";
	CookieManager cookieManager;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.passport_login);

		this.webView.get().getSettings().setJavaScriptEnabled(true);
		this.webView.get().getSettings().setDomStorageEnabled(true);
		this.webView.get().setWebViewClient(new PassportWebViewClient());

		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			cookieManager.setAcceptThirdPartyCookies(webView.get(), true);
		// Stores the marker cookie for the first page before loadUrl, so the very first request
		// already carries it.
		cookieManager.setCookie(initialUrl, PASSPORT_COOKIE);

		this.webView.get().loadUrl(initialUrl);

		try {
			// Sets the process-wide default socket factory for HttpsURLConnection, which the
			// connections opened in RetrievePageTask use; a failure here is only printed and the
			// page load goes on.
			HttpsURLConnection.setDefaultSSLSocketFactory(new SSLSocketFactoryEx());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onBackPressed() {
		// Back never returns to an earlier screen; it always opens the standard login and closes
		// this one.
		Intent standardLogin = new Intent(this, StandardLoginActivity.class);
		startActivity(standardLogin);
		finish();
	}

	private class PassportWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			try {
				Uri uri = Uri.parse(url);
				Set<String> queryParams = uri.getQueryParameterNames();
				// A URL with a ticket but no serviceName skips both branches and falls through to
				// return false, so the WebView loads it itself.
				if (queryParams.contains("ticket")) {
					if (queryParams.contains("serviceName")) {
						String ticket = uri.getQueryParameter("ticket");
						String serviceName = uri.getQueryParameter("serviceName");

						Intent standardLogin = new Intent(PassportLoginActivity.this, StandardLoginActivity.class);
						standardLogin.putExtra("passport_auto_login", true);
						standardLogin.putExtra("ticket", ticket);
						standardLogin.putExtra("serviceName", serviceName);
						startActivity(standardLogin);
						// Closing this activity after the hand-off means back from the standard
						// login does not return to the passport page.
						finish();
					}
				} else {
					// Returning true tells the WebView not to load the URL; the task fetches it
					// with the cookie and later pushes the HTML in.
					new RetrievePageTask(view).execute(url);
					return true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Also reached when parsing throws, which leaves the load to the WebView.
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			String format = PassportLoginActivity.this.getString(R.string.login_failed);

			// Only a failed host lookup gets the no-network text; every other error keeps the
			// WebView's own description, e.g. "Login failed: timeout".
			if (errorCode == ERROR_HOST_LOOKUP)
				description = PassportLoginActivity.this.getString(R.string.no_network);

			Toast.makeText(PassportLoginActivity.this, String.format("%s %s", format, description), Toast.LENGTH_LONG).show();
			Intent standardLogin = new Intent(PassportLoginActivity.this, StandardLoginActivity.class);
			startActivity(standardLogin);
			finish();
		}
	}

	private class RetrievePageTask extends AsyncTask<String, Void, Void> {
		private WebView webView;
		private String content;
		private String url;
		private String contentType;
		private String contentEncoding;
		private HttpURLConnection connection;

		private boolean hasError;

		private String error;

		public RetrievePageTask(WebView webView) {
			this.webView = webView;
			hasError = false;
		}

		@Override
		protected Void doInBackground(String... urls) {
			try {
				loadPage(urls[0]);
			} catch (Exception e) {
				String errorMessage = e.getMessage();

				if (e instanceof SSLException)
					errorMessage = errorMessage.split(":")[errorMessage.split(":").length - 1].trim();

				handleError(errorMessage);
			} finally {
				if (connection != null)
					connection.disconnect();
			}
			return null;
		}

		private void loadPage(String urlString) throws Exception {
			url = urlString;
			URL url = new URL(this.url);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");
			String cookies = cookieManager.getCookie(this.url);
			// Puts the marker cookie first when the stored cookies lack it: "sid=5" becomes
			// "CallingApplication=App; sid=5"; with no stored cookies only the marker is sent.
			if (cookies != null && !cookies.contains(PASSPORT_COOKIE))
				cookies = PASSPORT_COOKIE + "; " + cookies;
			connection.setRequestProperty("Cookie", cookies != null ? cookies : PASSPORT_COOKIE);

			StringBuilder stringBuilder = new StringBuilder();
			BufferedReader bufferRead = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String readString;
			while ((readString = bufferRead.readLine()) != null) {
				stringBuilder.append(readString);
				stringBuilder.append("\n");
			}
			bufferRead.close();

			// Redirects that the connection followed itself end on another page.
			url = connection.getURL();
			this.url = url.toString();
			content = stringBuilder.toString();
			contentType = getContentType(connection, url.toString());
			contentEncoding = getContentEncoding(connection, url.toString());
			int responseCode = connection.getResponseCode();
			if (responseCode == HttpURLConnection.HTTP_OK) {
				final Map<String, List<String>> headers = connection.getHeaderFields();
				if (headers.containsKey("Set-Cookie")) {
					// Cookies are stored per protocol and host, with the path dropped.
					URL cookieUrl = new URL(url.getProtocol(), url.getHost(), "");
					for (String s : headers.get("Set-Cookie")) {
						// Only the name=value part is kept, so "sid=5; Path=/; HttpOnly" is stored
						// as "sid=5".
						cookieManager.setCookie(cookieUrl.toString(), s.split(";")[0]);
					}
				}
			} else if (responseCode >= 300 && responseCode < 400) {
				// we have redirection. Validate if Location header is available and move there
				final Map<String, List<String>> headers = connection.getHeaderFields();

				if (headers.containsKey("Location")) {
					// A 3xx reaches here only when the connection did not follow it itself; the
					// recursive call overwrites url, content and the header-derived fields with
					// the target page.
					loadPage(headers.get("Location").get(0));
				} else
					handleError(responseCode);
			} else
				handleError(responseCode);
		}

		private void handleError(int responseCode) {
			hasError = true;
			error = String.format(PassportLoginActivity.this.getString(R.string.passport_cannot_connect), responseCode);
		}

		private void handleError(String errorMessage) {
			hasError = true;
			error = String.format(PassportLoginActivity.this.getString(R.string.passport_cannot_connect_with_error), errorMessage);
		}

		@Override
		protected void onPostExecute(Void param) {
			if (hasError) {
				Toast.makeText(PassportLoginActivity.this, error, Toast.LENGTH_LONG).show();
				Intent standardLogin = new Intent(PassportLoginActivity.this, StandardLoginActivity.class);
				startActivity(standardLogin);
				finish();
			}else{
				// Using the final URL as base lets relative links and scripts in the fetched HTML
				// resolve against the page they came from.
				webView.loadDataWithBaseURL(url, content, contentType, contentEncoding, null);
			}
		}

		private String getContentType(final HttpURLConnection connection, final String url) {
			// The suffix test sees the whole URL, so "Login.aspx?x=1" does not match and the
			// server's Content-Type header is used instead.
			if (url.endsWith(".html") || url.endsWith(".aspx")) {
				return "text/html";
			}
			return connection.getContentType();
		}

		private String getContentEncoding(final HttpURLConnection connection, final String url) {
			if (url.endsWith(".html") || url.endsWith(".aspx")) {
				return "UTF-8";
			}
			return connection.getContentEncoding();
		}
	}
}
