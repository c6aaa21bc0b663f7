/*
 * Gives a dialog button a listener whose click does nothing; one shared instance with no state is
 * reused by every caller.
 */
package app.ui.home;

import android.content.DialogInterface;

/**
 * Does nothing on click.
 */
public final class NoOpClickListener implements DialogInterface.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
