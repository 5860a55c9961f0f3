/*
 * Launches MainActivity under Robolectric with native graphics and waits until it starts another
 * activity. It then builds that activity from the captured intent. It prints the backend's root
 * URL, the screen's class name and title, and every visible non-empty text, then draws the
 * screen's decor view into a PNG file.
 */
package com.dalvevio.freetalk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app in its host: the backend replacement on 127.0.0.1, MainActivity launched, and the
 * first screen it reaches printed and saved as target/start-screen.png. Run with the README's start
 * command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        Activity main = screen;
        // Robolectric records started activities instead of running them, so the loop idles the
        // main looper until MainActivity's hand-off intent appears.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent next = shadowOf(main).getNextStartedActivity();
        // The next activity is built from the intent's component class name, and the intent itself
        // is passed so its extras reach the new screen.
        screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        System.out.println("Backend replacement: " + server.rootUrl());
        System.out.println("First screen: " + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
        printTexts(screen.getWindow().getDecorView());

        View root = screen.getWindow().getDecorView();
        // The decor view has a size only because setup() laid it out. A width or height of 0 would
        // make createBitmap throw IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws
        // FileNotFoundException and the test fails.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }

    /**
     * Walks the tree depth first, in child order. A view that is not VISIBLE is skipped along with
     * its whole subtree. Buttons are TextViews, so their labels print too, each indented by two
     * spaces.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
