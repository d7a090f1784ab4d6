/*
 * A fragment whose view is a WebView loading the URL given in its arguments. The Builder collects
 * the URL and mode into a Bundle and can swap in a subclass. It then starts that fragment inside a
 * host activity through AbsActivity, so the fragment only reads what the Builder put there.
 */
package cn.m4399.operate.component;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.support.app.AbsActivity;

import com.melverel.gameqianguohwu.R;

/**
 * A full-screen web page.
 */
public class HtmlFullScreenFragment extends Fragment {
    /**
     * Argument keys shared by the Builder, which writes them, and the fragment, which reads them.
     */
    static final String KEY_URL = "url";
    static final String KEY_MODE = "mode";

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.m4399_ope_support_fragment_html, container, false);
        WebView webView = root.findViewById(R.id.m4399_native_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        // The URL comes from the arguments the Builder passes through AbsActivity.
        webView.loadUrl(getArguments().getString(KEY_URL));
        return root;
    }

    public static class Builder {
        private final Bundle args = new Bundle();
        /**
         * Defaults to this class; a subclass can be passed through fragment instead.
         */
        private Class<? extends HtmlFullScreenFragment> fragment = HtmlFullScreenFragment.class;

        public Builder fragment(Class<? extends HtmlFullScreenFragment> fragment) {
            this.fragment = fragment;
            return this;
        }

        public Builder url(String url) {
            args.putString(KEY_URL, url);
            return this;
        }

        public Builder mode(int mode) {
            args.putInt(KEY_MODE, mode);
            return this;
        }

        public void start(Activity activity, Class<? extends AbsActivity> host) {
            AbsActivity.with(activity, host).fragment(fragment).arguments(args).start();
        }
    }
}
