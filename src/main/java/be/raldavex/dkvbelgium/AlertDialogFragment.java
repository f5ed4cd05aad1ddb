/*
 * Builds a non-cancellable alert dialog whose title, message, optional single-choice list and
 * button labels are stored in the fragment's arguments Bundle and read back in onCreateDialog
 * whenever the framework creates or recreates the dialog. Callers chain newInstance, the setters
 * and show. Button taps go to a Callback found on the target fragment or, failing that, the
 * hosting activity. The int tag given to newInstance is passed along so that one callback can tell
 * several dialogs apart.
 */
package be.raldavex.dkvbelgium;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

public class AlertDialogFragment extends DialogFragment {

    /**
     * Sentinel for "not set". Resource ids are never 0, so reading an absent int key with this
     * default means no title, message or button was supplied.
     */
    private static final int UNSPECIFIED = 0;

    /**
     * Index of the checked list item, read by the positive button. It starts at 0 to match the
     * item pre-checked in onCreateDialog.
     */
    private int selectedChoiceIndex = 0;


    /**
     * Creates the arguments Bundle that every setter writes into, so the setters only work on an
     * instance returned from here.
     */
    static AlertDialogFragment newInstance(int tag) {
        final AlertDialogFragment fragment = new AlertDialogFragment();
        final Bundle args = new Bundle();
        args.putInt("tag", tag);
        fragment.setArguments(args);
        fragment.setCancelable(false);
        return fragment;

    }

    /**
     * The setters return this for chaining. When both the String and the resource-id form are
     * given, the String wins in onCreateDialog.
     */
    public AlertDialogFragment setTitle(int title) {
        getArguments().putInt("titleId", title);
        return this;
    }

    public AlertDialogFragment setTitle(String title) {
        getArguments().putString("title", title);
        return this;
    }

    public AlertDialogFragment setMessage(int message) {
        getArguments().putInt("messageId", message);
        return this;
    }

    public AlertDialogFragment setMessage(String message) {
        getArguments().putString("message", message);
        return this;
    }

    public AlertDialogFragment setSingleChoiceItems(String[] choices) {
        getArguments().putStringArray("singleChoiceItems", choices);
        return this;
    }

    public AlertDialogFragment setPositiveButton(int text) {
        getArguments().putInt("positive", text);
        return this;
    }

    public AlertDialogFragment setNegativeButton(int text) {
        getArguments().putInt("negative", text);
        return this;
    }

    /**
     * The int tag also serves as the fragment manager tag: tag 3 is shown under "3".
     */
    public void show(DKVActivity activity) {
        show(activity.getSupportFragmentManager(), String.valueOf(getArguments().getInt("tag")));
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int tag = getArguments().getInt("tag", UNSPECIFIED);
        final int titleId = getArguments().getInt("titleId", UNSPECIFIED);
        final String title = getArguments().getString("title");
        final int messageId = getArguments().getInt("messageId", UNSPECIFIED);
        final String message = getArguments().getString("message");
        final String[] singleChoiceItems = getArguments().getStringArray("singleChoiceItems");
        final int positiveButtonText = getArguments().getInt("positive", UNSPECIFIED);
        final int negativeButtonText = getArguments().getInt("negative", UNSPECIFIED);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext(), R.style.DKVDialogTheme);
        builder.setCancelable(false);

        // With a list, the message text goes into the title slot and any title set with setTitle
        // is ignored.
        if (singleChoiceItems != null) {
            if (message != null) {
                builder.setTitle(message);
            } else if (messageId != UNSPECIFIED) {
                builder.setTitle(messageId);
            }

            selectedChoiceIndex = 0;
            final AlertDialogFragment fragment = this;
            // A click only records which item is checked, and only while a Callback can be
            // resolved. The choice is reported later by the positive button.
            builder.setSingleChoiceItems(singleChoiceItems, selectedChoiceIndex, (dialog, which) -> {
                final Callback callback = resolveCallback();
                if (callback == null) {
                    return;
                }

                fragment.selectedChoiceIndex = which;
            });
        } else {
            if (title != null) {
                builder.setTitle(title);
            } else if (titleId != UNSPECIFIED) {
                builder.setTitle(titleId);
            }

            if (message != null) {
                builder.setMessage(message);
            } else if (messageId != UNSPECIFIED) {
                builder.setMessage(messageId);
            }
        }

        // A button whose label was never set is not added, so a dialog with neither button cannot
        // be closed by the user.
        if (positiveButtonText != UNSPECIFIED) {
            final AlertDialogFragment fragment = this;
            builder.setPositiveButton(positiveButtonText, (dialog, which) -> {
                final Callback callback = resolveCallback();
                if (callback == null) {
                    return;
                }

                // In list mode the positive tap reports the checked string instead: choices
                // {"A","B"} with the second item tapped yield "B".
                if (singleChoiceItems == null) {
                    callback.onAlertPositiveButtonTap(tag, (AlertDialog) dialog);
                } else {
                    callback.onSingleChoiceSelected(tag, (AlertDialog) dialog, singleChoiceItems[fragment.selectedChoiceIndex]);
                }
            });
        }

        if (negativeButtonText != UNSPECIFIED) {
            builder.setNegativeButton(negativeButtonText, (dialog, which) -> {
                final Callback callback = resolveCallback();
                if (callback == null) {
                    return;
                }
                callback.onAlertNegativeButtonTap(tag, (AlertDialog) dialog);
            });
        }

        return builder.create();
    }

    /**
     * The target fragment takes priority over the activity. A null result means taps are silently
     * ignored.
     */
    private Callback resolveCallback() {
        if (getTargetFragment() instanceof Callback) {
            return (Callback) getTargetFragment();
        } else if (getActivity() instanceof Callback) {
            return (Callback) getActivity();
        }
        return null;
    }

    interface Callback {

        void onAlertPositiveButtonTap(int tag, AlertDialog alertDialog);

        void onSingleChoiceSelected(int tag, AlertDialog alertDialog, String choice);

        void onAlertNegativeButtonTap(int tag, AlertDialog alertDialog);

    }

}
