/*
 * Login screen fragment. onCreateView inflates the layout, checks that every expected child view
 * exists and keeps the five it later uses in a LoginFragmentBinding. onViewCreated then reads the
 * device's Android ID, shows the app version, hides the loading overlay and wires the login button
 * to a HomeClickListener of type 1. The binding is only valid after onCreateView returns, and
 * onViewCreated relies on it. Two coroutine scopes, one on the IO dispatcher and one on the main
 * dispatcher, are created together with the fragment.
 */
package app.ui.home;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.fragment.app.Fragment;

import com.veltemex.m2eapp.R;

import databinding.LoginFragmentBinding;
import kotlin.jvm.internal.Intrinsics;
import support.SupportUtils;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;

public final class LoginFragment extends Fragment {
    public static final int DEFAULT_STATE = 0;

    /**
     * Set from Settings.Secure each time onViewCreated runs; null before that.
     */
    public String androidId;

    /**
     * Assigned in onCreateView and null until then, so onViewCreated throws a NullPointerException
     * if it runs first.
     */
    public LoginFragmentBinding binding;

    @NonNull
    public final CoroutineScope ioScope = CoroutineScopeKt.CoroutineScope(Dispatchers.getIO());

    @NonNull
    public final CoroutineScope mainScope = CoroutineScopeKt.CoroutineScope(Dispatchers.getMain());

    @NonNull
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");

        // Inflates with a null parent and attachToRoot false, using the fragment's own inflater
        // rather than the one passed in, so no layout params from the container are applied here.
        View root = this.getLayoutInflater().inflate(R.layout.fragment_login, null, false);
        // id always holds the view currently being checked, so when a lookup fails, the exception
        // below names that view.
        int id = R.id.appCompatImageView4;
        // Views checked only for presence are not kept; the chain stops at the first view that is
        // absent.
        if ((AppCompatImageView) SupportUtils.findChildViewById(root, id) != null) {
            id = R.id.btnLoginButton;
            AppCompatButton btnLoginButton = (AppCompatButton) SupportUtils.findChildViewById(root, id);
            if (btnLoginButton != null) {
                id = R.id.editTextLoginCode;
                AppCompatEditText editTextLoginCode = (AppCompatEditText) SupportUtils.findChildViewById(root, id);
                if (editTextLoginCode != null) {
                    id = R.id.guideline2;
                    if ((Guideline) SupportUtils.findChildViewById(root, id) != null) {
                        id = R.id.imageViewFooter1;
                        if ((AppCompatImageView) SupportUtils.findChildViewById(root, id) != null) {
                            id = R.id.imageViewFooter2;
                            if ((AppCompatImageView) SupportUtils.findChildViewById(root, id) != null) {
                                id = R.id.imageViewLoginHeaderBg;
                                if ((AppCompatImageView) SupportUtils.findChildViewById(root, id) != null) {
                                    id = R.id.imageViewLoginHeaderLineBg;
                                    if ((AppCompatImageView) SupportUtils.findChildViewById(root, id) != null) {
                                        id = R.id.imageViewLoginHeaderTextSquareBg;
                                        if ((AppCompatImageView) SupportUtils.findChildViewById(root, id) != null) {
                                            id = R.id.imageViewTextVelteMex;
                                            if ((AppCompatImageView) SupportUtils.findChildViewById(root, id) != null) {
                                                id = R.id.loadingContainer;
                                                RelativeLayout relativeLayout = (RelativeLayout) SupportUtils.findChildViewById(root, id);
                                                if (relativeLayout != null) {
                                                    id = R.id.progressBarLoading;
                                                    if ((ProgressBar) SupportUtils.findChildViewById(root, id) != null) {
                                                        id = R.id.relativeLayout;
                                                        if ((RelativeLayout) SupportUtils.findChildViewById(root, id) != null) {
                                                            id = R.id.textViewAppVersion;
                                                            AppCompatTextView textViewAppVersion = (AppCompatTextView) SupportUtils.findChildViewById(root, id);
                                                            if (textViewAppVersion != null) {
                                                                id = R.id.textViewBottom;
                                                                if ((AppCompatTextView) SupportUtils.findChildViewById(root, id) != null) {
                                                                    id = R.id.textViewTop;
                                                                    if ((AppCompatTextView) SupportUtils.findChildViewById(root, id) != null) {
                                                                        // The root of fragment_login must be a
                                                                        // ConstraintLayout, or this cast throws a
                                                                        // ClassCastException.
                                                                        ConstraintLayout constraintLayout = (ConstraintLayout) root;
                                                                        this.binding = new LoginFragmentBinding(constraintLayout, btnLoginButton, editTextLoginCode, relativeLayout, textViewAppVersion);
                                                                        return constraintLayout;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Reached only when a lookup returned null; e.g. if editTextLoginCode is absent, id still
        // equals R.id.editTextLoginCode, and the message ends with that resource name.
        String missingId = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Read again on every view creation; the platform may return null here.
        this.androidId = Settings.Secure.getString(requireContext().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        Context context = requireContext();
        String appVersion;
        try {
            PackageManager pm = context.getPackageManager();
            // Flags 0 requests only the basic package info, which is enough for versionName.
            appVersion = pm.getPackageInfo(context.getPackageName(), 0).versionName;
            Intrinsics.checkNotNullExpressionValue(appVersion, "{\n            context.pa\u2026 0).versionName\n        }");
        } catch (PackageManager.NameNotFoundException exception) {
            // The catch covers only a missing package; it gives an empty version, which the prefix
            // step turns into just v.
            appVersion = "";
        }

        // Shown with a leading "v".
        if (!appVersion.startsWith("v")) {
            // e.g. 1.4.2 becomes v1.4.2, while v1.4.2 is left as it is.
            appVersion = "v" + appVersion;
        }

        binding.textViewAppVersion.setText(appVersion);
        // Hides the loading overlay so the form can be used from the start.
        binding.loadingContainer.setVisibility(View.GONE);

        // The listener receives this fragment and type 1; what a tap does is decided inside
        // HomeClickListener.
        binding.btnLoginButton.setOnClickListener(new HomeClickListener(this, 1));
    }
}
