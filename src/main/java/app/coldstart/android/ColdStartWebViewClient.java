/*
 * Decides per navigation whether the WebView loads a URL itself or hands it to another app.
 * Returning false lets the WebView load the page, and returning true tells it to do nothing
 * further.
 */
package app.coldstart.android;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands navigation to any URL outside the bundled app (links, mailto:, tel:,
 * https targets) to Android's default handler instead of loading it in the
 * WebView. The bundled app under file:///android_asset/www/ stays inside
 * the WebView.
 */
public class ColdStartWebViewClient extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A request, URI or string that is null is left to the WebView's default handling rather
        // than sent out.
        if (request == null) {
            return false;
        }
        Uri uri = request.getUrl();
        if (uri == null) {
            return false;
        }
        String url = uri.toString();
        if (url == null) {
            return false;
        }
        if (url.startsWith("file:///android_asset/www/")) {
            return false; // local app content; stay inside the WebView.
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (view != null) {
                view.getContext().startActivity(intent);
            }
        } catch (Throwable ignored) {
            // No app to handle this URI; swallowed rather than crashing.
        }
        // Returns true even when no app could take the URI or view was null, so an outside link
        // never loads inside the WebView. In that case nothing opens at all.
        return true;
    }
}
