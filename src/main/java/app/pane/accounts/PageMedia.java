/*
 * Handles a page's requests for camera and microphone access. A WebView PermissionRequest is
 * considered only when it comes from an HTTPS origin on the same host as the page's current URL.
 * It is confirmed in a dialog, any missing app permissions are then requested from the system, and
 * only resources whose permission is actually held are granted. Only one request is pending at a
 * time: request clears and denies the previous one, and clear tears down the dialog, owner and
 * awaited code. result is called with the system permission reply and acts only when the code
 * matches awaiting.
 */
package app.pane.accounts;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.webkit.PermissionRequest;

import java.util.ArrayList;
import java.util.List;

final class PageMedia {
    final MainActivity host;
    private BrowserSession.Page owner;
    private PermissionRequest pending;
    private AlertDialog dialog;
    /**
     * Each system permission request takes the next code; awaiting is -1 when no reply is
     * expected.
     */
    private int sequence = 60;
    private int awaiting = -1;

    PageMedia(MainActivity host) {
        this.host = host;
    }

    void request(BrowserSession.Page owner, PermissionRequest request) {
        clear(true);
        String origin = request.getOrigin().toString();
        // The origin host must equal the host of the page's current URL, otherwise the request is
        // denied at once.
        if (!BrowserSession.https(origin) || !Account.host(origin).equals(Account.host(owner.web.getUrl()))) {
            request.deny();
            return;
        }
        List<String> permissions = new ArrayList<>();
        // Only audio and video capture map to Android permissions; other resources are ignored,
        // and a request with neither is denied.
        for (String resource : request.getResources()) {
            if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                permissions.add(Manifest.permission.RECORD_AUDIO);
            if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                permissions.add(Manifest.permission.CAMERA);
        }
        if (permissions.isEmpty()) {
            request.deny();
            return;
        }
        this.owner = owner;
        pending = request;
        String subjects;
        if (permissions.size() > 1) subjects = "camera and microphone";
        else subjects = permissions.contains(Manifest.permission.CAMERA) ? "camera" : "microphone";
        dialog = new AlertDialog.Builder(host)
                .setTitle("Use your " + subjects + "?")
                .setMessage(Account.host(origin) + " is asking for access on this page.")
                .setPositiveButton("Allow", (ignored, button) -> {
                    // Allow proceeds only if this same request is still pending and its page is
                    // still active; otherwise it is denied.
                    if (pending == request && host.isActivePage(this.owner)) {
                        List<String> missing = new ArrayList<>();
                        for (String permission : permissions) {
                            if (host.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                                missing.add(permission);
                        }
                        // If every needed permission is already held, the answer is given now;
                        // otherwise finish runs later from result.
                        if (missing.isEmpty()) finish();
                        else {
                            awaiting = ++sequence;
                            host.requestPermissions(missing.toArray(new String[0]), awaiting);
                        }
                    } else clear(true);
                })
                .setNegativeButton("Deny", (ignored, button) -> clear(true))
                .setOnCancelListener(ignored -> clear(true))
                .show();
    }

    void result(int request) {
        if (request == awaiting && pending != null) {
            awaiting = -1;
            finish();
        }
    }

    private void finish() {
        // The checks repeat because the page may have navigated to another host while the dialog
        // or system prompt was open.
        if (!host.isActivePage(owner) ||
                !Account.host(pending.getOrigin().toString()).equals(Account.host(owner.web.getUrl()))) {
            clear(true);
            return;
        }
        // Grants can be partial: if the camera is allowed but the microphone refused, only video
        // capture is granted.
        List<String> granted = new ArrayList<>();
        for (String resource : pending.getResources()) {
            if (resource.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
                    host.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                granted.add(resource);
            if (resource.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE) &&
                    host.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
                granted.add(resource);
        }
        PermissionRequest request = pending;
        // clear(false) resets state without denying, since the request is answered right below.
        clear(false);
        if (granted.isEmpty()) request.deny();
        else request.grant(granted.toArray(new String[0]));
    }

    /**
     * Used when WebView withdraws the request, so it is dropped without a deny.
     */
    void cancel(PermissionRequest request) {
        if (pending == request) clear(false);
    }

    void cancel(BrowserSession.Page page) {
        if (owner == page) clear(true);
    }

    void clear(boolean denyPending) {
        // Fields are reset before the dialog is dismissed and the deny sent, so any nested call
        // finds nothing pending.
        PermissionRequest request = pending;
        pending = null;
        owner = null;
        awaiting = -1;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (request != null && denyPending) request.deny();
    }
}
