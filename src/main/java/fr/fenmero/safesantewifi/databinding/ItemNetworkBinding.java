/*
 * Binds one network list row: a LinearLayout root with text views for the SSID, a BSSID count and
 * a verdict. inflate loads item_network and passes the root to bind. bind checks the ids in the
 * order tvBssidCount, tvSsid, tvVerdict and throws with the first missing id's resource name. The
 * holder has no state beyond these final references, so it can be kept alongside its row.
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

public final class ItemNetworkBinding implements ViewBinding {

    private final LinearLayout rootView;

    public final TextView tvBssidCount;
    public final TextView tvSsid;
    public final TextView tvVerdict;

    private ItemNetworkBinding(LinearLayout rootView,
                               TextView tvBssidCount,
                               TextView tvSsid,
                               TextView tvVerdict) {
        this.rootView      = rootView;
        this.tvBssidCount  = tvBssidCount;
        this.tvSsid        = tvSsid;
        this.tvVerdict     = tvVerdict;
    }

    @NonNull @Override
    public LinearLayout getRoot() { return rootView; }

    public static ItemNetworkBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The root is never attached by the inflater. attachToParent true makes this method call
     * addView itself, which needs a non-null parent.
     */
    public static ItemNetworkBinding inflate(LayoutInflater inflater,
                                             ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.item_network, parent, false);
        if (attachToParent) parent.addView(root);
        return bind(root);
    }

    /**
     * The root passed in must be a LinearLayout. Otherwise the cast at construction throws
     * ClassCastException, after all three lookups have succeeded.
     */
    public static ItemNetworkBinding bind(@NonNull View rootView) {
        // The first view found missing is reported by its resource name
        int id;
        // On a null lookup, the break skips the return and leaves id at the missing view's id. For
        // example, a missing tvSsid leaves id as R.id.tvSsid, and tvVerdict is then never looked
        // up.
        missingId: {
            id = R.id.tvBssidCount;
            TextView tvBssidCount = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvBssidCount == null) break missingId;
            id = R.id.tvSsid;
            TextView tvSsid = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvSsid == null) break missingId;
            id = R.id.tvVerdict;
            TextView tvVerdict = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvVerdict == null) break missingId;

            return new ItemNetworkBinding(
                    (LinearLayout) rootView,
                    tvBssidCount,
                    tvSsid,
                    tvVerdict
            );
        }
        // Converts that id into its package:type/entry name for the exception message, so the
        // failure names the exact view that is absent.
        String missingName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }
}
