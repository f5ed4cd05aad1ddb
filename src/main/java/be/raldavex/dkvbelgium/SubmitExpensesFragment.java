package be.raldavex.dkvbelgium;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ItemClick;

/**
 * The user's cards, as in MyDocumentsFragment; a tap starts a submission for that card.
 */
@EFragment(R.layout.my_documents)
public class SubmitExpensesFragment extends MyDocumentsFragment {

    @Override
    @ItemClick(R.id.listView)
    void listItemClick(MediCard mediCard) {
        SelectDocumentTransferTypeActivity_.intent(getActivity()).mediCard(mediCard).start();
    }
}
