/*
 * Binds one criterion row layout, a LinearLayout root with three text views for an icon, a label
 * and a detail. inflate loads item_criterion and hands its root to bind, which looks up the three
 * ids. bind either returns a holder with all of them or throws naming the first one missing. Each
 * call produces an independent holder, so every inflated row gets its own set of references.
 */
package fr.fenmero.safesantewifi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import fr.fenmero.safesantewifi.R;

public final class ItemCriterionBinding implements ViewBinding {

    private final LinearLayout rootView;

    public final TextView tvCriterionDetail;
    public final TextView tvCriterionLabel;
    public final TextView tvIcon;

    private ItemCriterionBinding(LinearLayout rootView,
                                 TextView tvCriterionDetail,
                                 TextView tvCriterionLabel,
                                 TextView tvIcon) {
        this.rootView           = rootView;
        this.tvCriterionDetail  = tvCriterionDetail;
        this.tvCriterionLabel   = tvCriterionLabel;
        this.tvIcon             = tvIcon;
    }

    @NonNull @Override
    public LinearLayout getRoot() { return rootView; }

    public static ItemCriterionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ItemCriterionBinding inflate(LayoutInflater inflater,
                                               ViewGroup parent, boolean attachToParent) {
        // Attaching is done by addView rather than by the inflater, so parent must be non-null
        // when attachToParent is true. Pass false when the row will be added to a container
        // afterwards.
        View root = inflater.inflate(R.layout.item_criterion, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    public static ItemCriterionBinding bind(@NonNull View rootView) {
        // The first view found missing is reported by its resource name
        int id;
        // id is updated before every lookup, so breaking out leaves it pointing at the missing
        // view. For example, a row without tvIcon leaves id equal to R.id.tvIcon after the detail
        // and label were found.
        missingId: {
            id = R.id.tvCriterionDetail;
            TextView tvCriterionDetail = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvCriterionDetail == null) break missingId;
            id = R.id.tvCriterionLabel;
            TextView tvCriterionLabel = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvCriterionLabel == null) break missingId;
            id = R.id.tvIcon;
            TextView tvIcon = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvIcon == null) break missingId;

            return new ItemCriterionBinding(
                    (LinearLayout) rootView,
                    tvCriterionDetail,
                    tvCriterionLabel,
                    tvIcon
            );
        }
        // Reached only through a break. getResourceName turns the stored id into its full resource
        // name for the exception message.
        String missingName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }
}
