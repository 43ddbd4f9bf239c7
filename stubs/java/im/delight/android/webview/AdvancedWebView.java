// Stand-in for the Android-AdvancedWebView library's AdvancedWebView: a WebView whose listener
// hears about page starts, finishes, errors and downloads.
package im.delight.android.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class AdvancedWebView extends WebView {
	public AdvancedWebView(Context context) {
		super(context);
	}

	public void setListener(Activity activity, final Listener listener) {
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				listener.onPageStarted(url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				listener.onPageFinished(url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				listener.onPageError(errorCode, description, failingUrl);
			}
		});
		setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType,
					long contentLength) {
				listener.onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimeType),
						mimeType, contentDisposition, contentLength);
			}
		});
	}

	public void onDestroy() {
		if (getParent() instanceof ViewGroup)
			((ViewGroup) getParent()).removeView(this);
		destroy();
	}

	/**
	 * Does nothing here; the library's version hands file-chooser results to the page.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	}

	public boolean onBackPressed() {
		if (canGoBack()) {
			goBack();
			return false;
		}
		return true;
	}

	public interface Listener {
		void onPageStarted(String url, Bitmap favicon);

		void onPageFinished(String url);

		void onPageError(int errorCode, String description, String failingUrl);

		void onDownloadRequested(String url, String suggestedFilename, String mimeType, String contentDisposition,
				long contentLength);

		/**
		 * Never called by this stub; the library calls it for links to hosts outside its permitted
		 * list.
		 */
		void onExternalPageRequest(String url);
	}
}
