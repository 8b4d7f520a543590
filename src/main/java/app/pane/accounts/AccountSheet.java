/*
 * Shows a bottom sheet over the host screen where the user can search, manage, add and edit saved
 * accounts or, in mail mode, mailboxes. The card swaps its content among six modes. Each page
 * builder (showList, actionPage, form) sets mode first, clears body, rebuilds a header and
 * content, then requests layout so onMeasure can resize the card for that mode. Shared fields such
 * as mode, returnTo, editId, service, style and the field references carry page state between the
 * builders, back navigation, submit and the save/restore pair. Store changes and navigation out of
 * the sheet go through the host activity.
 */
package app.pane.accounts;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Fills its parent with a tinted scrim and a card pinned to the bottom. The card's real size is
 * set in onMeasure, not by the layout params it is added with.
 */
final class AccountSheet extends FrameLayout {
    /**
     * LIST and MANAGE show the grouped list, ADD and EDIT show the form, and ACTIONS and REMOVE
     * show the option and removal pages for one account.
     */
    private enum Mode {LIST, MANAGE, ADD, EDIT, ACTIONS, REMOVE}

    private final MainActivity host;
    private final Ui ui;
    /**
     * mail is read once from the host and switches texts, actions and extra fields everywhere.
     * compact is true on screens shorter than 700dp and tightens paddings and sizes.
     */
    private final boolean mail, compact;
    private final View scrim;
    private final LinearLayout card, body;
    private Rows rows;
    /**
     * Only LIST or MANAGE is ever stored in returnTo. It records which list a detail page goes
     * back to.
     */
    private Mode mode = Mode.LIST, returnTo = Mode.LIST;
    /**
     * query survives page rebuilds, so the search box is refilled with it. editId is the id of the
     * account on the ACTIONS, REMOVE or EDIT page. An empty service means a custom website address
     * typed on the add form.
     */
    private String query = "", editId, service = Account.MUSE;
    private List<Account> accounts;
    private EditText search, custom;
    /**
     * These point at the current form's fields and are set to null when another page is built.
     * Null marks a field the current page does not have, which save and restore check.
     */
    private EditText label, addressNote;
    private View grip;
    private ListView list;
    private FrameLayout listArea;
    private TextView title, noMatch, linkHint;
    private LinearLayout urlField, serviceButtons, styleButtons;
    /**
     * Index into Ui.ICONS and Ui.TONES for the icon chosen on the form.
     */
    private int style = 0;
    /**
     * closing is set once dismiss starts and makes touches, taps and submits do nothing. submitted
     * blocks a second submit or a second new-inbox request until a page rebuild resets it.
     */
    private boolean closing, submitted;

    AccountSheet(MainActivity context) {
        super(context);
        host = context;
        ui = context.ui;
        mail = context.mailMode;
        compact = getResources().getConfiguration().screenHeightDp < 700;
        setFocusableInTouchMode(true);
        setClickable(true);
        scrim = new View(context);
        scrim.setBackgroundColor(0x48506987);
        // A tap on the scrim acts like back, so it steps back through pages before it closes the
        // sheet.
        scrim.setOnClickListener(v -> back());
        scrim.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(scrim, ui.fp(Ui.MATCH, Ui.MATCH, Gravity.CENTER));
        card = ui.column();
        card.setBackground(ui.glass(true));
        card.setClickable(true);
        card.setElevation(ui.dp(7));
        card.setFocusableInTouchMode(true);
        // Height 1 is only a starting value; onMeasure overwrites width and height on every
        // measure pass.
        addView(card, new LayoutParams(Ui.MATCH, 1, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        FrameLayout handle = new FrameLayout(context);
        grip = new View(context);
        grip.setBackground(ui.shape(0xffaeb8c7, 3, 0));
        handle.addView(grip, ui.fp(35, 4, Gravity.CENTER));
        // The handle row is shorter on compact screens and is one of the two drag targets.
        card.addView(handle, ui.lp(Ui.MATCH, compact ? 22 : 26));
        drag(handle);
        body = ui.column();
        // Zero height with weight 1 lets the body take all card space below the handle.
        card.addView(body, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
        // Starts on the plain list; restore may replace this with a different page afterwards.
        showList(false);
    }

    @Override
    protected void onMeasure(int width, int height) {
        // Card height depends on mode. Example at 800dp screen height: LIST gives max(440dp,
        // 0.735×800=588dp) = 588dp; ADD gives max(505dp, 648dp) = 648dp. Below 550dp the card
        // takes the full height.
        int w = MeasureSpec.getSize(width), h = MeasureSpec.getSize(height);
        boolean editor = mode == Mode.ADD || mode == Mode.EDIT;
        int target = h < ui.dp(550) ? h : Math.max(ui.dp(editor ? 505 : 440), Math.round(h * (editor
                ? .81f : .735f)));
        // Option and removal pages use fixed heights that grow with font scale but never shrink.
        // For example, fontScale 1.3 makes the options page 559dp, which the line below still caps
        // at the screen height.
        if (mode == Mode.ACTIONS)
            target = Math.round(ui.dp(430) * Math.max(1, getResources().getConfiguration().fontScale));
        if (mode == Mode.REMOVE)
            target = Math.round(ui.dp(345) * Math.max(1, getResources().getConfiguration().fontScale));
        LayoutParams lp = (LayoutParams) card.getLayoutParams();
        // Width is capped at 560dp; the card's horizontal-center gravity keeps it centered on wide
        // screens.
        lp.width = Math.min(w, ui.dp(560));
        lp.height = Math.min(target, h);
        super.onMeasure(width, height);
    }

    /**
     * Focuses the card and, if animation is requested and motion is enabled, slides the card up
     * while the scrim fades in. The slide is posted so the card height is known. Its start offset
     * is 34% of that height, capped at 140dp. If dismiss started before the post runs, the slide
     * is skipped.
     */
    void appear(boolean animated) {
        card.requestFocus();
        if (!animated || !Ui.motion()) return;
        // Hidden first so the card does not show in its final place before the posted slide
        // begins.
        scrim.setAlpha(0);
        card.setAlpha(0);
        post(() -> {
            if (closing) return;
            card.setTranslationY(Math.min(card.getHeight() * .34f, ui.dp(140)));
            card.setAlpha(1);
            card.animate().translationY(0).setDuration(210).setInterpolator(new DecelerateInterpolator
                    (1.45f)).start();
            scrim.animate().alpha(1).setDuration(175).start();
        });
    }

    /**
     * Runs only once, because closing is never cleared. With motion, running slide or spring
     * animations are cancelled and the card slides down by its own height, calling done at the
     * end. Without motion, done runs right away. done is called directly, so it must not be null.
     */
    void dismiss(boolean animated, Runnable done) {
        if (closing) return;
        closing = true;
        hideKeyboard();
        if (animated && Ui.motion()) {
            card.animate().cancel();
            scrim.animate().cancel();
            scrim.animate().alpha(0).setDuration(125).start();
            card.animate().translationY(card.getHeight()).setDuration(170).setInterpolator(new
                    AccelerateInterpolator(.85f)).withEndAction(done).start();
        } else done.run();
    }

    // Swiping the sheet down far or fast enough closes it; otherwise it springs back.
    private void drag(View view) {
        // start and time hold the raw Y and timestamp of the down event for the rest of the
        // gesture. Each drag call makes its own listener, so the handle and the title track
        // gestures apart.
        view.setOnTouchListener(new View.OnTouchListener() {
            float start;
            long time;

            @Override
            public boolean onTouch(View target, MotionEvent event) {
                // Once closing has begun, touches are swallowed so a drag cannot move a card that
                // is sliding out.
                if (closing) return true;
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        start = event.getRawY();
                        time = event.getEventTime();
                        // Stops any spring-back still running so the finger takes over from the
                        // card's current position.
                        card.animate().cancel();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // Only downward movement is followed; dragging upward clamps to zero.
                        float distance = Math.max(0, event.getRawY() - start);
                        card.setTranslationY(distance);
                        // The scrim fades as the card moves, never below 0.35. For example, a
                        // 200px drag on a 600px card gives alpha 1 − 0.333 = 0.667.
                        scrim.setAlpha(1 - Math.min(.65f, distance / Math.max(1, card.getHeight())));
                        return true;
                    case MotionEvent.ACTION_UP:
                        // Unclamped total, so an upward drag gives a negative value that fails
                        // both close tests.
                        float total = event.getRawY() - start;
                        // Closes after a drag longer than min(130dp, 24% of card height), or after
                        // a flick past 45dp within 260ms. For a 440dp card, 24% is 105.6dp, which
                        // is below 130dp, so about 106dp closes it.
                        if (total > Math.min(ui.dp(130), card.getHeight() * .24f) || (total > ui.dp(45)
                                && event.getEventTime() - time < 260)) {
                            host.closeAccounts(true);
                            return true;
                        }
                        // A move under 6dp counts as a tap. Then, with no break, control falls
                        // into the cancel branch so the card springs back.
                        if (Math.abs(total) < ui.dp(6)) target.performClick();
                    // Reached both by a real cancel and by the fall-through from a release that
                    // did not close.
                    case MotionEvent.ACTION_CANCEL:
                        if (Ui.motion()) {
                            card.animate().translationY(0).setDuration(145).start();
                            scrim.animate().alpha(1).setDuration(145).start();
                        } else {
                            card.setTranslationY(0);
                            scrim.setAlpha(1);
                        }
                        return true;
                }
                // Other actions, such as extra pointers, are not consumed here.
                return false;
            }
        });
    }

    /**
     * Steps back one level. REMOVE returns to the account's options if the account still exists,
     * else to the list. Form and option pages return to the list in returnTo. MANAGE returns to
     * the plain list. The plain list closes the sheet through the host.
     */
    void back() {
        if (mode == Mode.REMOVE) {
            Account target = host.store.get(editId);
            if (target != null) actionPage(target, false);
            else showList(returnTo == Mode.MANAGE);
        } else if (mode == Mode.ADD || mode == Mode.EDIT || mode == Mode.ACTIONS) {
            hideKeyboard();
            showList(returnTo == Mode.MANAGE);
        } else if (mode == Mode.MANAGE) showList(false);
        else host.closeAccounts(true);
    }

    void manage() {
        showList(true);
    }

    /**
     * In mail mode there is no add form. The host opens a new inbox, and submitted stops repeated
     * taps until a list rebuild clears it. Otherwise the current list is remembered so back from
     * the form returns to it.
     */
    void addForm() {
        if (closing || submitted) return;
        if (mail) {
            submitted = true;
            host.newInbox();
        } else {
            returnTo = mode == Mode.MANAGE ? Mode.MANAGE : Mode.LIST;
            form(null);
        }
    }

    /**
     * Editing started from outside always returns to the plain list, whatever page was showing.
     */
    void editInbox(Account account) {
        returnTo = Mode.LIST;
        form(account);
    }

    /**
     * Adds the title row to body. Its buttons depend on the current mode, which is why every page
     * builder sets mode before calling it. Detail pages get a back arrow. Only the plain list gets
     * the extra action button. The title also becomes a drag target.
     */
    private void header(String text, boolean detail) {
        LinearLayout row = ui.row();
        ui.pad(row, 18, 0, 12, 0);
        if (detail)
            row.addView(ui.iconButton(R.drawable.ic_arrow_left, mail ? "Back to mailboxes" :
                    "Back to accounts", false, this::back), ui.lp(42, 46));
        title = ui.text(text, detail ? 25 : compact ? 26 : 30, Ui.INK, 720);
        ui.single(title);
        row.addView(title, new LinearLayout.LayoutParams(0, Ui.MATCH, 1));
        if (mode == Mode.LIST) {
            if (mail) row.addView(ui.iconButton(R.drawable.ic_sliders, "Manage mailboxes",
                    false, this::manage), ui.lp(48, 48));
            else row.addView(ui.iconButton(R.drawable.ic_mail, "Temp email", false, host::openTempMail),
                    ui.lp(48, 48));
        }
        // The last button is a check only on the managing list, where it ends managing. Everywhere
        // else it is an X that closes the sheet.
        row.addView(ui.iconButton(detail || mode != Mode.MANAGE ? R.drawable.ic_x : R.drawable
                        .ic_check, mode == Mode.MANAGE ? "Done managing" : (mail ? "Close mailboxes"
                : "Close accounts"),
                true, () -> {
                    if (mode == Mode.MANAGE) showList(false);
                    else host.closeAccounts(true);
                }), ui.lp(48, 48));
        body.addView(row, ui.lp(Ui.MATCH, compact ? 48 : 54));
        drag(title);
    }

    /**
     * Rebuilds the list page for plain or managing use. It clears form field references, resets
     * submitted and reloads accounts from the store, so changes made on other pages appear. The
     * saved query is applied to the reloaded list.
     */
    private void showList(boolean manage) {
        mode = manage ? Mode.MANAGE : Mode.LIST;
        submitted = false;
        body.removeAllViews();
        label = null;
        custom = null;
        addressNote = null;
        String headline = mail ? (manage ? "Manage mailboxes" : "Mailboxes") : (manage ? "Manage accounts" : "Accounts");
        header(headline, false);
        setAccessibilityPaneTitle(headline);
        LinearLayout top = ui.column();
        ui.pad(top, 18, compact ? 6 : 8, 18, 4);
        body.addView(top, ui.lp(Ui.MATCH, Ui.WRAP));
        LinearLayout row = ui.row();
        ui.pad(row, 15, 0, 12, 0);
        row.setBackground(ui.shape(0xafebedf2, 24, 0xffd8dde6));
        row.addView(ui.icon(R.drawable.ic_search, Ui.INK), ui.lp(20, 20));
        ui.gap(row, 9);
        search = new EditText(host);
        search.setTextSize(16);
        search.setSingleLine(true);
        search.setTextColor(Ui.INK);
        search.setHintTextColor(Ui.MUTED);
        search.setHint(mail ? "Find an inbox or address" : "Find an account");
        search.setContentDescription(search.getHint());
        search.setBackground(null);
        search.setInputType(InputType.TYPE_CLASS_TEXT);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        search.setPadding(0, 0, 0, 0);
        // Set before the watcher is attached below, so refilling the query does not trigger an
        // extra filter.
        search.setText(query);
        row.addView(search, new LinearLayout.LayoutParams(0, Ui.MATCH, 1));
        top.addView(row, ui.lp(Ui.MATCH, 44));
        listArea = new FrameLayout(host);
        body.addView(listArea, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
        list = new ListView(host);
        list.setDivider(null);
        list.setCacheColorHint(0);
        list.setSelector(android.R.color.transparent);
        list.setVerticalScrollBarEnabled(false);
        list.setClipToPadding(false);
        ui.pad(list, 15, compact ? 2 : 4, 15, compact ? 5 : 8);
        listArea.addView(list, ui.fp(Ui.MATCH, Ui.MATCH, Gravity.CENTER));
        noMatch = ui.text("", 15, Ui.MUTED, 450);
        noMatch.setGravity(Gravity.CENTER);
        ui.pad(noMatch, 26, 0, 26, 0);
        listArea.addView(noMatch, ui.fp(Ui.MATCH, Ui.MATCH, Gravity.CENTER));
        noMatch.setVisibility(GONE);
        rows = new Rows();
        list.setAdapter(rows);
        // A snapshot for the current mode; filter works on it until the list is rebuilt again.
        accounts = host.store.all(mail);
        filter();
        search.addTextChangedListener(new Watch() {
            @Override
            public void afterTextChanged(Editable s) {
                query = s.toString();
                filter();
            }
        });
        // The search key only hides the keyboard; filtering already happens on every text change.
        search.setOnEditorActionListener((view, actionId, event) -> {
            hideKeyboard();
            return true;
        });
        if (mail) {
            TextView note = ui.text("Temp-Mail keeps incoming messages for up to 2 hours.", 12,
                    Ui.MUTED, 450);
            ui.pad(note, 20, 2, 20, 0);
            body.addView(note, ui.lp(Ui.MATCH, Ui.WRAP));
        }
        // The footer action goes through addForm, so mail mode opens an inbox while other modes
        // open the form.
        footer(mail ? "New inbox" : "Add account", R.drawable.ic_plus, this::addForm);
        card.requestFocus();
        // Triggers onMeasure so the card takes the list height again after a taller form or a
        // fixed-size detail page.
        requestLayout();
    }

    /**
     * Wraps one full-width 50dp button in a padded column at the bottom of body. Each page adds
     * its footer last, after the content.
     */
    private void footer(String text, int icon, Runnable action) {
        LinearLayout area = ui.column();
        ui.pad(area, 14, compact ? 6 : 8, 14, compact ? 7 : 9);
        area.addView(ui.button(icon, text, true, action), ui.lp(Ui.MATCH, 50));
        body.addView(area);
    }

    // Groups the matching accounts by service: a header row, then the service's accounts.
    private void filter() {
        // Called once during showList before the adapter exists, so it returns early when setup is
        // not finished.
        if (rows == null || accounts == null) return;
        // LinkedHashMap keeps groups in the order their first account appears in the store list.
        // For example, A(s1), B(s2), C(s1) gives a header for s1, then A as first and C as last,
        // then a header for s2, then B as both first and last.
        Map<String, List<Account>> grouped = new LinkedHashMap<>();
        for (Account account : accounts)
            if (AccountStore.matches(account, query))
                grouped.computeIfAbsent(account.service(), key -> new ArrayList<>()).add(account);
        rows.items.clear();
        for (List<Account> group : grouped.values()) {
            rows.items.add(new Entry(group.get(0), true, false, false));
            for (int i = 0; i < group.size(); i++)
                rows.items.add(new Entry(group.get(i), false, i == 0, i == group.size() - 1));
        }
        // Emptiness is judged on the built rows, so a query matching nothing shows the message
        // too.
        boolean listEmpty = rows.items.isEmpty();
        // The message tells apart an empty store from a search that matches nothing.
        noMatch.setText(mail ? (accounts.isEmpty() ? "Open a new inbox to get started." :
                "No mailboxes match your search.")
                : (accounts.isEmpty() ? "Choose Add account to sign in to your first website."
                : "No accounts match your search."));
        noMatch.setVisibility(listEmpty ? VISIBLE : GONE);
        rows.notifyDataSetChanged();
    }

    /**
     * Adapter over the flat entry list that filter builds. Headers are disabled so they cannot be
     * clicked or selected. Two view types keep recycled header rows apart from AccountRow views,
     * which the casts in getView rely on.
     */
    private final class Rows extends BaseAdapter {
        final List<Entry> items = new ArrayList<>();

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Entry getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Positions serve as ids, so ids change whenever the filter rebuilds the list.
            return i;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int i) {
            return !items.get(i).header;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int i) {
            return getItem(i).header ? 0 : 1;
        }

        @Override
        public View getView(int i, View convert, ViewGroup parent) {
            Entry entry = getItem(i);
            if (entry.header) {
                LinearLayout line;
                TextView name, domain;
                // A header convert view was always built by this branch, so children 0 and 1 are
                // the name and domain texts.
                if (convert == null) {
                    line = ui.row();
                    ui.pad(line, 6, compact ? 4 : 8, 6, 0);
                    name = ui.text("", compact ? 16 : 18, Ui.INK, 710);
                    domain = ui.text("", 13, Ui.MUTED, 460);
                    ui.single(name);
                    ui.single(domain);
                    domain.setMaxWidth(ui.dp(145));
                    line.addView(name, new LinearLayout.LayoutParams(0, Ui.WRAP, 1));
                    line.addView(domain);
                    line.setMinimumHeight(ui.dp(compact ? 36 : 44));
                    line.setAccessibilityHeading(true);
                } else {
                    line = (LinearLayout) convert;
                    name = (TextView) line.getChildAt(0);
                    domain = (TextView) line.getChildAt(1);
                }
                name.setText(entry.account.service());
                // Domain is left blank when it equals the service name, so the same text is not
                // shown twice.
                domain.setText(entry.account.service().equals(entry.account.domain()) ? "" : entry.account.domain());
                return line;
            }
            AccountRow row = convert == null ? new AccountRow() : (AccountRow) convert;
            row.bind(entry);
            return row;
        }
    }

    /**
     * One adapter row. A header carries its group's first account only for the service and domain.
     * first and last mark the ends of a group for corner rounding and the divider.
     */
    private static class Entry {
        final Account account;
        final boolean header, first, last;

        Entry(Account account, boolean header, boolean first, boolean last) {
            this.account = account;
            this.header = header;
            this.first = first;
            this.last = last;
        }
    }

    /**
     * Recyclable row for one account. The click listeners read the entry field that bind replaces,
     * so a recycled row always acts on the account it currently shows.
     */
    private final class AccountRow extends FrameLayout {
        final LinearLayout line = ui.row();
        final FrameLayout badge;
        final ImageView icon, pin, state;
        final TextView name, detail;
        final FrameLayout indicator;
        final View divider;
        Entry entry;

        AccountRow() {
            super(host);
            ui.pad(line, 14, 5, 14, 5);
            line.setMinimumHeight(ui.dp(compact ? 48 : 53));
            addView(line, ui.fp(Ui.MATCH, Ui.WRAP, Gravity.CENTER));
            badge = new FrameLayout(host);
            icon = ui.icon(Ui.ICONS[0], Ui.INK);
            badge.addView(icon, ui.fp(21, 21, Gravity.CENTER));
            line.addView(badge, ui.lp(36, 36));
            ui.gap(line, 13);
            LinearLayout labels = ui.column();
            name = ui.text("", 16, Ui.INK, 555);
            ui.single(name);
            labels.addView(name);
            detail = ui.text("", 12, Ui.MUTED, 450);
            ui.single(detail);
            ui.pad(detail, 0, 3, 0, 0);
            labels.addView(detail);
            line.addView(labels, new LinearLayout.LayoutParams(0, Ui.WRAP, 1));
            pin = ui.icon(R.drawable.ic_pin, Ui.MUTED);
            line.addView(pin, ui.lp(14, 14));
            ui.gap(line, 7);
            indicator = new FrameLayout(host);
            state = ui.icon(R.drawable.ic_check, 0xffffffff);
            indicator.addView(state, ui.fp(15, 15, Gravity.CENTER));
            line.addView(indicator, ui.lp(23, 23));
            divider = new View(host);
            divider.setBackgroundColor(0xffdfe1e7);
            LayoutParams lp = new LayoutParams(Ui.MATCH, 1, Gravity.BOTTOM);
            lp.setMargins(ui.dp(10), 0, ui.dp(10), 0);
            addView(divider, lp);
            ui.touch(this, 14);
            setOnClickListener(v -> {
                if (closing) return;
                hideKeyboard();
                // On the managing list a tap opens options; otherwise the host switches to the
                // account. A long press opens options in either list.
                if (mode == Mode.MANAGE) options(entry.account);
                else host.select(entry.account);
            });
            setOnLongClickListener(v -> {
                options(entry.account);
                return true;
            });
        }

        void bind(Entry value) {
            entry = value;
            Account account = value.account;
            // Corner radii in top-left, top-right, bottom-right, bottom-left pairs. Only a group's
            // first row rounds its top and only its last rounds its bottom, so a one-account group
            // is rounded on all four corners.
            float top = value.first ? ui.dp(15) : 0, bottom = value.last ? ui.dp(15) : 0;
            GradientDrawable drawable = ui.shape(0xeafbfbfd, 0, 0);
            drawable.setCornerRadii(new float[]{top, top, top, top, bottom, bottom, bottom, bottom});
            setBackground(drawable);
            // The last row in a group has no divider, since its rounded bottom ends the group.
            divider.setVisibility(value.last ? GONE : VISIBLE);
            int style = account.style;
            icon.setImageResource(Ui.ICONS[style]);
            // An account whose home is Account.HARK and whose style is 0 uses tone 3 instead of
            // tone 0.
            badge.setBackground(ui.shape(account.home.equals(Account.HARK) && style == 0
                    ? Ui.TONES[3] : Ui.TONES[style], 18, 0));
            name.setText(account.label);
            detail.setText(account.addressNote);
            // The address line shows only in mail mode and only when an address was saved.
            detail.setVisibility(mail && !account.addressNote.isEmpty() ? VISIBLE : GONE);
            pin.setVisibility(account.pinned ? VISIBLE : GONE);
            boolean current = host.active != null && account.id.equals(host.active.id);
            boolean manage = mode == Mode.MANAGE;
            // INVISIBLE rather than GONE keeps its 23dp slot, so labels line up across rows.
            indicator.setVisibility(current || manage ? VISIBLE : INVISIBLE);
            indicator.setBackground(current && !manage ? ui.shape(Ui.BLUE, 15, 0) : null);
            state.setImageResource(manage ? R.drawable.ic_ellipsis_vertical : R.drawable.ic_check);
            state.setImageTintList(ColorStateList.valueOf(manage ? Ui.MUTED : 0xffffffff));
            // The spoken text follows the same state as the visuals, for example "Open <service> ·
            // Work, current account, pinned".
            setContentDescription((manage ? "Manage " : "Open ") + account.service() + " · "
                    + account.label + (mail && !account.addressNote.isEmpty() ? ", " + account.addressNote : "")
                    + (current ? (mail ? ", current inbox" : ", current account") : "")
                    + (account.pinned ? ", pinned" : ""));
        }
    }

    /**
     * Remembers which list the options were opened from before building the page.
     */
    private void options(Account account) {
        returnTo = mode == Mode.MANAGE ? Mode.MANAGE : Mode.LIST;
        actionPage(account, false);
    }

    /**
     * Builds the options page, or the removal page when removing is true. editId is set so back
     * and save can find the account again by id. Each action either moves to another page or
     * changes the store and rebuilds the list it came from.
     */
    private void actionPage(Account account, boolean removing) {
        hideKeyboard();
        editId = account.id;
        mode = removing ? Mode.REMOVE : Mode.ACTIONS;
        label = null;
        custom = null;
        body.removeAllViews();
        String headline = mail ? (removing ? "Remove inbox?" : "Inbox options")
                : (removing ? "Remove account?" : "Account options");
        header(headline, true);
        ScrollView scroller = new ScrollView(host);
        scroller.setVerticalScrollBarEnabled(false);
        body.addView(scroller, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
        LinearLayout panel = ui.column();
        ui.pad(panel, 19, 8, 19, 14);
        scroller.addView(panel);
        LinearLayout summary = ui.row();
        ui.pad(summary, 5, 5, 5, 9);
        summary.addView(ui.badge(account.style, account.home.equals(Account.HARK)), ui.lp(44,
                44));
        ui.gap(summary, 12);
        LinearLayout text = ui.column();
        TextView name = ui.text(account.label, 20, Ui.INK, 690);
        name.setMaxLines(2);
        text.addView(name);
        ui.gap(text, 3);
        text.addView(ui.text(mail ? (account.addressNote.isEmpty() ? account.domain()
                        : account.addressNote)
                        : account.service() + "  ·  " + account.domain(), 13,
                Ui.MUTED, 470));
        summary.addView(text, new LinearLayout.LayoutParams(0, Ui.WRAP, 1));
        panel.addView(summary);
        ui.gap(panel, 9);
        LinearLayout chooser = ui.column();
        chooser.setBackground(ui.shape(0xf9ffffff, 19, 0xffdce2eb));
        ui.pad(chooser, 4, 4, 4, 4);
        panel.addView(chooser);
        if (removing) {
            String removalNote = mail
                    ? "This removes the saved Temp-Mail session and its site data from this phone. You may lose access to this inbox."
                    : "This removes this profile’s sign-in and site data from this phone. Your "
                    + account.service()
                    + " account stays with the service.";
            TextView note = ui.text(removalNote,
                    15, Ui.MUTED, 460);
            ui.pad(note, 14, 12, 14, 12);
            chooser.addView(note);
            ui.gap(panel, 12);
            View delete = ActionMenu.row(ui, R.drawable.ic_trash, "Remove from phone", ActionMenu.DANGER,
                    ActionMenu.ROSE, () -> {
                        host.remove(account);
                        // After removal, the list is rebuilt unless the host is already finishing.
                        if (!host.isFinishing()) showList(returnTo == Mode.MANAGE);
                    });
            delete.setBackground(ui.shape(0xfffdf1f2, 16, 0xffefd8dd));
            panel.addView(delete);
            // Cancel on the removal page returns to the options page, not to the list.
            footer("Cancel", 0, () -> actionPage(account, false));
        } else {
            chooser.addView(ActionMenu.row(ui, R.drawable.ic_pencil, mail ? "Edit inbox"
                    : "Rename or change icon", ActionMenu.LILAC, ActionMenu.VIOLET,
                    () -> form(account)));
            ui.rule(chooser, 12);
            chooser.addView(ActionMenu.row(ui, R.drawable.ic_pin, mail ? (account.pinned
                            ? "Unpin inbox" : "Pin inbox")
                            : (account.pinned ? "Unpin within " : "Pin within ") + account.service(),
                    ActionMenu.BLUE, ActionMenu.SKY, () -> {
                        // Pin toggles the account's pin state and returns straight to the list.
                        host.store.pin(account);
                        showList(returnTo == Mode.MANAGE);
                    }));
            ui.gap(panel, 10);
            LinearLayout move = ui.row();
            // movement[0] tells whether the account can move up and movement[1] whether it can
            // move down. The loop reads them by the same index, and a blocked direction is
            // disabled and dimmed to 46% opacity.
            boolean[] movement = host.store.movement(account);
            for (int i = 0; i < 2; i++) {
                // A copy per iteration so each lambda keeps its own direction: −1 for up, +1 for
                // down.
                final int offset = i == 0 ? -1 : 1;
                View order = ActionMenu.row(ui, i == 0 ? R.drawable.ic_arrow_up : R.drawable
                                .ic_arrow_down, i == 0 ? "Move up" : "Move down", ActionMenu.BLUE,
                        ActionMenu.SKY,
                        () -> {
                            host.store.move(account, offset);
                            showList(returnTo == Mode.MANAGE);
                        });
                order.setBackground(ui.shape(0xf9ffffff, 17, 0xffdce2eb));
                order.setEnabled(movement[i]);
                order.setAlpha(movement[i] ? 1 : .46f);
                if (i > 0) ui.gap(move, 8);
                move.addView(order, new LinearLayout.LayoutParams(0, Ui.WRAP, 1));
            }
            panel.addView(move);
            ui.gap(panel, 11);
            View remove = ActionMenu.row(ui, R.drawable.ic_trash, "Remove from phone", ActionMenu.DANGER,
                    ActionMenu.ROSE, () -> actionPage(account, true));
            remove.setBackground(ui.shape(0xfffdf4f5, 16, 0xfff1dfe3));
            panel.addView(remove);
        }
        card.requestFocus();
        setAccessibilityPaneTitle(headline);
        requestLayout();
    }

    /**
     * Builds the add form when editing is null, else the edit form. Service, style and editId are
     * reset from the account or from defaults first, because the chooser and icon row read them.
     * The add form has website choices and a URL field. The edit form shows the fixed service and
     * domain. Mail edit adds an address field with a Paste button.
     */
    private void form(Account editing) {
        hideKeyboard();
        submitted = false;
        mode = editing == null ? Mode.ADD : Mode.EDIT;
        editId = editing == null ? null : editing.id;
        // An account's home is its website value, so it reuses the same field as the add form's
        // choice.
        service = editing == null ? Account.MUSE : editing.home;
        style = editing == null ? 0 : editing.style;
        body.removeAllViews();
        String headline = mail ? "Edit inbox" : (editing == null ? "Add account" : "Edit account");
        header(headline, true);
        setAccessibilityPaneTitle(headline);
        addressNote = null;
        ScrollView form = new ScrollView(host);
        form.setVerticalScrollBarEnabled(false);
        form.setFillViewport(false);
        body.addView(form, new LinearLayout.LayoutParams(Ui.MATCH, 0, 1));
        LinearLayout panel = ui.column();
        ui.pad(panel, 21, 10, 21, 12);
        form.addView(panel);
        if (editing == null) {
            fieldLabel(panel, "Website");
            serviceButtons = ui.row();
            panel.addView(serviceButtons, ui.lp(Ui.MATCH, 47));
            linkHint = ui.text("", 13, Ui.MUTED, 450);
            ui.pad(linkHint, 3, 6, 3, 0);
            panel.addView(linkHint, ui.lp(Ui.MATCH, Ui.WRAP));
            urlField = ui.column();
            panel.addView(urlField);
            fieldLabel(urlField, "Website address");
            // Length filters cap the URL at 2048 characters, names at 48 and addresses at 254.
            custom = field(urlField, "example.com",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, 2048);
        } else {
            linkHint = null;
            custom = null;
            urlField = null;
            serviceButtons = null;
            panel.addView(ui.text(editing.service() + "  ·  " + editing.domain(),
                    15, Ui.MUTED, 500));
        }
        ui.gap(panel, 15);
        fieldLabel(panel, mail ? "Inbox name" : "Account name");
        label = field(panel, "e.g. Personal",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, 48);
        // A new account gets a suggested name for the default website; updateServices may swap it
        // when the website changes.
        label.setText(editing == null ? suggested(service) : editing.label);
        if (mail && editing != null) {
            ui.gap(panel, 14);
            fieldLabel(panel, "Email address (optional)");
            addressNote = field(panel, "Paste the address from Temp-Mail", InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254);
            addressNote.setContentDescription("Email address");
            addressNote.setText(editing.addressNote);
            // field() already added this to the panel, so it is moved into a row beside the Paste
            // button.
            panel.removeView(addressNote);
            LinearLayout noteRow = ui.row();
            panel.addView(noteRow, ui.lp(Ui.MATCH, Ui.WRAP));
            noteRow.addView(addressNote, new LinearLayout.LayoutParams(0, ui.dp(48), 1));
            ui.gap(noteRow, 7);
            TextView paste = ui.text("Paste", 14, ActionMenu.BLUE, 640);
            paste.setGravity(Gravity.CENTER);
            ui.pad(paste, 12, 0, 12, 0);
            paste.setBackground(ui.shape(ActionMenu.SKY, 14, 0));
            ui.touch(paste, 14);
            paste.setContentDescription("Paste email address");
            noteRow.addView(paste, ui.lp(Ui.WRAP, 48));
            paste.setOnClickListener(v -> {
                ClipboardManager clipboard = (ClipboardManager) host.getSystemService(Context
                        .CLIPBOARD_SERVICE);
                ClipData data = clipboard.getPrimaryClip();
                // Only the first clip item's text is used; an empty clip or non-text item gives
                // null and shows a note.
                CharSequence copied = data != null && data.getItemCount() != 0
                        ? data.getItemAt(0).getText() : null;
                if (copied == null || copied.toString().trim().isEmpty()) {
                    host.note("Copy the address on Temp-Mail first.");
                    return;
                }
                String clean = copied.toString().trim();
                // The text must be a single address, at most 254 characters and matching the
                // platform email pattern. Otherwise the field stays unchanged.
                if (clean.length() > 254 || !Patterns.EMAIL_ADDRESS.matcher(clean).matches()) {
                    host.note("Copy a single email address to paste here.");
                    return;
                }
                addressNote.setText(clean);
                // Puts the cursor at the end of the pasted address.
                addressNote.setSelection(clean.length());
            });
            // With the address field below, the name field's key becomes Next. The listener
            // further down submits only on Done, so Next moves on instead.
            label.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        }
        ui.gap(panel, 17);
        fieldLabel(panel, mail ? "Inbox icon" : "Account icon");
        styleButtons = ui.row();
        panel.addView(styleButtons, ui.lp(Ui.MATCH, 52));
        // The website buttons only exist on the add form; updateServices would fail without
        // serviceButtons.
        if (editing == null) updateServices();
        updateStyles();
        ui.gap(panel, 8);
        // The add form's footer opens sign-in through submit, and the edit form's footer saves
        // through the same method.
        footer(editing == null ? "Open sign-in" : "Save changes", editing == null
                ? R.drawable.ic_chevron_right : R.drawable.ic_check, this::submit);
        label.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                submit();
                return true;
            }
            return false;
        });
        card.requestFocus();
        requestLayout();
    }

    // First default name not yet used for this website, else a numbered one.
    private String suggested(String website) {
        // Compares labels case-insensitively across all stored accounts with the same home. If
        // "personal" and "Work" are taken it returns "Studio". With five distinct labels already
        // in use and all four defaults among them, it returns "Account 6".
        Set<String> used = new HashSet<>();
        for (Account account : host.store.all())
            if (website.equals(account.home)) used.add(account.label.toLowerCase(Locale.ROOT));
        for (String base : new String[]{"Personal", "Work", "Studio", "Projects"})
            if (!used.contains(base.toLowerCase(Locale.ROOT))) return base;
        return "Account " + (used.size() + 1);
    }

    /**
     * Rebuilds the three website buttons on each call, marking the one equal to service; the empty
     * value is the custom site. It also shows the URL field only for the custom choice and sets
     * the hint to the chosen service's host.
     */
    private void updateServices() {
        serviceButtons.removeAllViews();
        String[] urls = {Account.MUSE, Account.HARK, ""};
        String[] names = {"Muse", "Hark", "Custom site"};
        for (int i = 0; i < 3; i++) {
            String value = urls[i];
            boolean selected = service.equals(value);
            TextView option = ui.text(names[i], 14, selected ? Ui.BLUE : Ui.INK,
                    selected ? 650 : 500);
            option.setGravity(Gravity.CENTER);
            option.setSelected(selected);
            option.setBackground(ui.shape(selected ? 0xffeaf2ff : 0xfff9fafc,
                    14, selected ? 0xff94b7eb : Ui.LINE));
            ui.touch(option, 14);
            serviceButtons.addView(option, new LinearLayout.LayoutParams(0, ui.dp(44), 1));
            if (i < 2) ui.gap(serviceButtons, 7);
            option.setOnClickListener(v -> {
                // The name is replaced only if it still equals the old suggestion, so a name the
                // user typed is kept when the website changes.
                String old = suggested(service);
                service = value;
                if (label.getText().toString().equals(old)) label.setText(suggested(value));
                updateServices();
            });
        }
        urlField.setVisibility(service.isEmpty() ? VISIBLE : GONE);
        linkHint.setText(service.isEmpty() ? "Sign in directly on your chosen website."
                : Account.host(service));
    }

    /**
     * Rebuilds one button per entry in Ui.ICONS and borders the selected style. It indexes
     * Ui.TONES and Ui.LOOKS with the same index, so those arrays must be at least as long. A tap
     * stores the index and redraws the whole row.
     */
    private void updateStyles() {
        styleButtons.removeAllViews();
        for (int i = 0; i < Ui.ICONS.length; i++) {
            FrameLayout option = new FrameLayout(host);
            option.setBackground(ui.shape(Ui.TONES[i], 17, style == i ? Ui.BLUE : 0));
            option.setSelected(style == i);
            option.addView(ui.icon(Ui.ICONS[i], Ui.INK), ui.fp(22, 22, Gravity.CENTER));
            option.setContentDescription(Ui.LOOKS[i] + " icon");
            ui.touch(option, 17);
            final int value = i;
            option.setOnClickListener(v -> {
                style = value;
                updateStyles();
            });
            styleButtons.addView(option, ui.lp(48, 46));
            if (i < Ui.ICONS.length - 1) ui.gap(styleButtons, 10);
        }
    }

    private void fieldLabel(LinearLayout panel, String text) {
        panel.addView(ui.text(text, 14, Ui.INK, 610));
        ui.gap(panel, 7);
    }

    /**
     * Makes a single-line field with a length filter and adds it to the panel at 48dp. The spoken
     * description depends on input type: the URI type gets "Website address" and anything else
     * gets the name label. Callers can overwrite it, as the address field does.
     */
    private EditText field(LinearLayout panel, String hint, int type, int maximum) {
        EditText field = new EditText(host);
        field.setSingleLine(true);
        field.setTextSize(16);
        field.setTextColor(Ui.INK);
        field.setInputType(type);
        field.setHint(hint);
        field.setHintTextColor(Ui.MUTED);
        field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maximum)});
        field.setBackground(ui.shape(0xfffafbfd, 14, Ui.LINE));
        ui.pad(field, 13, 3, 13, 3);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        field.setContentDescription(type == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI)
                ? "Website address" : (mail ? "Inbox name" : "Account name"));
        panel.addView(field, ui.lp(Ui.MATCH, 48));
        return field;
    }

    /**
     * Checks the name through AccountStore.name, which throws IllegalArgumentException. The error
     * message is shown on the field and focus moves there. In ADD the website is also checked.
     * submitted is set before the store calls. A failed mail edit clears it again, so the user can
     * retry.
     */
    private void submit() {
        if (submitted || closing) return;
        // value starts as service and is replaced only when adding; the edit path never reads it.
        String value = service, name;
        try {
            name = AccountStore.name(label.getText().toString());
        } catch (IllegalArgumentException error) {
            label.setError(error.getMessage());
            label.requestFocus();
            return;
        }
        if (mode == Mode.ADD) try {
            // An empty service means the custom address field is the source.
            value = Account.website(service.isEmpty() ? custom.getText().toString() : service);
        } catch (IllegalArgumentException error) {
            custom.setError(error.getMessage());
            custom.requestFocus();
            return;
        }
        hideKeyboard();
        submitted = true;
        if (mode == Mode.EDIT) {
            if (mail) try {
                host.store.editInbox(editId, name, style, addressNote.getText().toString());
            } catch (IllegalArgumentException error) {
                submitted = false;
                addressNote.setError(error.getMessage());
                addressNote.requestFocus();
                return;
            }
            else host.store.edit(editId, name, style);
            // The host is told after the store changes so it can refresh, then the list is
            // rebuilt.
            host.edited();
            showList(returnTo == Mode.MANAGE);
        } else {
            // The last argument is true when the host does not support profiles. The query is
            // cleared so the new account is not hidden by an old search.
            Account created = host.store.add(name, value, style, !host.supportsProfiles());
            query = "";
            host.select(created);
        }
    }

    private void hideKeyboard() {
        // A null window token means the sheet is not attached, so there is no keyboard to hide.
        if (getWindowToken() != null)
            ((InputMethodManager) host.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Writes the keys restore reads: mode, query and returnTo always, the account id for detail
     * pages, and all inputs for forms. label is never null in ADD or EDIT, because form sets it;
     * addressNote and custom are saved only when the page has them.
     */
    void save(Bundle state) {
        state.putString("sheet_mode", mode.name());
        state.putString("sheet_query", query);
        state.putString("sheet_return", returnTo.name());
        if (mode == Mode.ACTIONS || mode == Mode.REMOVE) state.putString("sheet_id", editId);
        if (mode == Mode.ADD || mode == Mode.EDIT) {
            state.putString("sheet_id", editId);
            state.putString("sheet_service", service);
            state.putInt("sheet_style", style);
            state.putString("sheet_label", label.getText().toString());
            if (addressNote != null)
                state.putString("sheet_note", addressNote.getText().toString());
            if (custom != null)
                state.putString("sheet_url", custom.getText().toString());
        }
    }

    /**
     * Rebuilds the saved page. Form values are applied after form() runs, because form() resets
     * service, style and the label from the account or defaults. An EDIT whose account no longer
     * exists falls back to the plain list. A missing account for ACTIONS or REMOVE falls back to
     * the remembered list.
     */
    void restore(Bundle state) {
        query = state.getString("sheet_query", "");
        String saved = state.getString("sheet_mode", "LIST");
        returnTo = "MANAGE".equals(state.getString("sheet_return")) ? Mode.MANAGE : Mode.LIST;
        if ("ADD".equals(saved) || "EDIT".equals(saved)) {
            Account editing = "EDIT".equals(saved) ? host.store.get(state.getString("sheet_id")) : null;
            if ("EDIT".equals(saved) && editing == null) {
                showList(false);
                return;
            }
            form(editing);
            service = state.getString("sheet_service", service);
            style = state.getInt("sheet_style", style);
            label.setText(state.getString("sheet_label", ""));
            if (addressNote != null)
                addressNote.setText(state.getString("sheet_note", editing.addressNote));
            if (custom != null) {
                custom.setText(state.getString("sheet_url", ""));
                // Only the add form has custom set, so only it redraws the website choice and URL
                // field for the restored service.
                updateServices();
            }
            // Redraws the icon row so the restored style shows as selected.
            updateStyles();
        } else if ("ACTIONS".equals(saved) || "REMOVE".equals(saved)) {
            Account account = host.store.get(state.getString("sheet_id"));
            if (account != null) actionPage(account, "REMOVE".equals(saved));
            else showList(returnTo == Mode.MANAGE);
        } else showList("MANAGE".equals(saved));
    }

    /**
     * Leaves the two earlier callbacks empty so the search watcher only has to override
     * afterTextChanged.
     */
    private abstract static class Watch implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
