/*
 * Dismiss listener whose two shared instances differ only in type, 0 or 1. Both switch branches
 * return at once, so dismissing a dialog with either one has no side effect.
 */
package app.ui.home;

import android.content.DialogInterface;

/**
 * Does nothing when the dialog is dismissed.
 */
public final class NoOpDismissListener implements DialogInterface.OnDismissListener {
    public static final NoOpDismissListener DEFAULT = new NoOpDismissListener(0);
    public static final NoOpDismissListener ALTERNATE = new NoOpDismissListener(1);
    public final int type;

    public NoOpDismissListener(int type) {
        this.type = type;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Any type value, including values outside 0 and 1, reaches a plain return.
        switch (this.type) {
            case 0: {
                return;
            }
            default: {
                return;
            }
        }
    }
}
