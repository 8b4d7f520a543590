/*
 * Launches MainActivity through the launcher helper on a 411 by 891 dp screen with native
 * graphics. It prints the visible texts, hints and descriptions of the first screen and saves a
 * PNG of it.
 */
package app.pane.accounts;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command, not one of the tests: plays the launcher's part (MAIN/LAUNCHER intent,
 * create, start, resume), prints what the first screen shows and writes it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {
    @Test public void start() throws Exception {
        View screen = Screens.launch().get().getWindow().getDecorView();
        // Measures the decor view with its current size as exact specs before printing and
        // drawing.
        screen.measure(View.MeasureSpec.makeMeasureSpec(screen.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.getHeight(), View.MeasureSpec.EXACTLY));
        print(screen);
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
                Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // Writes the PNG at full quality. The target directory must already exist or the stream
        // fails to open.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
    }

    private static void print(View view) {
        // Hidden views and their subtrees are not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // A TextView prints its text when it has any and its hint otherwise. Descriptions are
        // printed only for views that are not TextViews.
        if (view instanceof TextView && ((TextView) view).length() > 0)
            System.out.println("text: " + ((TextView) view).getText());
        else if (view instanceof TextView && ((TextView) view).getHint() != null)
            System.out.println("hint: " + ((TextView) view).getHint());
        if (view.getContentDescription() != null && !(view instanceof TextView))
            System.out.println("description: " + view.getContentDescription());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
