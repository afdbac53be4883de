package com.evnovio.android.free.view.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.evnovio.android.free.R;

/**
 * Shows the terms of service and privacy policy page. The page is the "url" argument when given,
 * else R.string.terms_url.
 */
public class TermsFragment extends BlendedFragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_terms, container, false);
        final WebView webView = view.findViewById(R.id.terms_wv);
        final ProgressBar progressBar = view.findViewById(R.id.terms_pb);

        String url = getArguments() != null ? getArguments().getString("url") : null;
        // An empty "url" falls back to the default page too.
        if (url == null || url.isEmpty()) {
            url = getString(R.string.terms_url);
        }

        // Links stay inside this view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient() {
            // The bar is never shown again, so pages opened from links load without it.
            @Override
            public void onPageFinished(WebView v, String finishedUrl) {
                progressBar.setVisibility(View.GONE);
            }
        });
        // Loaded after the client is set, so the first page's finish hides the bar.
        webView.loadUrl(url);
        return view;
    }
}
