/*
 * Lists the current user's Medi-Cards and starts activities to add a card or edit one, writing
 * each result back into the user through UserManager. afterViews loads the user and installs an
 * adapter that reads the user's card list on every call. Because of this, changing that list and
 * calling notifyDataSetChanged is enough to refresh the rows. Results arrive by request code: a
 * scanned card is appended, and an edited card replaces the stored card whose code matches
 * mediCardToUpdate.
 */
package be.raldavex.dkvbelgium;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import be.raldavex.dkvbelgium.workflow.medicard.EnterMediCardDetailsActivity_;
import be.raldavex.dkvbelgium.workflow.medicard.ReadMediCardActivity_;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.OnActivityResult;
import org.androidannotations.annotations.ViewById;

@EFragment(R.layout.medicards)
public class MediCardsFragment extends DKVFragment {

    @Bean
    DKVTracking tracking;
    @Bean
    UserManager userManager;
    @ViewById
    ListView listView;
    /**
     * Kept in saved instance state so the card being edited is still known when the result arrives
     * after the fragment is recreated; its code picks which list entry to replace.
     */
    @InstanceState
    MediCard mediCardToUpdate;

    private DKVUser user;
    private Adapter adapter;

    /**
     * These values must stay equal to the literal cases that dispatch activity results to the
     * handlers below.
     */
    private static final int REQUEST_CODE_SCAN_NEXT_CARD = 1000;
    private static final int REQUEST_CODE_UPDATE_EXISTING_CARD = 3000;

    @AfterViews
    void afterViews() {

        user = userManager.get();
        // With no user, no adapter is set and the list stays empty.
        if (user == null) return;

        adapter = new Adapter();
        listView.setAdapter(adapter);
    }

    @Click(R.id.addButton)
    void addButtonTap() {

        tracking.logOpenScreen("Add Medi-Card");
        ReadMediCardActivity_.intent(this).promptForDetails(true).startForResult(REQUEST_CODE_SCAN_NEXT_CARD);
    }

    @ItemClick(R.id.listView)
    void listItemClick(MediCard card) {

        mediCardToUpdate = card;
        EnterMediCardDetailsActivity_.intent(this).mediCard(mediCardToUpdate).startForResult(REQUEST_CODE_UPDATE_EXISTING_CARD);
    }

    @OnActivityResult(REQUEST_CODE_SCAN_NEXT_CARD)
    void onCardDetailsCreated(int resultCode, @OnActivityResult.Extra("mediCard") MediCard mediCard) {

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        // The user is fetched again instead of reusing the field, so the card is added to the
        // latest stored state before it is saved.
        user = userManager.get();
        user.getMedicards().add(mediCard);
        userManager.update(user);

        // The card is saved even when the fragment is detached; only the toast and the list
        // refresh need it attached, since they use its context and views.
        if (!isAdded()) return;
        Toast.makeText(getContext(), R.string.your_card_has_been_saved, Toast.LENGTH_SHORT).show();
        adapter.notifyDataSetChanged();
    }

    @OnActivityResult(REQUEST_CODE_UPDATE_EXISTING_CARD)
    void onCardDetailsUpdated(int resultCode, @OnActivityResult.Extra("mediCard") MediCard mediCard) {

        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        user = userManager.get();

        if (mediCard != null) {

            // Linear search by code: the first match is replaced and saved, then the loop stops.
            // Example: with cards coded "1" and "2" and mediCardToUpdate coded "2", entry 1 is
            // replaced. If nothing matches, nothing is saved.
            for (int i = 0; i < user.getMedicards().size(); i++) {

                MediCard existingCard = user.getMedicards().get(i);
                if (!existingCard.getCode().equals(mediCardToUpdate.getCode())) continue;
                user.getMedicards().set(i, mediCard);
                userManager.update(user);
                break;
            }
        }
        // Posted for every OK result, whether or not a card was replaced.
        eventBus.post(new ProfileChangedEvent());

        if (!isAdded()) return;
        // A null card selects the deleted message; any other card selects the saved message.
        Toast.makeText(getContext(), mediCard == null ? R.string.your_has_been_deleted : R.string.your_card_has_been_saved, Toast.LENGTH_SHORT).show();
        adapter.notifyDataSetChanged();
    }

    private class Adapter extends BaseAdapter {
        @Override
        public int getCount() {
            return user.getMedicards().size();
        }

        @Override
        public MediCard getItem(int i) {
            return user.getMedicards().get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids shift when cards are inserted or replaced.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {

            // A recycled row is reused only if it is a MediCardListItemView; anything else gets a
            // fresh row.
            MediCardListItemView v = (convertView instanceof MediCardListItemView) ? (MediCardListItemView) convertView : MediCardListItemView_.build(getActivity());

            MediCard card = getItem(i);
            v.mediCardView.withMedicard(card, true);
            // Rows alternate colours by position: 0 white, 1 light grey, 2 white.
            v.mediCardView.setBackgroundResource(i % 2 == 0 ? R.color.white : R.color.light_grey);

            return v;
        }
    }
}
