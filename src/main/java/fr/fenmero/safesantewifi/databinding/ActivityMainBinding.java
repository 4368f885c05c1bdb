/*
 * Binds the main screen's layout to typed view references. inflate loads activity_main and hands
 * its root to bind, which looks up each required child view by id and fails fast with the resource
 * name of the first one missing. A successful bind yields one holder whose public final fields
 * point at the toolbar, list, progress bar and summary text, and at the buttons and result texts
 * of the speed, DOC2U, ports and connected-network cards. The holder keeps no state beyond these
 * references and the root returned by getRoot.
 */
package fr.fenmero.safesantewifi.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fr.fenmero.safesantewifi.R;

public final class ActivityMainBinding implements ViewBinding {

    /**
     * Root of the inflated layout. bind casts the view it receives to LinearLayout, so a layout
     * with a different root type fails there with a ClassCastException.
     */
    private final LinearLayout rootView;

    public final MaterialToolbar toolbar;
    public final ProgressBar progressBar;
    public final RecyclerView recyclerView;
    public final NestedScrollView scrollView;
    public final TextView tvSummary;
    public final TextView tvConnectedStatus;
    public final MaterialButton btnTestSpeed;
    public final TextView tvSpeedResult;

    // DOC2U card
    public final TextInputEditText etHost;
    public final TextInputLayout tilHost;
    public final MaterialButton btnTestDoc2u;
    public final TextView tvDoc2uResult;
    // Ports
    public final MaterialButton btnTestPorts;
    public final TextView tvPortsResult;
    // Connected network
    public final MaterialButton btnTestConnected;
    public final MaterialButton btnSendReport;
    public final TextView tvPermissionWarning;
    public final MaterialButton btnShowConnectedDetail;

    /**
     * Private so that instances only come from bind, which has already checked that every argument
     * is non-null. The parameter order differs from the field declaration order, so a new view
     * must be added to both this signature and the call in bind at matching positions.
     */
    private ActivityMainBinding(LinearLayout rootView, MaterialToolbar toolbar,
                                ProgressBar progressBar, RecyclerView recyclerView,
                                NestedScrollView scrollView, TextView tvSummary,
                                TextView tvConnectedStatus, MaterialButton btnTestSpeed,
                                TextView tvSpeedResult, TextInputEditText etHost,
                                TextInputLayout tilHost, MaterialButton btnTestDoc2u,
                                TextView tvDoc2uResult, MaterialButton btnTestPorts,
                                TextView tvPortsResult, MaterialButton btnTestConnected,
                                MaterialButton btnShowConnectedDetail,
                                TextView tvPermissionWarning,
                                MaterialButton btnSendReport) {
        this.rootView = rootView;
        this.toolbar = toolbar;
        this.progressBar = progressBar;
        this.recyclerView = recyclerView;
        this.scrollView = scrollView;
        this.tvSummary = tvSummary;
        this.tvConnectedStatus = tvConnectedStatus;
        this.btnTestSpeed = btnTestSpeed;
        this.tvSpeedResult = tvSpeedResult;
        this.etHost = etHost;
        this.tilHost = tilHost;
        this.btnTestDoc2u = btnTestDoc2u;
        this.tvDoc2uResult = tvDoc2uResult;
        this.btnTestPorts = btnTestPorts;
        this.tvPortsResult = tvPortsResult;
        this.btnTestConnected = btnTestConnected;
        this.btnShowConnectedDetail = btnShowConnectedDetail;
        this.tvPermissionWarning = tvPermissionWarning;
        this.btnSendReport = btnSendReport;
    }

    /**
     * Returns the same root view that was passed to bind, which is the view to attach or set as
     * content.
     */
    @NonNull @Override
    public LinearLayout getRoot() { return rootView; }

    /**
     * Inflates without a parent, so the root is not attached and its layout params are not
     * resolved against any container until the caller adds it somewhere.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * The inflater is always told not to attach, and attaching happens here through addView
     * instead. parent must therefore be non-null whenever attachToParent is true, or addView
     * throws a NullPointerException.
     */
    public static ActivityMainBinding inflate(LayoutInflater inflater,
                                              ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) parent.addView(root);
        // bind runs after any attach, so a missing view surfaces as an exception even though the
        // root may already have been added to parent.
        return bind(root);
    }

    /**
     * Works on any already inflated view tree, not only one from inflate, as long as its root is a
     * LinearLayout and it contains all eighteen required child ids.
     */
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // The first view found missing is reported by its resource name
        int id;
        // Each lookup first stores its id in id and then breaks out of this labeled block on null.
        // The break skips the return, so after leaving the block id still names the missing view:
        // a layout lacking etHost exits right after the etHost check with id equal to R.id.etHost.
        // Lookups run in alphabetical order of id name, so when several views are missing only the
        // first in that order is reported.
        missingId: {
            id = R.id.btnSendReport;
            MaterialButton btnSendReport = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnSendReport == null) break missingId;
            id = R.id.btnShowConnectedDetail;
            MaterialButton btnShowConnectedDetail = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnShowConnectedDetail == null) break missingId;
            id = R.id.btnTestConnected;
            MaterialButton btnTestConnected = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnTestConnected == null) break missingId;
            id = R.id.btnTestDoc2u;
            MaterialButton btnTestDoc2u = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnTestDoc2u == null) break missingId;
            id = R.id.btnTestPorts;
            MaterialButton btnTestPorts = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnTestPorts == null) break missingId;
            id = R.id.btnTestSpeed;
            MaterialButton btnTestSpeed = (MaterialButton) ViewBindings.findChildViewById(rootView, id);
            if (btnTestSpeed == null) break missingId;
            id = R.id.etHost;
            TextInputEditText etHost = (TextInputEditText) ViewBindings.findChildViewById(rootView, id);
            if (etHost == null) break missingId;
            id = R.id.progressBar;
            ProgressBar progressBar = (ProgressBar) ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) break missingId;
            id = R.id.recyclerView;
            RecyclerView recyclerView = (RecyclerView) ViewBindings.findChildViewById(rootView, id);
            if (recyclerView == null) break missingId;
            id = R.id.scrollView;
            NestedScrollView scrollView = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) break missingId;
            id = R.id.tilHost;
            TextInputLayout tilHost = (TextInputLayout) ViewBindings.findChildViewById(rootView, id);
            if (tilHost == null) break missingId;
            id = R.id.toolbar;
            MaterialToolbar toolbar = (MaterialToolbar) ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) break missingId;
            id = R.id.tvConnectedStatus;
            TextView tvConnectedStatus = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvConnectedStatus == null) break missingId;
            id = R.id.tvDoc2uResult;
            TextView tvDoc2uResult = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvDoc2uResult == null) break missingId;
            id = R.id.tvPermissionWarning;
            TextView tvPermissionWarning = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvPermissionWarning == null) break missingId;
            id = R.id.tvPortsResult;
            TextView tvPortsResult = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvPortsResult == null) break missingId;
            id = R.id.tvSpeedResult;
            TextView tvSpeedResult = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvSpeedResult == null) break missingId;
            id = R.id.tvSummary;
            TextView tvSummary = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (tvSummary == null) break missingId;

            // Reached only when all eighteen lookups found a view. The cast on each lookup has
            // already thrown ClassCastException if a view with the right id has the wrong type.
            return new ActivityMainBinding(
                    (LinearLayout) rootView,
                    toolbar,
                    progressBar,
                    recyclerView,
                    scrollView,
                    tvSummary,
                    tvConnectedStatus,
                    btnTestSpeed,
                    tvSpeedResult,
                    etHost,
                    tilHost,
                    btnTestDoc2u,
                    tvDoc2uResult,
                    btnTestPorts,
                    tvPortsResult,
                    btnTestConnected,
                    btnShowConnectedDetail,
                    tvPermissionWarning,
                    btnSendReport
            );
        }
        // getResourceName gives the full package:type/entry form, so the message names the exact
        // id. It throws Resources.NotFoundException itself if the id is unknown to these
        // resources.
        String missingName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingName));
    }
}
