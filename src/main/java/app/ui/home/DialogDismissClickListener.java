/*
 * Closes one of two dialogs held by a HomeFragment when a view is clicked: type 0 targets
 * dailySuccessDialog and any other type targets multiplierDialog. In both branches the fragment's
 * field is set to null after dismissal, so later code sees no open dialog.
 */
package app.ui.home;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import kotlin.jvm.internal.Intrinsics;

/**
 * Dismisses the daily success or multiplier dialog and clears its reference.
 */
public final class DialogDismissClickListener implements View.OnClickListener {
    public final int type;

    public final HomeFragment fragment;

    @Override
    public final void onClick(View it) {
        switch (this.type) {
            case 0: {
                HomeFragment homeFragment = this.fragment;
                Intrinsics.checkNotNullParameter(homeFragment, "this$0");
                AlertDialog dialog = homeFragment.dailySuccessDialog;
                // Null means the dialog was never shown or has already been closed.
                if (dialog != null) {
                    dialog.dismiss();
                }
                // The field is cleared even when it was already null, so a repeated click does
                // nothing.
                homeFragment.dailySuccessDialog = null;
                return;
            }
            default: {
                HomeFragment homeFragment = this.fragment;
                Intrinsics.checkNotNullParameter(homeFragment, "this$0");
                AlertDialog dialog = homeFragment.multiplierDialog;
                if (dialog != null) {
                    dialog.dismiss();
                }
                homeFragment.multiplierDialog = null;
                return;
            }
        }
    }

    public DialogDismissClickListener(HomeFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }
}
