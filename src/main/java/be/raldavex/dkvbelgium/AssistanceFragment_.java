/*
 * Subclass of AssistanceFragment that injects its dependencies, binds the assistance layout's
 * views and routes permission-gated actions through AssistanceFragmentPermissionsDispatcher.
 * During onCreate it swaps in its own notifier so that init_ registers this fragment as the
 * view-change listener. Once the view is created, onViewChanged looks up the views, attaches the
 * click handlers and then calls afterViews. callNumber, checkContactPresent and addContact share
 * one flag: a call with the flag clear goes to the dispatcher, and a call with the flag set runs
 * the superclass body. onDestroyView drops every view reference again.
 */
package be.raldavex.dkvbelgium;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AssistanceFragment_
	extends AssistanceFragment
	implements HasViews, OnViewChangedListener
{

	/**
	 * Holds the listeners registered during init_ and is fired from onViewCreated once
	 * contentView_ exists.
	 */
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
	private View contentView_;
	private boolean permissionDispatcherCalled_;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// replaceNotifier makes this fragment's notifier the current one, so the registration in
		// init_ lands here; the previous notifier is restored after super.onCreate.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T
		extends View
	>T internalFindViewById(int id) {
		// Returns null before onCreateView and after onDestroyView, so the null checks in
		// onViewChanged then skip attaching listeners.
		return (((contentView_) == null)?null:((T) contentView_.findViewById(id)));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		// The assistance layout is inflated only when the superclass supplies no view of its own.
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.assistance, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clearing these fields stops a destroyed view hierarchy from being held while the
		// fragment instance lives on.
		contentView_ = null;
		generalDescriptionTextView = null;
		outOfBelgiumButton = null;
		inBelgiumButton = null;
		addToContactsButton = null;
		belgiumImageView = null;
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		// Resolved against the hosting activity, which is attached by the time onCreate runs.
		eventBus = EventBus_.getInstance_(getActivity());
		userManager = UserManager_.getInstance_(getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// contentView_ is already set here, so internalFindViewById can find the views during
		// onViewChanged.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static AssistanceFragment_.FragmentBuilder_ builder() {
		return new AssistanceFragment_.FragmentBuilder_();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		generalDescriptionTextView = ((TextView) hasViews.internalFindViewById(R.id.generalDescriptionTextView));
		outOfBelgiumButton = ((Button) hasViews.internalFindViewById(R.id.outOfBelgiumButton));
		inBelgiumButton = ((Button) hasViews.internalFindViewById(R.id.inBelgiumButton));
		addToContactsButton = ((Button) hasViews.internalFindViewById(R.id.addToContactsButton));
		belgiumImageView = hasViews.internalFindViewById(R.id.belgiumImageView);
		if (outOfBelgiumButton!= null) {
			outOfBelgiumButton.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View view) {
					AssistanceFragment_.this.onOutOfBelgiumClick();
				}

			});
		}
		if (inBelgiumButton!= null) {
			inBelgiumButton.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View view) {
					AssistanceFragment_.this.onInBelgiumClick();
				}

			});
		}
		if (addToContactsButton!= null) {
			addToContactsButton.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View view) {
					AssistanceFragment_.this.onAddToContactsClick();
				}

			});
		}
		// afterViews runs last, so it sees every bound field and attached listener.
		afterViews();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		AssistanceFragmentPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
		// Clearing the flag means the next gated call starts again with a permission check.
		permissionDispatcherCalled_ = false;
	}

	@Override
	void callNumber(final String number) {
		// One flag serves all three methods. For example, callNumber("x") with the flag false sets
		// it true and calls the dispatcher; a later callNumber while it is still true clears it
		// and runs super.callNumber.
		if (!permissionDispatcherCalled_) {
			permissionDispatcherCalled_ = true;
			AssistanceFragmentPermissionsDispatcher.callNumberWithPermissionCheck(this, number);
		} else {
			permissionDispatcherCalled_ = false;
			super.callNumber(number);
		}
	}

	@Override
	void checkContactPresent() {
		if (!permissionDispatcherCalled_) {
			permissionDispatcherCalled_ = true;
			AssistanceFragmentPermissionsDispatcher.checkContactPresentWithPermissionCheck(this);
		} else {
			permissionDispatcherCalled_ = false;
			super.checkContactPresent();
		}
	}

	@Override
	void addContact() {
		if (!permissionDispatcherCalled_) {
			permissionDispatcherCalled_ = true;
			AssistanceFragmentPermissionsDispatcher.addContactWithPermissionCheck(this);
		} else {
			permissionDispatcherCalled_ = false;
			super.addContact();
		}
	}

	/**
	 * Builds the fragment with whatever arguments were collected in args.
	 */
	public static class FragmentBuilder_
		extends FragmentBuilder<AssistanceFragment_.FragmentBuilder_, AssistanceFragment>
	{


		@Override
		public AssistanceFragment build() {
			AssistanceFragment_ fragment_ = new AssistanceFragment_();
			fragment_.setArguments(args);
			return fragment_;
		}

	}

}
