/*
 * Holds five login-screen views that the caller passes in rather than views looked up here.
 * Nothing checks that they are non-null or sit under rootView. The public final fields are set
 * once in the constructor.
 */
package databinding;

import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * The views of fragment_login that LoginFragment keeps.
 */
public final class LoginFragmentBinding {
    public final ConstraintLayout rootView;
    public final AppCompatButton btnLoginButton;
    public final AppCompatEditText editTextLoginCode;
    public final RelativeLayout loadingContainer;
    public final AppCompatTextView textViewAppVersion;

    /**
     * The arguments go in the field order, and views of the same type could be swapped without any
     * compile error.
     */
    public LoginFragmentBinding(ConstraintLayout rootView, AppCompatButton btnLoginButton, AppCompatEditText editTextLoginCode,
                                RelativeLayout loadingContainer, AppCompatTextView textViewAppVersion) {
        this.rootView = rootView;
        this.btnLoginButton = btnLoginButton;
        this.editTextLoginCode = editTextLoginCode;
        this.loadingContainer = loadingContainer;
        this.textViewAppVersion = textViewAppVersion;
    }
}
