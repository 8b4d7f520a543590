/*
 * Robolectric tests of what an account's WebView hands to the activity: file choosing, downloads,
 * camera requests and the address remembered when a page finishes. Each test adds one account and
 * launches MainActivity. It then takes the chrome client, download listener or last loaded URL
 * from Robolectric's shadow of the page's WebView and drives it directly. Picker intents are
 * answered with receiveResult, and permission prompts through the dialog button and
 * onRequestPermissionsResult. The download test serves files from a local HTTPS server and writes
 * them through a file-backed document provider registered for the test.
 */
package app.pane.accounts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    private AccountStore store;
    /**
     * A per-test folder that serves as the Documents root and is removed after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Set only by the download test; stop() shuts it down with no delay when it exists.
     */
    private HttpsServer server;

    @Before public void fresh() throws Exception {
        Screens.newProcess();
        store = new AccountStore(RuntimeEnvironment.getApplication());
    }

    @After public void stop() { if (server != null) server.stop(0); }

    /**
     * As the only account, the new one is active at launch and its page is loaded.
     */
    private MainActivity open(String home) {
        store.add("Home", home, 0, true);
        return Screens.launch().get();
    }

    private static WebView web(Activity activity) { return Screens.web(activity.getWindow().getDecorView()); }

    @Test public void fileInputGetsThePickedDocumentsOrNull() {
        MainActivity activity = open("https://muse.ai/");
        WebChromeClient client = shadowOf(web(activity)).getWebChromeClient();
        List<Uri[]> answers = new ArrayList<>();
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
            // The accept type mixes a MIME type and an extension in one comma-separated string;
            // the picker intent gets only the MIME type, as checked below.
            @Override public String[] getAcceptTypes() { return new String[] {"image/png,.png"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        // Returning true means the activity took the callback and must answer it.
        assertTrue(client.onShowFileChooser(web(activity), answers::add, params));
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/png", picker.getType());
        Uri one = Uri.parse("content://docs.test/1"), two = Uri.parse("content://docs.test/2");
        // Several picks arrive as ClipData, not as getData, and come back in one array in pick
        // order.
        ClipData clip = ClipData.newRawUri("", one);
        clip.addItem(new ClipData.Item(two));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, picked);
        assertArrayEquals(new Uri[] {one, two}, answers.get(0));

        client.onShowFileChooser(web(activity), answers::add, params);
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A cancelled picker still answers the callback, with null, so the page isn't left
        // waiting.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(answers.get(1));
    }

    /** A document provider that keeps documents as files in one folder and records deletions. */
    public static final class Documents extends ContentProvider {
        /**
         * Static because Robolectric creates the provider itself; the test sets root and reads
         * deletions without holding the instance.
         */
        static final List<String> deleted = new ArrayList<>();
        static File root;
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(root, uri.getLastPathSegment()),
                    ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * DocumentsContract.deleteDocument reaches the provider as call with method
         * "android:deleteDocument" and the document URI in extras under "uri", recorded here as
         * "method uri".
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            deleted.add(method + " " + extras.getParcelable("uri"));
            return new Bundle();
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private void download(MainActivity activity, String url, Uri target) throws Exception {
        // A length of -1 means the size isn't known in advance.
        shadowOf(web(activity)).getDownloadListener().onDownloadStart(url, "PaneTest", null, "text/plain", -1);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(target));
        // Polls up to 500 times 10 ms, about 5 seconds, for either final toast, idling the main
        // looper between tries, because the result arrives after this call returns.
        for (int i = 0; i < 500 && !"File saved.".equals(lastToast())
                && !"Download interrupted. Try again from the website.".equals(lastToast()); i++) {
            Thread.sleep(10);
            Screens.idle();
        }
    }

    private static String lastToast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    @Test public void downloadSavesWithThePageCookiesAndAFailureDeletesTheDocument() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        // The server's certificate comes from a PKCS12 keystore whose file and password are given
        // as system properties.
        char[] password = System.getProperty("pane.stub.password").toCharArray();
        try (FileInputStream in = new FileInputStream(System.getProperty("pane.stub.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, read back when the site address is built.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        AtomicReference<String> cookie = new AtomicReference<>();
        // Records each request's Cookie header; only /report.txt gets 200, and any other path gets
        // 500 with a "missing" body.
        server.createContext("/", exchange -> {
            cookie.set(exchange.getRequestHeaders().getFirst("Cookie"));
            boolean found = exchange.getRequestURI().getPath().equals("/report.txt");
            byte[] body = (found ? "quarterly report" : "missing").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 500, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String site = "https://localhost:" + server.getAddress().getPort() + "/";
        MainActivity activity = open(site);
        // Set in the process-wide CookieManager, which a compat account's page uses; the first
        // download must carry it to the server.
        CookieManager.getInstance().setCookie(site, "session=abc");
        Documents.root = folder.getRoot();
        Robolectric.setupContentProvider(Documents.class, "docs.test");
        download(activity, site + "report.txt", Uri.parse("content://docs.test/report"));
        assertEquals("File saved.", lastToast());
        assertEquals("quarterly report", Files.readString(folder.getRoot().toPath().resolve("report")));
        assertEquals("session=abc", cookie.get());

        Uri broken = Uri.parse("content://docs.test/broken");
        // The 500 reply ends in the interrupted toast, and the document created for it is deleted
        // exactly once.
        download(activity, site + "gone.txt", broken);
        assertEquals("Download interrupted. Try again from the website.", lastToast());
        assertEquals(List.of("android:deleteDocument " + broken), Documents.deleted);
    }

    /**
     * Asks only for video capture and records whether it was granted, and with what, or denied.
     */
    private static final class Request extends PermissionRequest {
        final String origin;
        String[] granted;
        boolean denied;
        Request(String origin) { this.origin = origin; }
        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    @Test public void cameraIsGrantedToThePageHostAfterAllowAndPermission() {
        MainActivity activity = open("https://muse.ai/");
        WebChromeClient client = shadowOf(web(activity)).getWebChromeClient();
        Request stranger = new Request("https://tracker.example/");
        client.onPermissionRequest(stranger);
        // An origin other than the page's host is denied at once, without a dialog.
        assertTrue(stranger.denied);

        Request own = new Request("https://muse.ai/");
        client.onPermissionRequest(own);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Use your camera?", shadowOf(dialog).getTitle().toString());
        // Allow leads to an Android runtime permission request, whose code is read back to deliver
        // the result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle();
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // 0 is PERMISSION_GRANTED; after it, the page gets exactly the resource it asked for and
        // isn't denied.
        activity.onRequestPermissionsResult(code, new String[] {Manifest.permission.CAMERA}, new int[] {0});
        assertArrayEquals(new String[] {PermissionRequest.RESOURCE_VIDEO_CAPTURE}, own.granted);
        assertFalse(own.denied);
    }

    @Test public void accountReopensAtItsLastPageButNotAtASignInPage() throws Exception {
        MainActivity activity = open("https://muse.ai/");
        WebView web = web(activity);
        // From here on each load finishes, calling the page's client.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        web.loadUrl("https://muse.ai/videos/42");
        // The sign-in page also finishes loading but is not remembered, so the remembered address
        // stays the video page.
        web.loadUrl("https://muse.ai/login");
        Screens.idle();
        // A fresh process relaunches the account at the remembered address rather than its home.
        Screens.newProcess();
        activity = Screens.launch().get();
        assertEquals("https://muse.ai/videos/42", shadowOf(web(activity)).getLastLoadedUrl());
    }
}
