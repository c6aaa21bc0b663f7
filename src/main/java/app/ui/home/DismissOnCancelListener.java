/*
 * Turns a dialog cancellation into an explicit dismissal; the single shared instance holds no
 * state, so any dialog can reuse it.
 */
package app.ui.home;

import android.content.DialogInterface;

/**
 * Dismisses the dialog when cancelled.
 */
public final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
    public static final DismissOnCancelListener INSTANCE = new DismissOnCancelListener();

    @Override
    public final void onCancel(DialogInterface dialog) {
        dialog.dismiss();
    }
}
