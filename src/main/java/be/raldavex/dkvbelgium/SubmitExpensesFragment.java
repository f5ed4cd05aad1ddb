package be.raldavex.dkvbelgium;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;
import org.androidannotations.annotations.ViewById;

/**
 * The user's cards, as in MyDocumentsFragment; a tap starts a submission for that card.
 */
@EFragment(R.layout.submit_expenses)
public class SubmitExpensesFragment extends DKVFragment {

    @ViewById
    ListView listView;

    @Bean
    UserManager userManager;

    @AfterViews
    void afterViews() {
        listView.setAdapter(new Adapter());
    }

    @ItemClick(R.id.listView)
    void listItemClick(MediCard mediCard) {
        SelectDocumentTransferTypeActivity_.intent(getActivity()).mediCard(mediCard).start();
    }

    private class Adapter extends BaseAdapter {

        private final DKVUser user = userManager.get();

        @Override
        public int getCount() {
            return user == null ? 0 : user.getMedicards().size();
        }

        @Override
        public MediCard getItem(int position) {
            return user.getMedicards().get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MediCardListItemView itemView;

            if (convertView instanceof MediCardListItemView) {
                itemView = (MediCardListItemView) convertView;
            } else {
                itemView = MediCardListItemView_.build(getActivity());
            }

            MediCard mediCard = getItem(position);

            itemView.mediCardView.withMedicard(mediCard, true);
            itemView.setBackgroundResource(position % 2 == 0 ? R.color.white : R.color.light_grey);
            itemView.mediCardView.emailTextView.setText(getString(R.string.submit_expenses_label, mediCard.getNullSafeFirstName()));

            return itemView;
        }
    }
}
