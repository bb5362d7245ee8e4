package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for the support library's AlertDialog, under the obfuscated names the code uses; its
 * builder hands on to the platform's AlertDialog.Builder.
 */
public final class c {
    private c() {
    }

    /** The dialog's parameters: the context a, the negative button's text k and listener l. */
    public static final class Params {
        public final Context a;
        public CharSequence k;
        public DialogInterface.OnClickListener l;
        int title;
        CharSequence message;
        View view;
        DialogInterface.OnClickListener positive;
        DialogInterface.OnCancelListener cancel;

        Params(Context context) {
            a = context;
        }
    }

    /** The builder. */
    public static final class a {
        public final Params a;

        public a(Context context) {
            a = new Params(context);
        }

        /** setTitle */
        public a a(int titleId) {
            a.title = titleId;
            return this;
        }

        /** setMessage */
        public a b(CharSequence message) {
            a.message = message;
            return this;
        }

        /** setView */
        public a a(View view) {
            a.view = view;
            return this;
        }

        /** The positive button, OK, with its listener. */
        public a a(DialogInterface.OnClickListener listener) {
            a.positive = listener;
            return this;
        }

        /** setOnCancelListener */
        public a a(DialogInterface.OnCancelListener listener) {
            a.cancel = listener;
            return this;
        }

        /** create */
        public AlertDialog a() {
            AlertDialog.Builder builder = new AlertDialog.Builder(a.a)
                    .setMessage(a.message)
                    .setView(a.view)
                    .setPositiveButton(android.R.string.ok, a.positive)
                    .setOnCancelListener(a.cancel);
            if (a.title != 0) {
                builder.setTitle(a.title);
            }
            if (a.k != null) {
                builder.setNegativeButton(a.k, a.l);
            }
            return builder.create();
        }
    }
}
