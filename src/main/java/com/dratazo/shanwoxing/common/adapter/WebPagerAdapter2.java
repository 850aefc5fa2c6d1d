/*
 * A pager adapter that shows each entry of pages, cast to String, as HTML in its own WebView.
 * instantiateItem builds the WebView, loads the HTML with no base URL, adds the view to the
 * container and returns it as the page key. isViewFromObject matches that key by identity, and
 * destroyItem removes the same view.
 */
package com.dratazo.shanwoxing.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.List;

public class WebPagerAdapter2 extends PagerAdapter {

    private Context context;
    /**
     * Holds only the WebView created last; the pager tracks each page through the object returned
     * from instantiateItem.
     */
    private WebView webView;
    private List pages;

    public WebPagerAdapter2(Context context, List pages) {
        this.pages = pages;
        this.context = context;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Entries must be Strings; any other type throws ClassCastException.
        String htmlData = (String) pages.get(position);
        webView = new WebView(context);
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links load inside this WebView instead of passing to another app; returning true
                // tells WebView the URL was handled here.
                view.loadUrl(url);
                return true;
            }
        };

        webView.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));//LinearLayout设置的方法
        // With LOAD_NO_CACHE, loads inside the page skip the cache and go to the network.
        webView.getSettings().setCacheMode(webView.getSettings().LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setWebViewClient(webViewClient);
        webView.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);
        // Added at index 0; the pager positions pages itself, so the child order does not set page
        // order.
        container.addView(webView, 0);
        return webView;
    }

}
