/*
 * Hooks the owning HomeFragment into a dialog's dismissal: each time the dialog closes,
 * checkTierReached runs on that fragment.
 */
package app.ui.home;

import android.content.DialogInterface;

import kotlin.jvm.internal.Intrinsics;

/**
 * Runs the fragment's tier check when the dialog is dismissed.
 */
public final class FragmentDismissListener implements DialogInterface.OnDismissListener {
    public final HomeFragment fragment;

    @Override
    public final void onDismiss(DialogInterface dialog) {
        HomeFragment homeFragment = this.fragment;
        // Throws if the listener was built with a null fragment.
        Intrinsics.checkNotNullParameter(homeFragment, "this$0");
        homeFragment.checkTierReached();
    }

    public FragmentDismissListener(HomeFragment fragment) {
        this.fragment = fragment;
    }
}
