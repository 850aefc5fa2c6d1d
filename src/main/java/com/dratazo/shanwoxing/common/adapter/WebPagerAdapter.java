package com.dratazo.shanwoxing.common.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Pager over HTML strings, with a new WebView for each page. Every element of pages must be a
 * String, or the cast in instantiateItem(ViewGroup, int) throws.
 */
public class WebPagerAdapter extends android.support.v4.view.PagerAdapter {

    private List pages;
    private Context context;
    private WebView webView;

    public WebPagerAdapter(Context context, List pages){
        this.pages = pages;
        this.context = context;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    /**
     * A page's key is the WebView itself, so a view matches only the object instantiateItem(ViewGroup, int)
     * returned for it.
     */
    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String data = (String)pages.get(position);
        webView = new WebView(context);
        // setLayerType exists from API 11, hence the version check. Each page is rendered in
        // software.
        if (Build.VERSION.SDK_INT >= 11) webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        WebViewClient myWebViewClient = new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            // Returning true stops the default handling, and the link loads inside the page's own
            // view instead.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        };

        webView.setWebViewClient(myWebViewClient);
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        webView.getSettings().setCacheMode(webView.getSettings().LOAD_NO_CACHE);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        // Only the last layout algorithm set takes effect, so pages use SINGLE_COLUMN.
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);

        container.addView(webView, 0);

        return webView;
    }
}
