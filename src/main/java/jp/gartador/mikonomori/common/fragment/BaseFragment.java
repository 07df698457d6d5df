package jp.gartador.mikonomori.common.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;

/**
 * Base of every screen. headerLeftButton and headerRightButton stay -1 unless a screen sets a
 * header button type of its own, and router is the activity the screen is attached to.
 */
public class BaseFragment extends Fragment {
    public String fragmentTag;
    /**
     * -1 means the screen set no header button type of its own.
     */
    public int headerLeftButton = -1;
    public int headerRightButton = -1;
    public Router router;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the hosting activity does not implement Router.
        this.router = (Router) context;
    }
}
