/*
 * Binds the network detail dialog's layout, a ScrollView root holding one required LinearLayout,
 * llCriteria. inflate loads dialog_network_detail and passes the root to bind, which throws with
 * the id's resource name if llCriteria is absent.
 */
package fr.fenmero.safesantewifi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.fenmero.safesantewifi.R;

public final class DialogNetworkDetailBinding implements ViewBinding {

    private final ScrollView rootView;

    public final LinearLayout llCriteria;

    private DialogNetworkDetailBinding(ScrollView rootView, LinearLayout llCriteria) {
        this.rootView  = rootView;
        this.llCriteria = llCriteria;
    }

    @NonNull @Override
    public ScrollView getRoot() { return rootView; }

    public static DialogNetworkDetailBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DialogNetworkDetailBinding inflate(LayoutInflater inflater,
                                                     ViewGroup parent, boolean attachToParent) {
        // Attaching is done by addView rather than by the inflater, so parent must be non-null
        // when attachToParent is true.
        View root = inflater.inflate(R.layout.dialog_network_detail, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * With only one required view, a plain if takes the place of the labeled block. The root must
     * be a ScrollView, or the cast in the return throws ClassCastException.
     */
    public static DialogNetworkDetailBinding bind(@NonNull View rootView) {
        int id = R.id.llCriteria;
        LinearLayout llCriteria = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
        if (llCriteria == null) {
            String missingName = rootView.getResources().getResourceName(id);
            throw new NullPointerException("Missing required view with ID: ".concat(missingName));
        }
        return new DialogNetworkDetailBinding(
                (ScrollView)    rootView,
                llCriteria
        );
    }
}
