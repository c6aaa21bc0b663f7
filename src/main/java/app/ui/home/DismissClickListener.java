/*
 * Dismisses whichever dialog delivered the click, whatever button was pressed; one shared instance
 * with no state serves every caller.
 */
package app.ui.home;

import android.content.DialogInterface;

/**
 * Dismisses the dialog on button click.
 */
public final class DismissClickListener implements DialogInterface.OnClickListener {
    public static final DismissClickListener INSTANCE = new DismissClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
