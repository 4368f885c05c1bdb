// Stand-in for androidx.viewbinding:viewbinding, which no registry here serves: only the members
// that the app's databinding/ classes call.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A generated binding: the views of one layout, under its root view. */
public interface ViewBinding {
    @NonNull
    View getRoot();
}
