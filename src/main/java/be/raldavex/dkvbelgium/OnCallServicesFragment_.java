/*
 * Wires OnCallServicesFragment to its views, preferences and beans, and adds a permission check
 * around callNumber. onCreate injects dependencies under this fragment's notifier, and
 * onCreateView supplies the on_call_services layout. onViewCreated then binds listView and runs
 * afterViews. Permission results are forwarded to the dispatcher, which may call callNumber back
 * into this class.
 */
package be.raldavex.dkvbelgium;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class OnCallServicesFragment_ extends OnCallServicesFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Tells callNumber whether it is entered from the fragment or re-entered from the dispatcher.
     * On a tap it starts false, so callNumber sets it true and asks the dispatcher. With the
     * permission already held, the dispatcher calls callNumber again, which sees true, resets the
     * flag and shows the dialog.
     */
    private boolean permissionDispatcherCalled_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    public <T extends View> T internalFindViewById(int id) {
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.on_call_services, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        contentView_ = null;
        listView = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Preferences are created before super.onCreate, so loadData can read the language once
        // the view exists.
        preferences = new DKVPreferences_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        eventBus = EventBus_.getInstance_(getActivity());
        userManager = UserManager_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    public void onViewChanged(HasViews hasViews) {
        listView = hasViews.internalFindViewById(R.id.listView);
        // afterViews uses listView without a null check, so the layout must contain R.id.listView.
        afterViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarded after super. A granted pending request re-enters callNumber here while the
        // flag is still true, so the confirmation dialog runs.
        OnCallServicesFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
        // Reset afterward, so after a denied or unrelated result the next tap starts at the
        // dispatcher again.
        permissionDispatcherCalled_ = false;
    }

    @Override
    void callNumber(String number) {
        if (!permissionDispatcherCalled_) {
            permissionDispatcherCalled_ = true;
            OnCallServicesFragmentPermissionsDispatcher.callNumberWithPermissionCheck(this, number);
        } else {
            permissionDispatcherCalled_ = false;
            super.callNumber(number);
        }
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, OnCallServicesFragment>
    {


        @Override
        public OnCallServicesFragment build() {
            OnCallServicesFragment_ fragment_ = new OnCallServicesFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
