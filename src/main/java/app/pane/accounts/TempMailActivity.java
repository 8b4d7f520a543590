/*
 * Shows saved temporary mail addresses and their stored messages in a single activity whose whole
 * view tree is rebuilt by render() from three ids: boxId, letterId and part. When boxId is 0 it
 * shows the address list. When letterId is 0 it shows that box's inbox. Otherwise it shows one
 * page of a message. MailJobs supplies the archive, sync, busy and error state, and calls updates
 * so the current screen is rebuilt. While the activity is started, a 30-second loop refreshes an
 * open inbox. The picker fields remember which screen was open before the address list, so Back
 * can return to it. Export writes the archive as text to a document the user picks, on a
 * background thread.
 */
package app.pane.accounts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class TempMailActivity extends Activity {
  /**
   * Request code matched in onActivityResult so other results are ignored.
   */
  private static final int EXPORT_MAIL = 7;

  private Ui ui;
  private MailJobs jobs;
  private SharedPreferences settings;
  private LinearLayout root;
  private LinearLayout header;
  private ListView list;
  /**
   * 0 means no mailbox is open, so render shows the address list.
   */
  private long boxId;
  /**
   * 0 means the inbox is shown rather than a message; only meaningful while boxId is non-zero.
   */
  private long letterId;
  /**
   * Zero-based page of the open message; render clamps it to the letter's page count.
   */
  private int part;
  /**
   * Mirrors the persisted "selected" preference and marks that row with a check in the address
   * list.
   */
  private long lastBox;
  /**
   * Snapshot of boxId, letterId and part taken by mailboxes(); a non-zero value lets Back on the
   * address list restore that screen.
   */
  private long pickerBox;
  private long pickerLetter;
  private int pickerPart;
  /**
   * Address list filter text, kept across rebuilds and saved state so the search field can be
   * refilled.
   */
  private String query = "";

  /**
   * Syncs only while an inbox is on screen (box set, no letter) and the box is ready, has no error
   * and has no request running. It reposts itself every time it runs, so only removeCallbacks in
   * onStop ends the loop.
   */
  private final Runnable recheck = new Runnable() {
    @Override public void run() {
      MailArchive.Box box = boxId == 0 || letterId != 0 ? null : jobs.archive.box(boxId);
      if (box != null && box.ready && jobs.error(box.id) == null && !jobs.busy(box.id)) jobs.sync(box);
      root.postDelayed(this, 30_000);
    }
  };

  /**
   * Builds only the empty root; content is first drawn by changed() in onStart.
   */
  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    ui = new Ui(this);
    jobs = MailJobs.get(this);
    settings = getSharedPreferences("mail-navigation", MODE_PRIVATE);
    // The persisted selection opens that inbox on a fresh launch; saved state below overrides
    // boxId but leaves lastBox as stored.
    boxId = lastBox = settings.getLong("selected", 0);
    if (state != null) {
      boxId = state.getLong("box");
      letterId = state.getLong("letter");
      pickerBox = state.getLong("pickerBox");
      pickerLetter = state.getLong("pickerLetter");
      pickerPart = state.getInt("pickerPart");
      query = state.getString("query", "");
      part = state.getInt("part");
    }
    root = ui.column();
    root.setFocusableInTouchMode(true);
    // On releases before API 30 this resize mode keeps content above the keyboard; newer releases
    // pad the root from insets instead.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    root.setBackgroundColor(0xfff5f7fb);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // Edge-to-edge drawing is paired with the listener below, which pads the root by the system
      // bars, display cutout and keyboard, so the bottom button stays above all three.
      getWindow().setDecorFitsSystemWindows(false);
      root.setOnApplyWindowInsetsListener((view, insets) -> {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout()
            | WindowInsets.Type.ime());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        return insets;
      });
    }
    setContentView(root);
    // Asks for an insets pass now so the padding is set before the first layout.
    root.requestApplyInsets();
  }

  @Override public void onStart() {
    super.onStart();
    // Registers before rendering so an update that arrives during the first render is not missed.
    jobs.listen(updates);
    // listKey is still empty at this point, so changed() always renders, even when a message is
    // open.
    changed();
    MailArchive.Box box = boxId == 0 || letterId != 0 ? null : jobs.archive.box(boxId);
    // A box with a stored error is not synced automatically; the user retries from the inbox
    // button.
    if (box != null && jobs.error(box.id) == null) refreshIfDue(box);
    // Started here and stopped in onStop so the polling loop runs only while the activity is
    // visible.
    root.postDelayed(recheck, 30_000);
  }

  @Override public void onStop() {
    // Removes the pending recheck so the loop stops; onStart posts it again.
    root.removeCallbacks(recheck);
    jobs.unlisten(updates);
    super.onStop();
  }

  @Override public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putLong("box", boxId);
    state.putLong("letter", letterId);
    state.putInt("part", part);
    state.putLong("pickerBox", pickerBox);
    state.putLong("pickerLetter", pickerLetter);
    state.putInt("pickerPart", pickerPart);
    state.putString("query", query);
  }

  /**
   * One Runnable instance, so the object passed to unlisten is the same one passed to listen.
   */
  private final Runnable updates = this::changed;

  /**
   * Holds "boxId/letterId" of the last rendered screen, for example "4/0" for box 4's inbox; it is
   * empty until the first render.
   */
  private String listKey = "";

  /**
   * While a message is open, background updates do not rebuild the screen, which would otherwise
   * reset the reader's scroll position and text selection.
   */
  private void changed() {
    if (letterId == 0 || listKey.isEmpty()) render();
  }

  /**
   * Steps back one level: from a message to its inbox, and from an inbox to the address list. From
   * the address list it restores the screen saved by mailboxes(), if any. Otherwise the activity
   * closes. Example: with box 3, tapping Mailboxes sets pickerBox to 3, and Back reopens box 3
   * with its letter and part.
   */
  @Override public void onBackPressed() {
    if (letterId != 0) { letterId = 0; part = 0; render(); }
    else if (boxId != 0) { boxId = 0; query = ""; render(); }
    else if (pickerBox != 0) { boxId = pickerBox; letterId = pickerLetter; part = pickerPart; pickerBox = 0; render(); }
    else super.onBackPressed();
  }

  /**
   * Clears the picker snapshot so Back from the new inbox does not jump to the previously open
   * screen, and stores the choice for the next launch.
   */
  private void selectBox(long id) {
    boxId = id;
    lastBox = id;
    letterId = 0;
    part = 0;
    pickerBox = 0;
    query = "";
    settings.edit().putLong("selected", id).apply();
  }

  private void refreshIfDue(MailArchive.Box box) {
    // A box with synced 0 has never been checked and syncs at once. Otherwise it syncs only after
    // 15 seconds have passed: synced 10 s ago means no sync, 20 s ago means a sync.
    if (box != null && box.ready && (box.synced == 0 || System.currentTimeMillis() - box.synced >= 15_000)) jobs.sync(box);
  }

  /**
   * Saves the current position before clearing it, so Back can return to it.
   */
  private void mailboxes() {
    pickerBox = boxId;
    pickerLetter = letterId;
    pickerPart = part;
    boxId = 0;
    letterId = 0;
    part = 0;
    query = "";
    render();
  }

  /**
   * Moving focus to root after hiding the keyboard stops the search field from reopening it.
   */
  private void hideKeyboard() {
    ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(root.getWindowToken(), 0);
    root.requestFocus();
  }

  private void render() {
    // Updates can arrive after the activity has started closing; building views then is skipped.
    if (isFinishing() || isDestroyed()) return;
    String oldKey = listKey;
    // The scroll offset is read before removeAllViews discards the old list.
    int oldIndex = list == null ? 0 : list.getFirstVisiblePosition();
    int oldTop = list != null && list.getChildAt(0) != null
        ? list.getChildAt(0).getTop() - list.getPaddingTop() : 0;
    list = null;
    root.removeAllViews();
    MailArchive.Box box = boxId == 0 ? null : jobs.archive.box(boxId);
    // Ids that the archive no longer resolves, for example after a removal, fall back to the
    // address list or the inbox.
    if (box == null) { boxId = 0; letterId = 0; }
    MailArchive.Letter letter = letterId == 0 ? null : jobs.archive.letter(boxId, letterId);
    if (letter == null) { letterId = 0; part = 0; }
    // Computed after the fallbacks above, so it names the screen that is actually built.
    listKey = boxId + "/" + letterId;
    if (box == null) addressList();
    else if (letter == null) inbox(box);
    else message(letter);
    // Restore the scroll position only when the same list is shown again.
    if (list != null && oldKey.equals(listKey)) list.setSelectionFromTop(oldIndex, oldTop);
  }

  /**
   * Creates the header and adds it to root. header is kept as a field because iconAction and the
   * inbox options menu append to it, so title must run first on every screen.
   */
  private void title(String text) {
    header = ui.row();
    ui.pad(header, 8, 0, 8, 0);
    header.addView(ui.iconButton(R.drawable.ic_arrow_left, "Back", false, this::onBackPressed), ui.lp(48, 48));
    TextView heading = ui.text(text, 23, Ui.INK, 700);
    ui.single(heading);
    heading.setAccessibilityHeading(true);
    header.addView(heading, new LinearLayout.LayoutParams(0, Ui.MATCH, 1));
    // The Mailboxes switcher appears only inside an inbox or a message, where it calls mailboxes()
    // to save the position.
    if (boxId != 0) {
      LinearLayout switcher = ui.row();
      ui.pad(switcher, 12, 0, 9, 0);
      switcher.setGravity(Gravity.CENTER);
      switcher.setBackground(ui.glass(false));
      ui.touch(switcher, 22);
      switcher.setContentDescription("Mailboxes");
      switcher.addView(ui.icon(R.drawable.ic_inbox, ActionMenu.BLUE), ui.lp(17, 17));
      ui.gap(switcher, 6);
      switcher.addView(ui.text("Mailboxes", 14, ActionMenu.BLUE, 630));
      ui.gap(switcher, 3);
      switcher.addView(ui.icon(R.drawable.ic_chevron_down, ActionMenu.BLUE), ui.lp(14, 14));
      switcher.setOnClickListener(view -> mailboxes());
      header.addView(switcher, ui.lp(Ui.WRAP, 48));
    }
    root.addView(header, ui.lp(Ui.MATCH, 60));
  }

  private void iconAction(int resource, String description, Runnable action) {
    // Appends to the header built by the latest title() call.
    header.addView(ui.iconButton(resource, description, true, action), ui.lp(48, 48));
  }

  private void addressList() {
    // The search row is added only when at least one box exists. Row details show the provider
    // name, plus "Selected" for lastBox, "Saved address" for other ready boxes, or "Setup
    // incomplete".
    title("Previous inboxes");
    List<MailArchive.Box> boxes = jobs.archive.boxes();
    if (!boxes.isEmpty()) iconAction(R.drawable.ic_download, "Export saved mail", this::pickExport);
    section(boxes.isEmpty() ? "Mailboxes" : "Mailboxes \u00b7 " + boxes.size());
    EditText search = null;
    if (!boxes.isEmpty()) {
      LinearLayout searchRow = ui.row();
      ui.pad(searchRow, 14, 0, 10, 0);
      searchRow.setBackground(ui.shape(0xffeaf0f6, 21, 0xffd9e1eb));
      searchRow.addView(ui.icon(R.drawable.ic_search, Ui.MUTED), ui.lp(18, 18));
      ui.gap(searchRow, 9);
      search = new EditText(this);
      search.setSingleLine(true);
      search.setTextSize(15);
      search.setBackground(null);
      search.setPadding(0, 0, 0, 0);
      search.setTextColor(Ui.INK);
      search.setHintTextColor(Ui.MUTED);
      search.setHint("Find an address");
      search.setContentDescription("Find an address");
      search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
      search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
      // The text is set before the watcher is attached, so refilling the saved query does not
      // trigger filtering a second time.
      search.setText(query);
      search.setSelection(query.length());
      searchRow.addView(search, new LinearLayout.LayoutParams(0, Ui.MATCH, 1));
      LinearLayout.LayoutParams params = ui.lp(Ui.MATCH, 43);
      params.setMargins(ui.dp(16), ui.dp(1), ui.dp(16), ui.dp(7));
      root.addView(searchRow, params);
    }
    List<Item> items = new ArrayList<>();
    for (MailArchive.Box item : boxes) {
      String detail = item.service.name + "  \u00b7  "
          + (item.ready ? item.id == lastBox ? "Selected" : "Saved address" : "Setup incomplete");
      items.add(new Item(item.id, item.address, detail));
    }
    List<Item> matches = new ArrayList<>();
    // matches is the same list the adapter reads, so the watcher below can refilter it in place
    // without rebuilding the screen or losing focus in the search field.
    filter(items, matches, query);
    showItems(matches, boxes.isEmpty() ? "No previous inboxes" : "No matching addresses",
        boxes.isEmpty() ? "Addresses saved in earlier versions of Pane appear here."
            : "Try another address or provider name.",
        id -> {
          // Tapping an address closes the keyboard, opens and persists that inbox, then syncs it
          // if it is due.
          hideKeyboard();
          selectBox(id);
          render();
          refreshIfDue(jobs.archive.box(id));
        }, id -> {
          MailArchive.Box item = jobs.archive.box(id);
          if (item != null) confirmRemoval(item);
        });
    if (search != null) {
      // Captured because showItems just assigned the list field, and a later render replaces that
      // field.
      ListView matchesView = list;
      BaseAdapter adapter = (BaseAdapter) matchesView.getAdapter();
      search.addTextChangedListener(new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
        @Override public void afterTextChanged(Editable value) {
          // query is updated as the user types, so a rebuild or saved state keeps the filter text.
          query = value.toString();
          filter(items, matches, query);
          adapter.notifyDataSetChanged();
          matchesView.setSelection(0);
        }
      });
      search.setOnEditorActionListener((view, action, event) -> { hideKeyboard(); return true; });
    }
    bottomButton(R.drawable.ic_arrow_left, "Back to Temp-Mail", true, this::finish);
  }

  /**
   * Case-insensitive substring match on the title and detail joined by a space, so provider names
   * in the detail also match. A blank or whitespace-only request trims to "" and keeps every item.
   * Example: "  MAIL " becomes "mail".
   */
  private static void filter(List<Item> source, List<Item> target, String request) {
    String needle = request.trim().toLowerCase(Locale.ROOT);
    target.clear();
    for (Item item : source) {
      if ((item.title + " " + item.detail).toLowerCase(Locale.ROOT).contains(needle)) target.add(item);
    }
  }

  private void inbox(MailArchive.Box box) {
    title("Inbox");
    header.addView(ui.iconButton(R.drawable.ic_ellipsis_vertical, "Mailbox options", false, () -> {
      // When the menu opens, the last header child is the options button itself, so the menu is
      // anchored to it.
      ActionMenu menu = new ActionMenu(ui, header.getChildAt(header.getChildCount() - 1), "Mailbox options");
      menu.item(R.drawable.ic_inbox, "All mailboxes", ActionMenu.BLUE, ActionMenu.SKY, this::mailboxes);
      menu.item(R.drawable.ic_download, "Export saved mail", ActionMenu.GREEN, ActionMenu.MINT, this::pickExport);
      menu.divider();
      menu.item(R.drawable.ic_trash, "Remove from phone", ActionMenu.DANGER, ActionMenu.ROSE, () -> confirmRemoval(box));
      menu.show();
    }), ui.lp(48, 48));
    LinearLayout address = ui.column();
    address.setBackground(ui.glass(false));
    ui.pad(address, 16, 12, 10, 13);
    LinearLayout addressLine = ui.row();
    TextView addressText = ui.text(box.address, 18, Ui.INK, 650);
    addressText.setTextDirection(View.TEXT_DIRECTION_LTR);
    addressText.setMaxLines(3);
    addressText.setTextIsSelectable(true);
    addressLine.addView(addressText, new LinearLayout.LayoutParams(0, Ui.WRAP, 1));
    // Copying is offered only for ready boxes.
    if (box.ready) addressLine.addView(ui.iconButton(R.drawable.ic_copy, "Copy address", false,
        () -> copy(box.address)), ui.lp(48, 48));
    address.addView(addressLine);
    // Ready and never synced gives "Address saved on this phone", ready and synced gives "Last
    // checked" with the time, and a box that is not ready gives "Setup incomplete".
    String activity = box.ready
        ? box.synced == 0 ? "Address saved on this phone" : "Last checked " + when(box.synced)
        : "Setup incomplete";
    address.addView(ui.text(box.service.name + "  \u00b7  " + activity, 13, Ui.MUTED, 460));
    LinearLayout.LayoutParams addressView = ui.lp(Ui.MATCH, Ui.WRAP);
    addressView.setMargins(ui.dp(16), ui.dp(3), ui.dp(16), ui.dp(8));
    root.addView(address, addressView);

    section("Saved messages");
    // Draws nothing when the box has no stored error.
    addError(jobs.error(box.id));
    List<Item> items = new ArrayList<>();
    for (MailArchive.Letter item : jobs.archive.letters(box.id)) {
      items.add(new Item(item.id, item.subject, item.sender
          + (item.received > 0 ? "  \u00b7  " + when(item.received) : "")));
    }
    // Read once per render; the updates listener rebuilds the screen when the busy state changes.
    boolean loading = jobs.busy(box.id);
    String emptyTitle = !box.ready ? "Finish setup to receive mail."
        : loading ? "Checking for new mail\u2026" : "No messages saved yet.";
    showItems(items, emptyTitle,
        box.ready ? "Incoming messages appear here after a refresh."
            : "Your address is saved. Retry to open its inbox.",
        id -> { letterId = id; part = 0; render(); }, null);
    providerNote(box.service);
    String refreshLabel = loading ? box.ready ? "Checking mail\u2026" : "Setting up\u2026"
        : box.ready ? "Refresh inbox" : "Finish setup";
    // Disabled while a request for this box is running; the same sync call also serves as "Finish
    // setup" for boxes that are not ready.
    bottomButton(R.drawable.ic_rotate_cw, refreshLabel, !loading, () -> jobs.sync(box));
  }

  private void message(MailArchive.Letter letter) {
    title("Message");
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    root.addView(scroll, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
    LinearLayout detail = ui.column();
    ui.pad(detail, 20, 16, 20, 24);
    detail.setBackgroundColor(0xffffffff);
    scroll.addView(detail);
    TextView subject = ui.text(letter.subject, 22, Ui.INK, 680);
    subject.setTextIsSelectable(true);
    detail.addView(subject);
    ui.gap(detail, 9);
    TextView sender = ui.text(letter.sender, 15, Ui.MUTED, 530);
    sender.setTextIsSelectable(true);
    detail.addView(sender);
    if (letter.received > 0) { ui.gap(detail, 3); detail.addView(ui.text(when(letter.received), 13, Ui.MUTED, 450)); }
    ui.gap(detail, 17);
    ui.rule(detail, 0);
    ui.gap(detail, 17);
    // Clamps part to the range 0 to parts - 1, so stepping past either end is corrected here.
    // Example: part 5 with 3 parts becomes 2. With 0 parts the min gives -1 and the max raises it
    // to 0.
    part = Math.max(0, Math.min(part, letter.parts - 1));
    String text = jobs.archive.page(letter.id, part);
    TextView body = ui.text(text.isEmpty() ? "This message has no text body." : text, 16, Ui.INK, 400);
    body.setLineSpacing(ui.dp(2), 1);
    body.setTextIsSelectable(true);
    detail.addView(body);
    if (letter.parts > 1) {
      LinearLayout parts = ui.row();
      parts.setGravity(Gravity.CENTER);
      root.addView(parts, ui.lp(Ui.MATCH, 58));
      // The previous and next handlers only change part and re-render, relying on the clamp above
      // and on enabled() to block stepping out of range.
      FrameLayout previous = ui.iconButton(R.drawable.ic_arrow_left, "Previous part", false, () -> { part--; render(); });
      parts.addView(previous, ui.lp(48, 48));
      enabled(previous, part > 0);
      parts.addView(ui.text("Part " + (part + 1) + " of " + letter.parts, 14, Ui.MUTED, 540));
      FrameLayout next = ui.iconButton(R.drawable.ic_chevron_right, "Next part", false, () -> { part++; render(); });
      parts.addView(next, ui.lp(48, 48));
      enabled(next, part + 1 < letter.parts);
    }
  }

  private interface Pick { void select(long id); }

  /**
   * Stacks an empty-state panel and the list in one frame; setEmptyView shows the panel whenever
   * the adapter has no rows. The adapter reads items by reference, so callers may change that list
   * and call notifyDataSetChanged. Row ids are the box or letter ids, which are passed to pick and
   * longPick. A null longPick leaves long presses unhandled.
   */
  private void showItems(List<Item> items, String title, String detail, Pick pick, Pick longPick) {
    FrameLayout holder = new FrameLayout(this);
    root.addView(holder, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
    LinearLayout empty = ui.column();
    empty.setGravity(Gravity.CENTER);
    ui.pad(empty, 24, 8, 24, 8);
    FrameLayout emptyIcon = new FrameLayout(this);
    emptyIcon.setBackground(ui.glass(false));
    // The empty icon depends on the screen: layers on the address list, inbox elsewhere.
    emptyIcon.addView(ui.icon(boxId == 0 ? R.drawable.ic_layers_2 : R.drawable.ic_inbox, ActionMenu.BLUE), ui.fp(25, 25, Gravity.CENTER));
    empty.addView(emptyIcon, ui.lp(53, 53));
    ui.gap(empty, 12);
    TextView emptyTitle = ui.text(title, 18, Ui.INK, 650);
    emptyTitle.setGravity(Gravity.CENTER);
    empty.addView(emptyTitle);
    ui.gap(empty, 5);
    TextView body = ui.text(detail, 14, Ui.MUTED, 450);
    body.setGravity(Gravity.CENTER);
    empty.addView(body);
    holder.addView(empty, ui.fp(Ui.MATCH, Ui.MATCH, Gravity.CENTER));

    list = new ListView(this);
    list.setDivider(null);
    list.setCacheColorHint(0);
    list.setClipToPadding(false);
    ui.pad(list, 16, 2, 16, 8);
    holder.addView(list, ui.fp(Ui.MATCH, Ui.MATCH, Gravity.CENTER));
    list.setEmptyView(empty);
    list.setAdapter(new BaseAdapter() {
      @Override public int getCount() { return items.size(); }
      @Override public Item getItem(int position) { return items.get(position); }
      @Override public long getItemId(int position) { return getItem(position).id; }
      @Override public boolean hasStableIds() { return true; }

      @Override public View getView(int position, View reuse, ViewGroup parent) {
        // The cast is valid because this adapter only creates MailRow views.
        MailRow row = reuse == null ? new MailRow() : (MailRow) reuse;
        Item item = getItem(position);
        row.name.setText(item.title);
        row.info.setText(item.detail);
        // Only the address list highlights a row, namely the lastBox entry; inbox rows always show
        // the plain style.
        boolean selected = boxId == 0 && item.id == lastBox;
        row.end.setImageResource(selected ? R.drawable.ic_check : R.drawable.ic_chevron_right);
        row.end.setImageTintList(ColorStateList.valueOf(selected ? Ui.BLUE : Ui.MUTED));
        row.row.setBackground(ui.shape(selected ? 0xffedf4ff : 0xfffdfdff, 17, selected ? 0xffbad0ef : Ui.LINE));
        return row;
      }
    });
    list.setOnItemClickListener((parent, view, position, id) -> pick.select(id));
    if (longPick != null) list.setOnItemLongClickListener((parent, view, position, id) -> {
      longPick.select(id);
      return true;
    });
  }

  /**
   * Row view that keeps references to its own children, so recycled rows are refilled without
   * searching the view tree.
   */
  private final class MailRow extends FrameLayout {
    final LinearLayout row;
    final TextView name;
    final TextView info;
    final ImageView end;

    MailRow() {
      super(TempMailActivity.this);
      ui.pad(this, 0, 3, 0, 3);
      row = ui.row();
      ui.pad(row, 13, 12, 12, 12);
      row.setBackground(ui.shape(0xfffdfdff, 16, Ui.LINE));
      FrameLayout icon = new FrameLayout(TempMailActivity.this);
      icon.setBackground(ui.shape(0xffe6eefc, 14, 0));
      icon.addView(ui.icon(R.drawable.ic_mail, 0xff38577e), ui.fp(19, 19, Gravity.CENTER));
      row.addView(icon, ui.lp(34, 34));
      ui.gap(row, 11);
      LinearLayout labels = ui.column();
      name = ui.text("", 16, Ui.INK, 620);
      info = ui.text("", 13, Ui.MUTED, 450);
      name.setMaxLines(2);
      name.setEllipsize(TextUtils.TruncateAt.END);
      ui.single(info);
      labels.addView(name);
      ui.gap(labels, 3);
      labels.addView(info);
      row.addView(labels, new LinearLayout.LayoutParams(0, Ui.WRAP, 1));
      ui.gap(row, 5);
      end = ui.icon(R.drawable.ic_chevron_right, Ui.MUTED);
      row.addView(end, ui.lp(17, 17));
      addView(row, ui.fp(Ui.MATCH, Ui.WRAP, Gravity.CENTER));
    }
  }

  /**
   * Immutable list row shared by the address list and the inbox; id is the box or letter id.
   */
  private static final class Item {
    final long id;
    final String title;
    final String detail;
    Item(long id, String title, String detail) {
      this.id = id;
      this.title = title;
      this.detail = detail;
    }
  }

  /**
   * Joins the medium date and the time, formatted with the device's locale and its 12- or 24-hour
   * setting.
   */
  private String when(long at) {
    Date date = new Date(at);
    return DateFormat.getMediumDateFormat(this).format(date) + " \u00b7 "
        + DateFormat.getTimeFormat(this).format(date);
  }

  private void section(String text) {
    TextView heading = ui.text(text, 17, Ui.INK, 660);
    heading.setAccessibilityHeading(true);
    ui.pad(heading, 20, 10, 20, 7);
    root.addView(heading, ui.lp(Ui.MATCH, Ui.WRAP));
  }

  /**
   * A null text means the box has no error, so nothing is added. The polite live region makes
   * screen readers announce the message when it appears.
   */
  private void addError(String text) {
    if (text == null) return;
    LinearLayout row = ui.row();
    ui.pad(row, 11, 9, 12, 9);
    row.setBackground(ui.shape(0xfffdf1ee, 14, 0xfff1d7cf));
    row.addView(ui.icon(R.drawable.ic_alert, 0xff963e36), ui.lp(18, 18));
    ui.gap(row, 9);
    TextView error = ui.text(text, 13, 0xff7d3836, 520);
    error.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    row.addView(error, new LinearLayout.LayoutParams(0, Ui.WRAP, 1));
    LinearLayout.LayoutParams params = ui.lp(Ui.MATCH, Ui.WRAP);
    params.setMargins(ui.dp(16), 0, ui.dp(16), ui.dp(5));
    root.addView(row, params);
  }

  private void providerNote(MailService service) {
    // Only the Mail.tm provider gets the 7-day expiry wording.
    String retention = service == MailService.MAIL_TM
        ? "Refresh to save mail before its 7-day expiry."
        : "Refresh to save incoming mail on this phone.";
    TextView note = ui.text(service.name + "  \u00b7  " + retention, 12, Ui.MUTED, 460);
    SpannableString value = new SpannableString(note.getText());
    // The note text starts with the service name, so the span from 0 to the name's length
    // underlines just the name that the tap opens.
    value.setSpan(new UnderlineSpan(), 0, service.name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    note.setText(value);
    ui.pad(note, 20, 9, 20, 3);
    note.setOnClickListener(view -> {
      try {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(service.website)));
      } catch (ActivityNotFoundException e) {
        toast("No browser is available.");
      }
    });
    // Focusable so keyboard and accessibility users can reach the link.
    note.setFocusable(true);
    root.addView(note, ui.lp(Ui.MATCH, Ui.WRAP));
  }

  private void bottomButton(int icon, String text, boolean active, Runnable action) {
    LinearLayout button = ui.button(icon, text, true, action);
    // Disabled buttons are dimmed by enabled() rather than hidden, so the layout does not shift.
    enabled(button, active);
    LinearLayout.LayoutParams params = ui.lp(Ui.MATCH, 50);
    params.setMargins(ui.dp(14), ui.dp(7), ui.dp(14), ui.dp(10));
    root.addView(button, params);
  }

  private void enabled(View view, boolean active) {
    view.setEnabled(active);
    // 0.55 alpha is the dimmed look for every disabled control on these screens.
    view.setAlpha(active ? 1 : 0.55F);
  }

  private void copy(String address) {
    ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE))
        .setPrimaryClip(ClipData.newPlainText("Temp email address", address));
    // From API 33 the system shows its own copy confirmation.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) toast("Address copied");
  }

  /**
   * Removal is refused while the box has a request running. The check is repeated when Remove is
   * pressed, and only then is the archive entry deleted. Every field that still refers to the
   * removed id is then cleared before render.
   */
  private void confirmRemoval(MailArchive.Box box) {
    if (jobs.busy(box.id)) { toast("Wait for the current request to finish."); return; }
    new AlertDialog.Builder(this)
        .setTitle("Remove this address?")
        .setMessage("This erases " + box.address
            + ", its saved messages, and its access key from this phone.")
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Remove", (dialog, which) -> {
          // A refresh may have started while the dialog was open.
          if (jobs.busy(box.id)) { toast("Wait for the current request to finish."); return; }
          jobs.archive.remove(box.id);
          // lastBox and the persisted selection would otherwise point at a deleted box, and the
          // next launch would read that id.
          if (lastBox == box.id) { lastBox = 0; settings.edit().remove("selected").apply(); }
          // Stops Back from restoring a removed box's screen.
          if (pickerBox == box.id) pickerBox = 0;
          // render would also fall back by itself, but clearing here also drops a stale letter id.
          if (boxId == box.id) { boxId = 0; letterId = 0; }
          render();
        })
        .show();
  }

  /**
   * Asks the system document picker for a new plain-text file; the chosen location returns through
   * onActivityResult.
   */
  private void pickExport() {
    Intent picker = new Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType("text/plain")
        .putExtra(Intent.EXTRA_TITLE, "Pane-saved-mail.txt");
    try { startActivityForResult(picker, EXPORT_MAIL); }
    catch (ActivityNotFoundException e) { toast("No document picker is available."); }
  }

  /**
   * Only a successful export pick that carries a document Uri starts the write; cancels and other
   * requests return early.
   */
  @Override public void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    if (request != EXPORT_MAIL || result != RESULT_OK || data == null
        || data.getData() == null) return;
    Uri output = data.getData();
    Context context = getApplicationContext();
    // Writing runs off the main thread, and the result is posted back with runOnUiThread for the
    // toast.
    new Thread(() -> {
      // Starts as the failure text and changes only after exportText finishes and the writer
      // closes without an exception.
      String message = "Export failed. Choose a writable location and try again.";
      OutputStream stream = null;
      try {
        // "wt" opens the chosen document for writing and truncates any existing content, so a
        // reused file holds only this export.
        stream = context.getContentResolver().openOutputStream(output, "wt");
        if (stream == null) throw new IOException("No document");
        // Closing the writer flushes its buffer and closes the stream; an IOException during that
        // flush counts as a failed export.
        try (Writer writer = new BufferedWriter(new OutputStreamWriter(stream, StandardCharsets.UTF_8))) {
          jobs.archive.exportText(writer);
        }
        message = "Saved mail exported";
      } catch (IOException | RuntimeException failure) {
        // The failure message is shown.
      } finally {
        // Closes the stream on paths where the writer never took it over, for example when
        // creating the writer fails.
        if (stream != null) {
          try {
            stream.close();
          } catch (IOException | RuntimeException ignored) {
            // Closing errors do not change the result.
          }
        }
      }
      // Copied to a final local so the lambda can capture it.
      String shown = message;
      runOnUiThread(() -> Toast.makeText(context, shown, Toast.LENGTH_SHORT).show());
    }, "pane-mail-export").start();
  }

  private void toast(String text) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
  }
}
