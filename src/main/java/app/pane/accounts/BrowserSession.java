package app.pane.accounts;

import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewCompat;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Opens and closes account pages for MainActivity. File pickers, downloads and media requests of a
 * page are handed to the activity's one PageFiles and PageMedia.
 */
final class BrowserSession {
    final PageFiles files;
    final PageMedia media;
    private final MainActivity host;

    BrowserSession(MainActivity host) {
        this.host = host;
        files = new PageFiles(host);
        media = new PageMedia(host);
    }

    /**
     * True only for an https:// address with a host.
     */
    static boolean https(String value) {
        if (value == null) return false;
        try {
            URI uri = new URI(value);
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null;
        } catch (URISyntaxException e) { return false; }
    }

    /**
     * One account's WebView. An account that isn't compat browses in its own WebView profile;
     * a compat one uses this process's storage.
     */
    final class Page {
        final Account account;
        final WebView web;
        final CookieManager cookies;

        Page(Account account) {
            this.account = account;
            web = new WebView(host);
            if (account.compat) cookies = CookieManager.getInstance();
            else {
                // The profile has to be set before anything else uses the WebView.
                cookies = ProfileStore.getInstance().getOrCreateProfile(account.profileName())
                        .getCookieManager();
                WebViewCompat.setProfile(web, account.profileName());
            }
            WebSettings settings = web.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            web.setWebViewClient(new WebViewClient() {
                @Override public void onPageFinished(WebView view, String url) {
                    // Sign-in pages and addresses with tokens are never kept.
                    String resume = account.resumable(url);
                    if (resume != null) host.store.remember(account.id, resume);
                }
            });
            web.setWebChromeClient(new WebChromeClient() {
                @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                                           FileChooserParams params) {
                    files.choose(Page.this, callback, params);
                    return true;
                }

                @Override public void onPermissionRequest(PermissionRequest request) {
                    media.request(Page.this, request);
                }

                @Override public void onPermissionRequestCanceled(PermissionRequest request) {
                    media.cancel(request);
                }
            });
            web.setDownloadListener((url, agent, disposition, type, length) ->
                    files.download(Page.this, url, agent, disposition, type));
            web.loadUrl(account.resume);
        }
    }

    Page open(Account account) { return new Page(account); }

    void close(Page page) {
        files.cancel(page);
        media.cancel(page);
        page.web.destroy();
    }
}
