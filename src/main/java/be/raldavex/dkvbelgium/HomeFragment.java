/*
 * Shows the signed-in user's cards in a bullet-indicated pager, a banner with a status message
 * fetched on every resume, and buttons that open other drawer sections or the guide link. The
 * pager adapter is set in afterViews and rebuilt in onStart, which keeps the current page when it
 * still exists. Card screens report back through activity results. Those results are written to
 * userManager first and only then shown in the pager. afterViews and onStart both return early
 * when userManager.get() is null, so no pager is set up without a user.
 */
package be.raldavex.dkvbelgium;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import be.raldavex.dkvbelgium.service.GetStatusMessageRequest;
import be.raldavex.dkvbelgium.workflow.medicard.ReadMediCardActivity_;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;
import com.robohorse.pagerbullet.PagerBullet;

import hotchemi.android.rate.AppRate;

import java.util.Objects;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.androidannotations.annotations.sharedpreferences.Pref;

@EFragment(R.layout.home)
public class HomeFragment extends DKVFragment {

    /**
     * These values must match the case labels in HomeFragment_.onActivityResult, which hard-codes
     * them to route results to onCardDetailsCreated and onCardDetailsUpdated.
     */
    private static final int REQUEST_CODE_SCAN_NEXT_CARD = 1000;
    private static final int REQUEST_CODE_UPDATE_EXISTING_CARD = 3001;

    @ViewById PagerBullet viewPager;
    @ViewById TextView statusMessageText;
    @ViewById TextView statusMessageTitle;
    @ViewById LinearLayout layoutStatusMessage;

    @Bean DKVTracking tracking;
    @Bean UserManager userManager;

    @Pref DKVPreferences_ preferences;

    /**
     * Passed to setIndicatorTintColorScheme after activeBulletColor, which comes first.
     */
    @ColorRes(R.color.grey) int inactiveBulletColor;
    @ColorRes(R.color.text_green_dark) int activeBulletColor;

    @AfterViews
    void afterViews() {
        // Without a stored user the pager keeps no adapter, and the Adapter class cannot be built
        // because it reads the user's card list.
        if (userManager.get() == null) return;
        viewPager.setAdapter(new Adapter());
        viewPager.setIndicatorTintColorScheme(activeBulletColor, inactiveBulletColor);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the banner is refreshed when the user returns to this screen.
        // Callbacks can arrive after the view is gone, and HomeFragment_.onDestroyView nulls
        // layoutStatusMessage, hence the null checks in both callbacks.
        getSpiceManager().execute(new GetStatusMessageRequest(), new RequestListener<StatusMessage>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                Log.e("XXX", "Unable to get status message", spiceException);
                if (layoutStatusMessage != null) {
                    layoutStatusMessage.setVisibility(View.GONE);
                }
            }

            @Override
            public void onRequestSuccess(StatusMessage statusMessage) {
                if (layoutStatusMessage != null) {
                    // A missing French title hides the banner in every language, even when titles
                    // in other languages are set.
                    if (statusMessage == null || statusMessage.titleFr == null) {
                        layoutStatusMessage.setVisibility(View.GONE);
                        return;
                    }
                    layoutStatusMessage.setVisibility(View.VISIBLE);
                    // Picks the texts by language code, and any code other than fr, nl or de (for
                    // example "it") gets the English fields. requireNonNull throws
                    // NullPointerException if the fragment has no activity by then.
                    switch (((DKVActivity) Objects.requireNonNull(getActivity())).getLanguage()) {
                        case "fr":
                            statusMessageTitle.setText(statusMessage.titleFr);
                            statusMessageText.setText(statusMessage.textFr);
                            break;
                        case "nl":
                            statusMessageTitle.setText(statusMessage.titleNl);
                            statusMessageText.setText(statusMessage.textNl);
                            break;
                        case "de":
                            statusMessageTitle.setText(statusMessage.titleDe);
                            statusMessageText.setText(statusMessage.textDe);
                            break;
                        default:
                            statusMessageTitle.setText(statusMessage.titleEn);
                            statusMessageText.setText(statusMessage.textEn);
                            break;
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        if (userManager.get() == null) return;
        // A fresh adapter reads the card list again each time the fragment starts. The old index
        // is restored only while it is in range: with 3 cards on page 2 and one card then removed,
        // 2 < 2 fails and no page is set.
        adapter = new Adapter();
        int oldPosition = viewPager.getViewPager().getCurrentItem();
        viewPager.setAdapter(adapter);
        if (oldPosition < adapter.getCount()) {
            viewPager.setCurrentItem(oldPosition);
        }

        // monitor records usage before the conditions for showing the rating dialog are checked.
        AppRate.with(getActivity()).monitor();
        AppRate.showRateDialogIfMeetsConditions(getActivity());
    }

    @Click(R.id.addButton)
    void addButtonTap() {
        tracking.logOpenScreen("Add Medi-Card");
        // The scanned card comes back through onActivityResult under REQUEST_CODE_SCAN_NEXT_CARD
        // and is handled by onCardDetailsCreated.
        ReadMediCardActivity_.intent(this).promptForDetails(true).startForResult(REQUEST_CODE_SCAN_NEXT_CARD);
    }

    @Click(R.id.buttonMyDocuments)
    void onMyDocumentsClick() {
        // Navigation only posts an event with the drawer id, and whoever subscribes on eventBus
        // performs the switch.
        eventBus.post(new SwitchFragmentEvent(DrawerActivity.DRAWER_ID_MY_DOCUMENTS));
    }

    @Click(R.id.buttonSubmitExpenses)
    void onSubmitExpensesClick() {
        eventBus.post(new SwitchFragmentEvent(DrawerActivity.DRAWER_ID_SUBMIT_EXPENSES));
    }

    @Click(R.id.buttonGuide)
    void onGuideClick() {
        String url = getString(R.string.home_button_guide_link);
        // The link and the label both come from string resources, so each locale can point to its
        // own guide.
        Utils.openUrlInBrowser(getContext(), url, getString(R.string.home_button_guide_label));
    }

    @Click(R.id.buttonHospitals)
    void onHospitalsClick() {
        eventBus.post(new SwitchFragmentEvent(DrawerActivity.DRAWER_ID_HOSPITALS));
    }

    @Click(R.id.buttonMyAccount)
    void onMyAccountClick() {
        eventBus.post(new SwitchFragmentEvent(DrawerActivity.DRAWER_ID_MY_ACCOUNT));
    }

    @Click(R.id.buttonAssistance)
    void onAssistanceClick() {
        eventBus.post(new SwitchFragmentEvent(DrawerActivity.DRAWER_ID_ASSISTANCE));
    }


    @OnActivityResult(REQUEST_CODE_SCAN_NEXT_CARD)
    void onCardDetailsCreated(int resultCode, @OnActivityResult.Extra(HomeFragment_.MEDI_CARD_EXTRA) MediCard mediCard) {
        // A cancelled or failed scan leaves the stored user untouched.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // The card is saved before the isAdded check so that it is not lost when the fragment is
        // detached, and only the toast and the pager refresh need the fragment to be attached.
        user = userManager.get();
        user.getMedicards().add(mediCard);
        userManager.update(user);
        if (!isAdded()) {
            return;
        }
        Toast.makeText(getContext(), R.string.your_card_has_been_saved, Toast.LENGTH_SHORT).show();
        // Asks the current adapter to recount its pages after the card was added.
        adapter.notifyDataSetChanged();
    }

    @OnActivityResult(REQUEST_CODE_UPDATE_EXISTING_CARD)
    void onCardDetailsUpdated(int resultCode, @OnActivityResult.Extra(HomeFragment_.MEDI_CARD_EXTRA) MediCard mediCard) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        DKVUser user = userManager.get();
        // Matches on card code and replaces only the first match. If no code matches, nothing is
        // stored, but ProfileChangedEvent is still posted.
        for (int i = 0; i < user.getMedicards().size(); i++) {
            if (user.getMedicards().get(i).getCode().equals(mediCard.getCode())) {
                user.getMedicards().set(i, mediCard);
                userManager.update(user);
                break;
            }
        }
        eventBus.post(new ProfileChangedEvent());
        if (!isAdded()) {
            return;
        }
        Toast.makeText(getContext(), R.string.your_card_has_been_saved, Toast.LENGTH_SHORT).show();
        // A new adapter replaces the old one, and the pager then moves to the updated card's
        // index. For example, if the updated card is at index 1 of 3, page 1 is shown.
        viewPager.setAdapter(new Adapter());
        for (int i = 0; i < user.getMedicards().size(); i++) {
            if (user.getMedicards().get(i).getCode().equals(mediCard.getCode())) {
                viewPager.setCurrentItem(i);
                break;
            }
        }
    }

    private Adapter adapter;
    private DKVUser user;

    /**
     * Each page is a MediCardListItemView for one card, and tapping it opens ShowMediCardActivity_
     * with that card.
     */
    private class Adapter extends PagerAdapter {

        /**
         * Read once when the adapter is built, so the page count and contents follow this
         * instance.
         */
        private final DKVUser user = userManager.get();

        @Override
        public int getCount() {
            return user.getMedicards().size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Final so the click lambda opens the card of this page, not one looked up later by
            // position.
            final MediCard mediCard = user.getMedicards().get(position);

            MediCardListItemView view = MediCardListItemView_.build(getContext());
            view.mediCardView.withMedicard(mediCard, false);
            view.setOnClickListener((View v) -> ShowMediCardActivity_.intent(getHomeFragment().getContext()).mediCard(mediCard).start());
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so an identity comparison
            // is enough.
            return view == object;
        }

        // used for outer class instance access
        private HomeFragment getHomeFragment() {
            return HomeFragment.this;
        }
    }
}
