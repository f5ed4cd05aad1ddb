/*
 * Subclass that connects the annotated fragment to the Android lifecycle. onCreate registers it
 * with its own view notifier and loads colors, the drawable and the UserManager and EventBus
 * instances. onCreateView inflates my_account, and onViewCreated fires onViewChanged, which looks
 * up every view, attaches the click and password listeners and only then calls afterViews.
 * onDestroyView clears the view references, onActivityResult sends picker results to
 * onPictureSelected, and builder() makes new instances.
 */
package be.raldavex.dkvbelgium;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class MyAccountFragment_ extends MyAccountFragment implements HasViews, OnViewChangedListener {

	private View contentView_;
	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The notifier is swapped in only for init_, so the registration there goes to this
		// fragment's notifier; the previous one is then restored.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		init_(savedInstanceState);
		super.onCreate(savedInstanceState);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Null before onCreateView and after onDestroyView, so lookups return null and
		// onViewChanged skips listeners for missing views.
		View view = contentView_;
		if (view == null) {
			return null;
		}
		return (T) view.findViewById(id);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Uses a view from the superclass if it provides one, otherwise inflates the layout
		// unattached, because the framework attaches the returned view itself.
		contentView_ = super.onCreateView(inflater, container, savedInstanceState);
		if (contentView_ == null) {
			contentView_ = inflater.inflate(R.layout.my_account, container, false);
		}
		return contentView_;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dropping these references keeps the destroyed view tree from being held until the next
		// onCreateView.
		contentView_ = null;
		checkBoxView = null;
		updateButton = null;
		imageView = null;
		min8CharactersCheckBox = null;
		alphanumericCheckBox = null;
		mixedCaseCheckBox = null;
		userNameEditText = null;
		emailEditText = null;
		firstNameEditText = null;
		lastNameEditText = null;
		passwordEditText = null;
		emailConfirmationPendingTextView = null;
	}

	private void init_(Bundle savedInstanceState) {
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		// Runs during onCreate, before any view exists, so these values are ready when afterViews
		// runs.
		defaultAvatar = ContextCompat.getDrawable(getActivity(), R.drawable.default_avatar);
		highlightedTextColor = ContextCompat.getColor(getActivity(), R.color.red);
		defaultTextColor = ContextCompat.getColor(getActivity(), R.color.text_green_dark);
		noProfilePictureTint = ContextCompat.getColor(getActivity(), R.color.text_green_dark);
		eventBus = EventBus_.getInstance_(getActivity());
		userManager = UserManager_.getInstance_(getActivity());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// onViewChanged runs here, after onCreateView has set contentView_, so lookups search the
		// new view tree.
		onViewChangedNotifier_.notifyViewChanged(this);
	}

	public static MyAccountFragment_.FragmentBuilder_ builder() {
		return new MyAccountFragment_.FragmentBuilder_();
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		checkBoxView = hasViews.internalFindViewById(R.id.checkBoxView);
		updateButton = ((Button) hasViews.internalFindViewById(R.id.updateButton));
		imageView = ((ImageView) hasViews.internalFindViewById(R.id.imageView));
		min8CharactersCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.min8CharactersCheckBox));
		alphanumericCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.alphanumericCheckBox));
		mixedCaseCheckBox = ((CheckBox) hasViews.internalFindViewById(R.id.mixedCaseCheckBox));
		userNameEditText = ((TextInputEditText) hasViews.internalFindViewById(R.id.userNameEditText));
		emailEditText = ((TextInputEditText) hasViews.internalFindViewById(R.id.emailEditText));
		firstNameEditText = ((TextInputEditText) hasViews.internalFindViewById(R.id.firstNameEditText));
		lastNameEditText = ((TextInputEditText) hasViews.internalFindViewById(R.id.lastNameEditText));
		passwordEditText = ((TextInputEditText) hasViews.internalFindViewById(R.id.passwordEditText));
		emailConfirmationPendingTextView = ((TextView) hasViews.internalFindViewById(R.id.emailConfirmationPendingTextView));
		if (updateButton != null) {
			updateButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MyAccountFragment_.this.onUpdateButtonTap();
				}
			});
		}
		if (imageView != null) {
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					MyAccountFragment_.this.imageViewClick();
				}
			});
		}
		{
			// The password field is looked up again as a plain TextView, only to attach the
			// watcher.
			TextView view = ((TextView) hasViews.internalFindViewById(R.id.passwordEditText));
			if (view!= null) {
				view.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable editable) {
						MyAccountFragment_.this.afterPasswordChange(editable);
					}
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
				});
			}
		}
		// Called last, after every field and listener is set, so afterViews can use all the views.
		afterViews();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			// Must equal SELECT_PICTURE_REQUEST_CODE; any other code is ignored after the
			// superclass call.
			case 1122:
				onPictureSelected(resultCode, data);
				break;
			default:
				break;
		}
	}

	/**
	 * Creates the subclass, so instances made by build() get the view binding above, and passes
	 * the builder's arguments to it.
	 */
	public static class FragmentBuilder_ extends FragmentBuilder<MyAccountFragment_.FragmentBuilder_, MyAccountFragment> {
		@Override
		public MyAccountFragment build() {
			MyAccountFragment_ fragment_ = new MyAccountFragment_();
			fragment_.setArguments(args);
			return fragment_;
		}
	}
}
