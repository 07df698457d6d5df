/*
 * Shows a single TextView holding R.string.setting_trans; RootActivityImpl.move builds it for the
 * "move_settingtrans" action, and it reads none of the arguments that move sets.
 */
package jp.gartador.mikonomori.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.gartador.mikonomori.R;
import jp.gartador.mikonomori.common.fragment.BaseFragment;

/** The settings transfer screen, for moving the card to a new phone. */
public class SettingTransFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView title = new TextView(getActivity());
        title.setText(R.string.setting_trans);
        return title;
    }
}
