/*
 * Subclass of EmergenciesFragment that fills its injected fields, inflates and binds its layout
 * views, builds the options menu and routes three permission-guarded actions through
 * EmergenciesFragmentPermissionsDispatcher. Views are bound when onViewCreated fires the notifier
 * registered during onCreate, which calls onViewChanged and then afterViews. The
 * permissionDispatcherCalled_ flag lets each guarded override tell a first call, which goes to the
 * dispatcher, apart from the dispatcher's call back into it, which runs the real action in the
 * superclass.
 */
package be.raldavex.dkvbelgium;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.androidmapsextensions.GoogleMap;
import com.androidmapsextensions.MapView;

import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class EmergenciesFragment_ extends EmergenciesFragment implements HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    private View contentView_;

    /**
     * True while a guarded call sits between the dispatcher's check and its callback. With the
     * permission held: enableMyLocation sets it true, the dispatcher calls enableMyLocation again,
     * and that call sees true, resets it and runs super. Without the permission it stays true
     * until onRequestPermissionsResult resets it.
     */
    private boolean permissionDispatcherCalled_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The listener registration in init_ goes to whichever notifier is current, so this
        // fragment's notifier is swapped in first and the previous one is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, when no layout is held.
        return (contentView_ == null) ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Falls back to inflating the emergencies layout when the superclass supplies no view.
            contentView_ = inflater.inflate(R.layout.emergencies, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the view references so the fragment does not hold on to the destroyed view
        // hierarchy.
        contentView_ = null;
        mapView = null;
        listView = null;
    }

    private void init_(Bundle savedInstanceState) {
        preferences = new DKVPreferences_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);

        triangle_up = ContextCompat.getDrawable(getActivity(), R.drawable.triangle_up);
        triangle_down = ContextCompat.getDrawable(getActivity(), R.drawable.triangle_down);

        locationManager = ((LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE));
        eventBus = EventBus_.getInstance_(getActivity());
        userManager = UserManager_.getInstance_(getActivity());
        setHasOptionsMenu(true);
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
        mapView = hasViews.internalFindViewById(R.id.mapView);
        listView = hasViews.internalFindViewById(R.id.listView);
        // afterViews runs only after both views have been looked up.
        afterViews();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.emergencies_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menuItemHelp) {
            menuItemHelpClick();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Hands the superclass map setup to the UI thread executor with no delay, so it runs on
        // the UI thread whichever thread delivers the callback.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                EmergenciesFragment_.super.onMapReady(googleMap);
            }
        }, 0L);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding here is what lets the dispatcher replay a granted action. The flag is reset
        // only afterwards, so a replayed action still sees true and runs super. Resetting it on a
        // denial as well means the next call checks the permission again.
        EmergenciesFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        permissionDispatcherCalled_ = false;
    }

    @Override
    void enableMyLocation(GoogleMap googleMap) {
        if (!permissionDispatcherCalled_) {
            permissionDispatcherCalled_ = true;
            EmergenciesFragmentPermissionsDispatcher.enableMyLocationWithPermissionCheck(this, googleMap);
            return;
        }
        permissionDispatcherCalled_ = false;
        super.enableMyLocation(googleMap);
    }

    @Override
    void refreshMyLocationAndZoomIn() {
        if (!permissionDispatcherCalled_) {
            permissionDispatcherCalled_ = true;
            EmergenciesFragmentPermissionsDispatcher.refreshMyLocationAndZoomInWithPermissionCheck(this);
            return;
        }
        permissionDispatcherCalled_ = false;
        super.refreshMyLocationAndZoomIn();
    }

    @Override
    void callNumber(String phoneNumber) {
        if (!permissionDispatcherCalled_) {
            permissionDispatcherCalled_ = true;
            EmergenciesFragmentPermissionsDispatcher.callNumberWithPermissionCheck(this, phoneNumber);
            return;
        }
        permissionDispatcherCalled_ = false;
        super.callNumber(phoneNumber);
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, EmergenciesFragment> {
        @Override
        public EmergenciesFragment build() {
            EmergenciesFragment_ fragment = new EmergenciesFragment_();
            // args holds the fragment arguments gathered by the builder before build is called.
            fragment.setArguments(args);
            return fragment;
        }
    }
}
