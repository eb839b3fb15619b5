/*
 * Tells the WebView, for each navigation, whether the app cancels it or lets it load, using
 * MainActivity.isInternalUrl for both the request-based and the string-based callback.
 */
package app.kiosk;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ch.cyrelin.device.MainActivity;

/// Lets the WebView load only internal URLs; any other navigation is blocked.
public final class AppWebViewClient extends WebViewClient {
  public final MainActivity activity;

  @Override
  public final boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
    // Starts as external, so a missing request, URI or URL string cancels the navigation.
    boolean external = true;
    if (request != null) {
      Uri uri = request.getUrl();
      if (uri != null) {
        String url = uri.toString();
        if (url != null) {
          external = !MainActivity.isInternalUrl(url);
        }
      }
    }

    // True makes the WebView skip loading; false lets it load the URL itself.
    return external;
  }

  @Override
  public final boolean shouldOverrideUrlLoading(WebView v, String url) {
    if (url == null) {
      // A null URL is passed on as an empty string rather than null.
      url = "";
    }

    return !MainActivity.isInternalUrl(url);
  }

  public AppWebViewClient(MainActivity activity) {
    super();
    this.activity = activity;
  }
}
