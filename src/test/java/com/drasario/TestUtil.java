package com.drasario;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drasario.singletons.MessagesSingleton;
import com.drasario.views.MainActivity;
import com.drasario.utils.PrimitiveDataStorage;

import java.util.function.BooleanSupplier;

/** Shared steps of the job tests. */
public final class TestUtil {
    private TestUtil() {
    }

    /** Runs the main looper until the condition holds, while the app's worker threads and the stand-ins answer. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Stores a seeded member's account on the device, as a phone login does. */
    public static void signIn(Context context, int uid) throws Exception {
        String udid = StandIns.server().udid(uid);
        WapoApplication.setAccountId(context, uid);
        PrimitiveDataStorage.saveString(context, "kUdidSecure", udid);
        MessagesSingleton.getInstance().setAccountId(uid);
        MessagesSingleton.getInstance().setAccountUdid(udid);
    }

    /** Opens a drawer item by clicking its row. */
    public static void openDrawerItem(MainActivity main, int textId) {
        ViewGroup list = (ViewGroup) ((ViewGroup) main.findViewById(R.id.left_drawer)).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof ViewGroup && ((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString().equals(main.getString(textId))) {
                row.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + main.getString(textId));
    }
}
