/*
 * Serves three dialog buttons for HomeFragment, chosen by type. Type 0 opens this app's system
 * settings page with request code 189, type 1 asks for fine location permission through the
 * fragment's launcher, and any other value swaps the start and stop buttons and runs the step
 * counter start action. The last branch needs the fragment's binding to be set; otherwise it
 * throws an uninitialized-property exception.
 */
package app.ui.home;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.veltemex.m2eapp.services.StepCounterService;

import com.veltemex.m2eapp.databinding.HomeBinding;
import kotlin.jvm.internal.Intrinsics;

/**
 * Handles the dialog buttons that open the app settings, request location permission,
 * or switch the views back and call the step counter service.
 */
public final class PermissionDialogClickListener implements DialogInterface.OnClickListener {
    public final int type;

    public final HomeFragment fragment;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.type) {
            case 0: {
                HomeFragment homeFragment = this.fragment;
                Intrinsics.checkNotNullParameter(homeFragment, "this$0");
                FragmentActivity activity = homeFragment.getActivity();
                // When the fragment is detached, getActivity returns null and the click does
                // nothing.
                if (activity != null) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A package-scheme Uri built from the app's own name points the settings
                    // screen at this app.
                    Uri fromParts = Uri.fromParts("package", activity.getPackageName(), null);
                    Intrinsics.checkNotNullExpressionValue(fromParts, "fromParts(\"package\", activity.packageName, null)");
                    intent.setData(fromParts);
                    // Because the activity starts it, the result for request code 189 is delivered
                    // to the activity's onActivityResult, not to the fragment's.
                    activity.startActivityForResult(intent, 189);
                    return;
                }
                return;
            }
            case 1: {
                HomeFragment homeFragment = this.fragment;
                Intrinsics.checkNotNullParameter(homeFragment, "this$0");
                // The single-permission launcher asks for fine location, as HomeFragment does.
                homeFragment.locationPermissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION);
                return;
            }
            default: {
                HomeFragment homeFragment = this.fragment;

                HomeBinding homeBinding = homeFragment.binding;
                if (homeBinding != null) {
                    // Stop is shown and start is hidden before the service action runs, so the
                    // buttons already show a running state.
                    homeBinding.btnStop.setVisibility(View.VISIBLE);
                    // binding is read again rather than reused, and each read is checked for null
                    // on its own.
                    HomeBinding currentBinding = homeFragment.binding;
                    if (currentBinding != null) {
                        currentBinding.btnStart.setVisibility(View.GONE);
                        FragmentActivity activity = homeFragment.getActivity();
                        if (activity != null) {
                            new HomeServiceStarter.StartServiceAction(homeFragment, activity).run();
                        }
                        // The dialog is dismissed even when no activity is available and the
                        // service action did not run.
                        dialog.dismiss();
                        return;
                    }
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
                Intrinsics.throwUninitializedPropertyAccessException("binding");
                throw null;
            }
        }
    }

    public PermissionDialogClickListener(HomeFragment fragment, int type) {
        this.type = type;
        this.fragment = fragment;
    }
}
