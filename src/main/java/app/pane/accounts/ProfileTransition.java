/*
 * Finishes a switch into a fresh process: it reads the previous process id from the "previous"
 * extra and kills that process if it still belongs to this app. It then polls every 45 ms until
 * the process is gone before starting MainActivity with no transition animation.
 */
package app.pane.accounts;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import java.util.List;

public final class ProfileTransition extends Activity {
    private final Handler main = new Handler(Looper.getMainLooper());
    private int oldPid;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        oldPid = getIntent().getIntExtra("previous", 0);
        if (ours()) Process.killProcess(oldPid);
        resumeWhenClosed();
    }

    private boolean ours() {
        // True only for a positive id other than this process that is still listed with this app's
        // uid and a process name equal to the package name.
        if (oldPid <= 0 || oldPid == Process.myPid()) return false;
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) return false;
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.pid == oldPid && process.uid == Process.myUid() &&
                getPackageName().equals(process.processName)) return true;
        }
        return false;
    }

    private void resumeWhenClosed() {
        if (isFinishing()) return;
        if (ours()) {
            // Checks again every 45 ms until the old process no longer appears.
            main.postDelayed(this::resumeWhenClosed, 45);
            return;
        }
        startActivity(new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        // Removes queued polls so none run after the activity is destroyed.
        main.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
