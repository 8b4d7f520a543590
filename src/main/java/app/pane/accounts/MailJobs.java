/*
 * Runs mailbox syncs in the background and reports their progress to one UI listener. A single
 * shared instance owns one provider per service, all backed by the same archive. sync marks a box
 * as working, then runs setup and refresh on one worker thread, so jobs run one at a time in
 * submission order. Each result is posted back to the main looper, where the working set and error
 * map are updated and the listener is told. Because that state lives in plain collections, sync,
 * busy and error should be called on the main thread.
 */
package app.pane.accounts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class MailJobs {
    private static MailJobs instance;

    final MailArchive archive;
    private final EnumMap<MailService, MailProvider> providers
            = new EnumMap<>(MailService.class);
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Long> working = new HashSet<>();
    private final Map<Long, String> errors = new HashMap<>();
    private Runnable listener;

    /**
     * Creates the shared instance on first use; the context is read only on that first call.
     */
    static synchronized MailJobs get(Context context) {
        if (instance == null) instance = new MailJobs(
                new MailArchive(context),
                new MailProvider.Network(MailService.MAIL_TM),
                new MailProvider.Network(MailService.DUCK_MAIL));
        return instance;
    }

    /**
     * Takes the transports as arguments so other transports can be passed in; both providers write
     * to the same archive.
     */
    MailJobs(MailArchive archive,
             MailProvider.Transport mailTm, MailProvider.Transport duckMail) {
        this.archive = archive;
        providers.put(MailService.MAIL_TM, new MailProvider(
                archive, MailService.MAIL_TM, mailTm));
        providers.put(MailService.DUCK_MAIL, new MailProvider(
                archive, MailService.DUCK_MAIL, duckMail));
    }

    void listen(Runnable callback) { listener = callback; }
    /**
     * Clears the listener only if it is still the given callback, so an older screen cannot remove
     * a newer one.
     */
    void unlisten(Runnable callback) { if (callback == listener) listener = null; }
    boolean busy(long id) { return working.contains(id); }
    String error(long id) { return errors.get(id); }

    private void changed() {
        Runnable callback = listener;
        if (callback != null) callback.run();
    }

    void sync(MailArchive.Box box) {
        // add returns false when this box already has a job, so a repeated sync for the same box
        // does nothing.
        if (!working.add(box.id)) return;
        errors.remove(box.id);
        changed();
        worker.execute(() -> {
            MailProvider provider = providers.get(box.service);
            String failure = null;
            // Records the step in progress for the error text; for example, if a box that is not
            // ready fails during resumeSetup, the error reads "Resuming setup · " plus the
            // explanation.
            String phase = box.ready ? "Checking the inbox" : "Resuming setup";
            try {
                if (!box.ready) provider.resumeSetup(box);
                phase = "Checking the inbox";
                provider.refresh(box);
            } catch (Exception error) {
                failure = phase + " · " + provider.explain(error);
            }
            // Copied into a final local so the main-thread lambda can capture it.
            String result = failure;
            main.post(() -> {
                // Removal and error storage happen on the main thread, after the worker has
                // finished with this box.
                working.remove(box.id);
                if (result != null) errors.put(box.id, result);
                changed();
            });
        });
    }
}
