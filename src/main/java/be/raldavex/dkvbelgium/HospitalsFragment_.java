/*
 * Subclass of HospitalsFragment that binds views, injects the event bus and saves and restores
 * state around the fragment lifecycle. onCreate registers the fragment with its own notifier,
 * injects the event bus and restores saved fields. onViewCreated then fires that notifier, so
 * onViewChanged binds mapView and searchView and runs afterViews. doAddMarkers and zoomIntoDefault
 * are handed to UiThreadExecutor to run on the main thread. enableMyLocation uses a flag so that
 * the first call goes through the permission dispatcher and the dispatcher's call back reaches the
 * real method.
 */
package be.raldavex.dkvbelgium;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapView;
import com.androidmapsextensions.MarkerOptions;
import com.miguelcatalan.materialsearchview.MaterialSearchView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class HospitalsFragment_
    extends HospitalsFragment
    implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private boolean permissionDispatcherCalled_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The swap must bracket init_ so that registerOnViewChangedListener attaches this fragment
        // to its own notifier; putting the previous one back leaves any enclosing notifier as it
        // was.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView has run and after onDestroyView, because the lookup
        // only searches the stored root view.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view returned by the superclass wins; otherwise the hospitals layout is inflated
        // without attaching, because the fragment manager adds the returned view to the container
        // itself.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.hospitals, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view references are dropped so that a fragment kept on the back stack does not hold
        // the destroyed hierarchy; they are bound again on the next onViewCreated.
        contentView_ = null;
        mapView = null;
        searchView = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        eventBus = EventBus_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A field is null if the layout lacks that id; afterViews runs only after both fields are
        // assigned.
        mapView = ((MapView) hasViews.internalFindViewById(R.id.mapView));
        searchView = ((MaterialSearchView) hasViews.internalFindViewById(R.id.searchView));
        afterViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in restoreSavedInstanceState_; the lists are stored
        // as Serializable and cast back to ArrayList there.
        outState.putString("filterText", filterText);
        outState.putSerializable("allHospitals", allHospitals);
        outState.putSerializable("filteredHospitals", filteredHospitals);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        filterText = savedInstanceState.getString("filterText");
        allHospitals = ((ArrayList<MapListItem>) savedInstanceState.getSerializable("allHospitals"));
        filteredHospitals = ((ArrayList<MapListItem>) savedInstanceState.getSerializable("filteredHospitals"));
    }

    @Override
    void doAddMarkers() {
        // The superclass call is wrapped in a Runnable and given to UiThreadExecutor with an empty
        // id and no delay, so the marker work runs on the main thread whatever thread calls this.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                HospitalsFragment_.super.doAddMarkers();
            }
        }, 0L);
    }

    @Override
    void zoomIntoDefault(final List<MarkerOptions> markerOptions) {
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                HospitalsFragment_.super.zoomIntoDefault(markerOptions);
            }
        }, 0L);
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, HospitalsFragment> {

        @Override
        public HospitalsFragment build() {
            // The builder always creates the generated subclass, so a fragment built this way gets
            // its injection and view binding, along with the arguments collected by
            // FragmentBuilder.
            HospitalsFragment_ fragment_ = new HospitalsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The dispatcher runs after the superclass handler; resetting the flag afterwards means a
        // denied request is checked again on the next enableMyLocation call.
        HospitalsFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        permissionDispatcherCalled_ = false;
    }

    @Override
    void enableMyLocation(GoogleMap map) {
        // Trace: first call, flag false, flag set true, dispatcher called. If the permission is
        // held, the dispatcher calls this method again; the flag is true, so it is reset to false
        // and the superclass runs. If not held, a later grant calls back here with the flag still
        // true, and the same path applies.
        if (!permissionDispatcherCalled_) {
            permissionDispatcherCalled_ = true;
            HospitalsFragmentPermissionsDispatcher.enableMyLocationWithPermissionCheck(this, map);
            return;
        }
        permissionDispatcherCalled_ = false;
        super.enableMyLocation(map);
    }
}
