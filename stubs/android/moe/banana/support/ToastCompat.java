// Stand-in for toast-compat's ToastCompat: a Toast that shows through android.widget.Toast.makeText.
package moe.banana.support;

import android.content.Context;
import android.widget.Toast;

public final class ToastCompat extends Toast {

    private final Toast mToast;

    private ToastCompat(Context context, Toast toast) {
        super(context);
        mToast = toast;
    }

    public static ToastCompat makeText(Context context, CharSequence text, int duration) {
        return new ToastCompat(context, Toast.makeText(context, text, duration));
    }

    public static ToastCompat makeText(Context context, int resId, int duration) {
        return makeText(context, context.getResources().getText(resId), duration);
    }

    @Override
    public void setGravity(int gravity, int xOffset, int yOffset) {
        mToast.setGravity(gravity, xOffset, yOffset);
    }

    @Override
    public void show() {
        // Forwards to the plain Toast without the library's guard against BadTokenException on
        // Android 7.1.
        mToast.show();
    }
}
