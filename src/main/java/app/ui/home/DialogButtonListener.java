/*
 * Maps a dialog button click to one of three outcomes, chosen by an integer type fixed at
 * construction: 0 ignores the click, 1 cancels the dialog, and any other value dismisses it.
 */
package app.ui.home;

import android.content.DialogInterface;

/**
 * Handles no-op, cancel and dismiss button clicks for dialogs.
 */
public final class DialogButtonListener implements DialogInterface.OnClickListener {
    public static final DialogButtonListener NONE = new DialogButtonListener(0);
    public static final DialogButtonListener CANCEL = new DialogButtonListener(1);
    public static final DialogButtonListener DISMISS = new DialogButtonListener(2);
    public final int type;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.type) {
            case 0: {
                return;
            }
            case 1: {
                dialog.cancel();
                return;
            }
            // Every type other than 0 and 1 lands here, negative values included, so it dismisses.
            default: {
                dialog.dismiss();
                return;
            }
        }
    }

    public DialogButtonListener(int type) {
        this.type = type;
    }
}
