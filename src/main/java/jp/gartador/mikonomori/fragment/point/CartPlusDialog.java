package jp.gartador.mikonomori.fragment.point;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.gartador.mikonomori.R;

/**
 * A message with a close button. The TYPE argument picks the message: "CART_PLUS_SYSTEM" tells
 * about the Cart Plus system.
 */
public class CartPlusDialog extends DialogFragment {
    public static CartPlusDialog newInstance() {
        return new CartPlusDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The TYPE argument must be set, or getArguments() or getString() yields null and this
        // throws. Any other TYPE leaves the dialog with no message.
        if (getArguments().getString("TYPE").equals("CART_PLUS_SYSTEM")) {
            builder.setMessage(R.string.cart_plus_system);
        }
        // With a null listener, the button only dismisses the dialog.
        return builder.setPositiveButton(R.string.close, null).create();
    }
}
