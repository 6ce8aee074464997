/*
 * Brings the StandIns server up and builds MainActivity through create, start and resume. When
 * MainActivity both started another Activity and is finishing, that Activity is built from the
 * same Intent instead, so its extras carry over. Once the main looper is idle, printTexts walks
 * the shown screen's decor view. The same view is then drawn into a bitmap of its laid-out size
 * and written as a PNG named after the Activity class.
 */
package com.drasario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): with the stand-ins up, opens the launcher Activity as a user opening the app,
 * follows the screen it hands on to, prints the texts on screen and saves a screenshot to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandIns.server();
        Activity screen = Robolectric.buildActivity(com.drasario.views.MainActivity.class).setup().get();
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Only a hand-over counts: if MainActivity started something but stays open, MainActivity
        // is the screen shown.
        if (next != null && screen.isFinishing()) {
            screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().get();
        }
        // Runs posted work so the printed texts and the drawing show the settled screen.
        shadowOf(Looper.getMainLooper()).idle();
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + screen.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file);
    }

    /**
     * Depth-first. A view that is not VISIBLE hides its whole subtree, and any TextView subclass
     * with text, such as a Button or EditText, is printed.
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
