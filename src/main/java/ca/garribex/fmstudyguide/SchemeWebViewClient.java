package ca.garribex.fmstudyguide;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;

public class SchemeWebViewClient extends WebViewClient {

    private String scheme = null;
    private HashMap<String, UrlHandler> handlers = null;

    public interface UrlHandler {
        boolean handle(Uri url);
    }

    public SchemeWebViewClient(String fromScheme) {
        scheme = fromScheme;
        handlers = new HashMap<>();
    }

    private void openExternally(WebView view, Uri url) {
        // For anything else, open it in an external app
        Context context = view.getContext();
        if (context != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(url);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // No installed app opens this link, so it does nothing.
            }
        }
    }

    private boolean dispatchUrl(Uri url) {
        boolean handled = false;
        if ((url != null) && (scheme != null) && (handlers != null)) {
            String linkScheme = url.getScheme();
            if ((linkScheme != null) && (linkScheme.equalsIgnoreCase(scheme))) {
                String host = url.getHost();
                if ((host != null) && (handlers.containsKey(host))) {
                    UrlHandler handler = handlers.get(host);
                    if (handler != null) {
                        handled = handler.handle(url);
                    }
                }
            }
        }

        return(handled);
    }

    public void registerHandler(String action, UrlHandler handler) {
        if (handlers != null) {
            handlers.put(action, handler);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Uri url = request.getUrl();
            if (!dispatchUrl(url)) {
                openExternally(view, url);
            }

            return(true); // Tell the WebView to do nothing
        }

        return(false); // Tell the WebView to keep handling this normally
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        // Dispatch any URLs for the specified scheme to registered handlers. If no handler
        // takes it, open it in an external app.
        try {
            Uri uri = Uri.parse(url);
            if (!dispatchUrl(uri)) {
                openExternally(view, uri);
            }

            return (true); // Tell the WebView that we've handled this request
        } catch (NullPointerException e) {

            // If the URL fails to parse do nothing
            return(false);
        }
    }
}
