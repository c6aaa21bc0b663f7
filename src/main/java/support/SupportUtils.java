package support;

import android.view.View;
import android.view.ViewGroup;

public final class SupportUtils {
    private SupportUtils() {
    }

    /**
     * The view with this id below one of root's children, or null.
     */
    public static View findChildViewById(View root, int id) {
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View view = group.getChildAt(i).findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return null;
    }
}
