/*
 * Builds the account pane's views in code: layout params, rows and columns, styled text, tinted
 * icons, rounded backgrounds, ripple touch feedback and buttons, some backed by the private
 * gradient Glass drawable. Integer sizes are treated as dp and converted with the held Context's
 * display density, while negative values pass through as layout constants. View-building helpers
 * create their views from the Context given at construction. badge picks its icon and tone from
 * the parallel ICONS and TONES arrays by the same look index.
 */
package app.pane.accounts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class Ui {
  /**
   * These equal LinearLayout's MATCH_PARENT and WRAP_CONTENT, which dimension passes through
   * unchanged because they are negative.
   */
  static final int MATCH = -1;
  static final int WRAP  = -2;
  static final int INK   = 0xff15171d;
  static final int MUTED = 0xff515b69;
  static final int LINE  = 0xffdcdfe5;
  static final int BLUE  = 0xff1456cd;

  /**
   * ICONS, TONES and LOOKS are parallel, so index 0 to 3 selects one look's icon, background tone
   * and name.
   */
  static final int[] ICONS = {
    R.drawable.ic_user_round, R.drawable.ic_briefcase_business, R.drawable.ic_folder_closed, R.drawable.ic_book_open
  };
  static final int[] TONES = {0xffdceefc, 0xffe8e2fa, 0xfff6ead7, 0xffe0eddf};
  static final String[] LOOKS = {"Personal", "Work", "Projects", "Study"};

  final Context c;
  Ui(Context context) { c = context; }

  /**
   * Rounds to the nearest pixel; for example 22 dp at density 2.75 is 60.5, which rounds to 61 px.
   */
  int dp(float v) {
    return Math.round(v * c.getResources().getDisplayMetrics().density);
  }

  // Non-negative values are dp; negative ones are layout constants such as MATCH and WRAP.
  int dimension(int v) { return v >= 0 ? dp(v) : v; }

  LinearLayout.LayoutParams lp(int w, int h) {
    return new LinearLayout.LayoutParams(dimension(w), dimension(h));
  }
  FrameLayout.LayoutParams fp(int w, int h, int g) {
    return new FrameLayout.LayoutParams(dimension(w), dimension(h), g);
  }
  void pad(View v, int left, int top, int right, int bottom) {
    v.setPadding(dp(left), dp(top), dp(right), dp(bottom));
  }

  LinearLayout column() {
    LinearLayout l = new LinearLayout(c);
    l.setOrientation(LinearLayout.VERTICAL);
    return l;
  }

  LinearLayout row() {
    LinearLayout l = new LinearLayout(c);
    l.setOrientation(LinearLayout.HORIZONTAL);
    l.setGravity(Gravity.CENTER_VERTICAL);
    return l;
  }

  TextView text(String value, int sp, int color, int weight) {
    TextView t = new TextView(c);
    t.setText(value);
    t.setTextSize(sp);
    t.setTextColor(color);
    Typeface base = Typeface.create("sans-serif", Typeface.NORMAL);
    t.setTypeface(Typeface.create(base, weight, false));
    t.setIncludeFontPadding(false);
    t.setGravity(Gravity.CENTER_VERTICAL);
    return t;
  }

  void single(TextView textView) {
    textView.setSingleLine(true);
    textView.setEllipsize(TextUtils.TruncateAt.END);
  }

  /**
   * The spacer is size dp along the parent's orientation and 1 dp across it, so a vertical parent
   * gets lp(1, size).
   */
  void gap(LinearLayout parent, int size) {
    parent.addView(new View(c),
      parent.getOrientation() == LinearLayout.VERTICAL ? lp(1, size) : lp(size, 1));
  }

  void rule(LinearLayout parent, int inset) {
    View line = new View(c);
    line.setBackgroundColor(LINE);
    // The height of 1 is a raw pixel rather than dp, giving a hairline; only the side insets are
    // converted to dp.
    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(MATCH, 1);
    p.setMargins(dp(inset), 0, dp(inset), 0);
    parent.addView(line, p);
  }

  GradientDrawable shape(int fill, float radius, int stroke) {
    GradientDrawable box = new GradientDrawable();
    box.setColor(fill);
    box.setCornerRadius(dp(radius));
    // A stroke color of 0 means no border. The width is 0.7 dp but never under 1 px; at density
    // 0.5, 0.35 rounds to 0 and is raised to 1.
    if (stroke != 0) box.setStroke(Math.max(1, dp(.7f)), stroke);
    return box;
  }

  Drawable glass(boolean sheet) {
    // A sheet gets a 31 dp corner radius and anything else 25 dp, converted to pixels here because
    // Glass works in pixels.
    return new Glass(dp(sheet ? 31 : 25), sheet);
  }

  void touch(View view, int radius) {
    ColorStateList pressed = ColorStateList.valueOf(0x191c60bc);
    // The opaque rounded mask clips the ripple to radius dp corners, and setting it as foreground
    // draws it above children while leaving the background free.
    RippleDrawable ripple = new RippleDrawable(pressed, null, shape(0xffffffff, radius, 0));
    view.setForeground(ripple);
    view.setFocusable(true);
  }

  ImageView icon(int drawable, int tint) {
    ImageView v = new ImageView(c);
    v.setScaleType(ImageView.ScaleType.FIT_CENTER);
    v.setImageResource(drawable);
    v.setImageTintList(ColorStateList.valueOf(tint));
    v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
    return v;
  }

  FrameLayout iconButton(int drawable, String label, boolean glassy, Runnable action) {
    FrameLayout b = new FrameLayout(c);
    if (glassy) {
      View disc = new View(c);
      disc.setBackground(glass(false));
      // A 38 dp glass disc sits centered beneath the 22 dp icon.
      b.addView(disc, fp(38, 38, Gravity.CENTER));
    }
    b.addView(icon(drawable, INK), fp(22, 22, Gravity.CENTER));
    // The label serves only as the content description, since the icon is hidden from
    // accessibility.
    b.setContentDescription(label);
    touch(b, 24);
    b.setOnClickListener(v -> action.run());
    return b;
  }

  LinearLayout button(int drawable, String label, boolean glassy, Runnable action) {
    LinearLayout b = row();
    b.setGravity(Gravity.CENTER);
    b.setBackground(glassy ? glass(false) : shape(0xffeef1f7, 22, 0xffdce0e8));
    // A drawable of 0 gives a text-only button with neither icon nor gap.
    if (drawable != 0) {
      b.addView(icon(drawable, INK), lp(21, 21));
      gap(b, 10);
    }
    b.addView(text(label, 16, INK, 620));
    b.setContentDescription(label);
    touch(b, 25);
    b.setMinimumHeight(dp(50));
    b.setOnClickListener(v -> action.run());
    return b;
  }

  FrameLayout badge(int look, boolean active) {
    // Any out-of-range look falls back to 0.
    if (look < 0 || look >= ICONS.length) look = 0;
    FrameLayout b = new FrameLayout(c);
    // Only look 0 reacts to active, switching to TONES[3]; for example, active look 0 is filled
    // with 0xffe0eddf instead of 0xffdceefc.
    b.setBackground(shape(active && look == 0 ? TONES[3] : TONES[look], 20, 0));
    b.addView(icon(ICONS[look], INK), fp(22, 22, Gravity.CENTER));
    return b;
  }

  /**
   * False when the system has disabled animators, letting callers skip animation.
   */
  static boolean motion() { return ValueAnimator.areAnimatorsEnabled(); }

  private static final class Glass extends Drawable {
    final Paint paint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Path path    = new Path();
    final RectF box    = new RectF();
    Shader fill, edge;
    final int r;
    final boolean sheet;

    Glass(int radius, boolean bottomSheet) {
      r = radius;
      sheet = bottomSheet;
    }

    /**
     * Rebuilds the path and both shaders here, so draw depends on bounds having been set first.
     */
    @Override protected void onBoundsChange(Rect bounds) {
      box.set(bounds);
      // With the 1.8 px stroke centered on the path, the 1 px inset keeps its outer half within
      // the bounds.
      box.inset(1, 1);
      // A sheet keeps square bottom corners.
      float bottom = sheet ? 0 : r;
      path.reset();
      // The radii are x/y pairs for top-left, top-right, bottom-right and bottom-left, so the
      // zeroed last four square a sheet's bottom corners.
      path.addRoundRect(box, new float[] { r, r, r, r, bottom, bottom, bottom, bottom },
        Path.Direction.CW);
      // The end y is kept at least one pixel below the start, so a zero-height box still gets
      // separate gradient points.
      fill = new LinearGradient(box.left, box.top, box.right, Math.max(box.top + 1, box.bottom),
        sheet ? new int[] { 0xf8e8f0fc, 0xfdf9f9fc, 0xfdf7f7fa, 0xfbf0f3fa }
              : new int[] { 0xffe4f5ff, 0xfff9fbff, 0xfff2f3fb, 0xffe4effa },
        sheet ? new float[] { 0f, .23f, .7f, 1f } : new float[] { 0f, .34f, .64f, 1f },
        Shader.TileMode.CLAMP);
      // Null positions spread the four edge colors evenly along the diagonal.
      edge = new LinearGradient(box.left, box.top, box.right, box.bottom,
        new int[] { 0xfffaffff, 0xffc3e2f5, 0xfffafbff, 0xffc8d7f1 }, null,
        Shader.TileMode.CLAMP);
    }

    @Override public void draw(Canvas canvas) {
      paint.setStyle(Paint.Style.FILL);
      paint.setShader(fill);
      canvas.drawPath(path, paint);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(1.8f);
      paint.setShader(edge);
      canvas.drawPath(path, paint);
    }

    /**
     * Alpha and color filter go to the one shared paint, so they affect both the fill and the
     * stroke pass.
     */
    @Override public void setAlpha(int value) { paint.setAlpha(value); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter value) { paint.setColorFilter(value); invalidateSelf(); }
    /**
     * Reports translucent because the gradient colors and alpha can let content show through.
     */
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
  }
}
