/*
 * Stand-in for the Cart Plus sign-in service, which is not to be had here: a plain screen that
 * only names the login. The owner button of the point screen moves here when no owner card URL
 * is set.
 */
package jp.gartador.mikonomori.fragment.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.gartador.mikonomori.R;
import jp.gartador.mikonomori.common.fragment.BaseFragment;

public class LoginCartPlusFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code with no layout, and its arguments are not read.
        TextView title = new TextView(getActivity());
        title.setText(R.string.login_cart_plus);
        return title;
    }
}
