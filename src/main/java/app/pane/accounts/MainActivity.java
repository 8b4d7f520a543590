package app.pane.accounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewFeature;

import java.io.File;

/**
 * The start: a top bar over the active account's page, with the account sheet laid over both.
 * Accounts that need another WebView storage than this process's are opened through
 * ProfileTransition, which starts a fresh process.
 */
public final class MainActivity extends Activity {
  /**
   * The WebView storage this process was given. It can be set only once per process.
   */
  private static String storage;

  Ui ui;
  AccountStore store;
  boolean mailMode;
  Account active;
  private BrowserSession session;
  private BrowserSession.Page page;
  private AccountSheet sheet;
  private FrameLayout root;
  private FrameLayout pageArea;
  private LinearLayout bar;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    ui = new Ui(this);
    store = new AccountStore(this);
    mailMode = store.mailIsOpen();
    active = store.current(mailMode);
    // Must come before any WebView exists in this process.
    if (storage == null) {
      storage = active == null ? "pane_main" : active.namespace();
      WebView.setDataDirectorySuffix(storage);
    }
    erase();
    session = new BrowserSession(this);
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    root = new FrameLayout(this);
    LinearLayout column = ui.column();
    bar = ui.row();
    ui.pad(bar, 10, 6, 10, 6);
    column.addView(bar, ui.lp(Ui.MATCH, 60));
    pageArea = new FrameLayout(this);
    pageArea.setBackgroundColor(0xffffffff);
    column.addView(pageArea, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
    root.addView(column, ui.fp(Ui.MATCH, Ui.MATCH, Gravity.CENTER));
    setContentView(root);
    refreshBar();
    if (active != null) show(active);
    if (isFinishing()) return;
    if (state != null && state.getBoolean("sheet")) {
      addSheet();
      sheet.restore(state);
      sheet.appear(false);
    } else if (active == null) openAccounts();
  }

  /**
   * Erases the storage of removed accounts: compat ones by their WebView data directory, unless
   * this process uses it, and the others by their profile, unless this process has loaded it.
   */
  private void erase() {
    for (String id : store.removed(true)) {
      if (("pane_" + id).equals(storage)) continue;
      delete(new File(getDataDir(), "app_webview_pane_" + id));
      store.finishRemoval(id);
    }
    if (supportsProfiles()) for (String id : store.removed(false)) {
      try {
        ProfileStore.getInstance().deleteProfile("pane_" + id);
        store.finishRemoval(id);
      } catch (IllegalStateException loaded) {
        // A profile this process has loaded can't be deleted; the next start deletes it.
      }
    }
  }

  private static void delete(File file) {
    File[] children = file.listFiles();
    if (children != null) for (File child : children) delete(child);
    file.delete();
  }

  private void refreshBar() {
    bar.removeAllViews();
    LinearLayout button = ui.row();
    ui.pad(button, 6, 0, 14, 0);
    button.setBackground(ui.glass(false));
    if (active != null) {
      button.addView(ui.badge(active.style, active.home.equals(Account.HARK)), ui.lp(34, 34));
      ui.gap(button, 9);
    }
    TextView label = ui.text(active != null ? active.label : mailMode ? "Mailboxes" : "Accounts",
        16, Ui.INK, 620);
    ui.single(label);
    ui.pad(label, active == null ? 8 : 0, 0, 0, 0);
    button.addView(label);
    ui.gap(button, 5);
    button.addView(ui.icon(R.drawable.ic_chevron_down, Ui.MUTED), ui.lp(14, 14));
    button.setContentDescription(mailMode ? "Mailboxes" : "Accounts");
    ui.touch(button, 24);
    button.setOnClickListener(view -> openAccounts());
    bar.addView(button, new LinearLayout.LayoutParams(Ui.WRAP, ui.dp(46), 0));
    ui.gap(bar, 8);
    bar.addView(new FrameLayout(this), new LinearLayout.LayoutParams(0, 1, 1));
    if (mailMode) {
      bar.addView(ui.iconButton(R.drawable.ic_layers_2, "Previous inboxes", true,
          () -> startActivity(new Intent(this, TempMailActivity.class))), ui.lp(48, 48));
      bar.addView(ui.iconButton(R.drawable.ic_users_round, "Accounts", true, this::leaveMail),
          ui.lp(48, 48));
    }
  }

  private void addSheet() {
    sheet = new AccountSheet(this);
    root.addView(sheet, ui.fp(Ui.MATCH, Ui.MATCH, Gravity.CENTER));
  }

  void openAccounts() {
    if (sheet != null) return;
    addSheet();
    sheet.appear(true);
  }

  void closeAccounts(boolean animated) {
    AccountSheet closing = sheet;
    if (closing == null) return;
    sheet = null;
    closing.dismiss(animated, () -> root.removeView(closing));
  }

  /**
   * Makes the account active and shows it, restarting when it needs another storage.
   */
  void select(Account account) {
    store.activate(account.id);
    active = store.get(account.id);
    closeAccounts(true);
    show(active);
  }

  private void show(Account account) {
    if (!account.namespace().equals(storage)) {
      // This process is killed next, so the page's cookies are written out first.
      if (page != null) page.cookies.flush();
      startActivity(new Intent(this, ProfileTransition.class)
          .putExtra("previous", Process.myPid()));
      finish();
      return;
    }
    closePage();
    page = session.open(account);
    pageArea.addView(page.web, ui.fp(Ui.MATCH, Ui.MATCH, Gravity.CENTER));
    refreshBar();
  }

  private void closePage() {
    if (page == null) return;
    pageArea.removeView(page.web);
    session.close(page);
    page = null;
  }

  void newInbox() {
    select(store.addInbox(!supportsProfiles()));
  }

  void openTempMail() {
    store.showMail(true);
    mailMode = true;
    Account inbox = store.current(true);
    if (inbox != null) select(inbox);
    else {
      // The sheet reads the mode when it is built, so the Mailboxes sheet replaces it.
      closeAccounts(false);
      closePage();
      active = null;
      refreshBar();
      openAccounts();
    }
  }

  private void leaveMail() {
    store.showMail(false);
    mailMode = false;
    closeAccounts(false);
    active = store.current(false);
    if (active != null) show(active);
    else {
      closePage();
      refreshBar();
      openAccounts();
    }
  }

  /**
   * The sheet stays open. Removing the active account shows the next one, which may restart.
   */
  void remove(Account account) {
    store.remove(account);
    if (active != null && active.id.equals(account.id)) {
      closePage();
      active = store.current(mailMode);
      if (active != null) show(active);
      else refreshBar();
    }
    erase();
  }

  void edited() {
    active = store.current(mailMode);
    refreshBar();
  }

  boolean supportsProfiles() {
    return WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE);
  }

  void note(String text) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
  }

  boolean isActivePage(BrowserSession.Page value) {
    return value != null && value == page;
  }

  @Override public void onBackPressed() {
    if (sheet != null) sheet.back();
    else if (page != null && page.web.canGoBack()) page.web.goBack();
    else super.onBackPressed();
  }

  @Override public void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    session.files.result(request, result, data);
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    session.media.result(request);
  }

  @Override public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putBoolean("sheet", sheet != null);
    if (sheet != null) sheet.save(state);
  }

  @Override public void onDestroy() {
    session.files.cancel();
    session.media.clear(true);
    closePage();
    super.onDestroy();
  }
}
