/*
 * Builds a popup menu anchored to a view. The constructor creates a scrolling column topped by the
 * title as an accessibility heading, and item and divider append to that column. show sizes the
 * content to the visible window and opens a focusable popup at the anchor's end edge. Each item
 * dismisses the popup before running its action, so items rely on show() having created the popup.
 * show() does nothing when the window is too narrow.
 */
package app.pane.accounts;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.transition.Fade;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

final class ActionMenu {
    /**
     * ARGB colour constants. DANGER is also compared in row() to pick the label colour.
     */
    static final int DANGER = 0xFFA43540, MINT = 0xFFDEEEE7;
    static final int SKY = 0xFFE1EDFB, LILAC = 0xFF61528D, ROSE = 0xFFF9E5E7;
    static final int GREEN = 0xFF366858, BLUE = 0xFF2E568D, VIOLET = 0xFFEAE5F7;
    private final Ui ui; private final View anchor;
    private final ScrollView surface; private final LinearLayout content;
    private PopupWindow popup;

    ActionMenu(Ui ui, View anchor, String title) {
        this.ui = ui; this.anchor = anchor;
        surface = new ScrollView(ui.c);
        surface.setBackground(ui.glass(false));
        surface.setVerticalScrollBarEnabled(false);
        surface.setAccessibilityPaneTitle(title);
        content = ui.column(); ui.pad(content, 8, 9, 8, 9);
        surface.addView(content);
        TextView header = ui.text(title, 13, Ui.MUTED, 650);
        ui.pad(header, 12, 5, 8, 8);
        header.setAccessibilityHeading(true);
        content.addView(header);
    }

    /**
     * Static so rows can also be built outside a popup. The row is at least 48dp tall. The label
     * takes the remaining width through weight 1, and it uses DANGER only when the icon colour is
     * DANGER; any other colour gives Ui.INK.
     */
    static View row(Ui ui, int icon, String label, int color, int surface, Runnable action) {
        LinearLayout row = ui.row(); ui.pad(row, 12, 7, 12, 7);
        row.setMinimumHeight(ui.dp(48));
        FrameLayout tile = new FrameLayout(ui.c);
        tile.setBackground(ui.shape(surface, 11, Color.TRANSPARENT));
        tile.addView(ui.icon(icon, color), ui.fp(17, 17, Gravity.CENTER));
        row.addView(tile, ui.lp(31, 31));
        ui.gap(row, 12);
        row.addView(ui.text(label, 15, color == DANGER ? DANGER : Ui.INK, 560),
                new LinearLayout.LayoutParams(0, Ui.WRAP, 1));
        row.setContentDescription(label); ui.touch(row, 16);
        row.setOnClickListener(view -> action.run());
        return row;
    }

    /**
     * The action is wrapped so the popup is dismissed first, then the action runs.
     */
    void item(int icon, String label, int color, int surface, Runnable action) {
        content.addView(row(ui, icon, label, color, surface, () -> {
            popup.dismiss(); action.run();
        }), ui.lp(Ui.MATCH, Ui.WRAP));
    }

    void divider() {
        ui.gap(content, 3); ui.rule(content, 10); ui.gap(content, 3);
    }

    /**
     * Width is the smaller of 286dp and the visible frame minus 20dp; e.g. a 250dp frame gives
     * 230dp. Height is measured AT_MOST the frame minus 72dp, with 72dp as the floor, so short
     * menus shrink to their content.
     */
    void show() {
        Rect screen = new Rect(); anchor.getWindowVisibleDisplayFrame(screen);
        int width = Math.min(ui.dp(286), screen.width() - ui.dp(20));
        if (width <= 0) return;
        int height = Math.max(ui.dp(72), screen.height() - ui.dp(72));
        surface.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        popup = new PopupWindow(surface, width, surface.getMeasuredHeight(), true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popup.setElevation(ui.dp(8)); popup.setOutsideTouchable(true);
        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        // The fade transitions, 125 ms in and 80 ms out, are set only when Ui.motion() returns
        // true.
        if (Ui.motion()) {
            popup.setEnterTransition(new Fade().setDuration(125));
            popup.setExitTransition(new Fade().setDuration(80));
        }
        popup.showAsDropDown(anchor, 0, 0, Gravity.END);
    }
}
