/*
 * Turns the MOVE_URL argument that RootActivityImpl.move passes along into a page shown in the
 * container.
 */
package jp.gartador.mikonomori.fragment.web;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.gartador.mikonomori.common.fragment.BaseFragment;

/** The in-app web screen: a WebView that loads the MOVE_URL argument. */
public class WebFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getArguments().getString("MOVE_URL"));
        return webView;
    }
}
