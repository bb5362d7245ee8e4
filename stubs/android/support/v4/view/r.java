package android.support.v4.view;

import android.view.View;

/**
 * Stand-in for the support library's ViewCompat, under the obfuscated name the code imports.
 * Only the member the code calls, handed on to the platform.
 */
public final class r {
    private r() {
    }

    /** postInvalidateOnAnimation */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
