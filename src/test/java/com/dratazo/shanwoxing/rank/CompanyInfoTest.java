/*
 * Checks the company profile screen for a given "companyId". Its info pages are WebViews in a
 * ViewPager, filled with HTML from the server. The "more" button opens MoreInfoActivity on the
 * company website. A failed or unknown company shows the failed-load view and keeps "more" hidden.
 */
package com.dratazo.shanwoxing.rank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** A company's profile pages, and its website. */
public class CompanyInfoTest extends ServerTestBase {

	/**
	 * The id goes in as an int extra on an intent aimed explicitly at the activity.
	 */
	private static CompanyInfoActivity open(int companyId) {
		return Robolectric.buildActivity(CompanyInfoActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				CompanyInfoActivity.class).putExtra("companyId", companyId)).setup().get();
	}

	/** The pager's page that was given this HTML. */
	private static WebView page(ViewPager pager, String html) {
		// Only pages the pager has created so far are searched, matched by a substring of the HTML
		// last given to them; null means no such page exists yet.
		for (int i = 0; i < pager.getChildCount(); i++) {
			WebView page = (WebView) pager.getChildAt(i);
			if (shadowOf(page).getLastLoadDataWithBaseURL().data.contains(html)) return page;
		}
		return null;
	}

	@Test
	public void pagesInAPagerAndTheWebsite() throws Exception {
		CompanyInfoActivity info = open(1);
		final ViewPager pager = (ViewPager) info.findViewById(R.id.info_pager);
		// Two children mean the first page and its neighbour are built, and the visible "more"
		// button shows the load succeeded.
		waitUntil(() -> pager.getChildCount() == 2 && info.findViewById(R.id.more_info).getVisibility() == View.VISIBLE);
		WebView first = page(pager, "<h2>绿源科技</h2>");
		WebView second = page(pager, "<h3>企业公益</h3>");
		// a link on a page opens in that page
		WebViewClient client = shadowOf(first).getWebViewClient();
		// true means the client handled the URL itself, loading it into the same page while the
		// other page stays untouched.
		assertTrue(client.shouldOverrideUrlLoading(first, "http://www.lvyuan-tech.example/news"));
		assertEquals("http://www.lvyuan-tech.example/news", shadowOf(first).getLastLoadedUrl());
		assertNull(shadowOf(second).getLastLoadedUrl());

		// "more": the website, with the scheme its address lacks
		click(info, R.id.more_info);
		Intent next = shadowOf(info).getNextStartedActivity();
		assertEquals(MoreInfoActivity.class.getName(), next.getComponent().getClassName());
		MoreInfoActivity site = Robolectric.buildActivity(MoreInfoActivity.class, next).setup().get();
		WebView web = (WebView) site.findViewById(R.id.web_site);
		assertEquals("http://www.lvyuan-tech.example", shadowOf(web).getLastLoadedUrl());
		View failed = site.findViewById(R.id.rl_failed_load_root);

		// links stay inside; a failed page shows the failed view, and reload loads it again
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.lvyuan-tech.example/about"));
		assertEquals("http://www.lvyuan-tech.example/about", shadowOf(web).getLastLoadedUrl());
		// This simulates a host-lookup failure on the page just loaded.
		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host",
				"http://www.lvyuan-tech.example/about");
		assertEquals(View.VISIBLE, failed.getVisibility());
		shadowOf(web).performSuccessfulPageLoadClientCallbacks();
		click(site, R.id.button_reload);
		assertEquals("http://www.lvyuan-tech.example/about", shadowOf(web).getLastLoadedUrl());
		assertEquals(View.GONE, failed.getVisibility());

		click(site, R.id.rl_back);
		assertTrue(site.isFinishing());
		click(info, R.id.rl_back);
		assertTrue(info.isFinishing());
	}

	@Test
	public void aFailedLoadOffersReload() throws Exception {
		// While this endpoint is listed as failing, the server fails the company request, so the
		// screen opens on its failed view.
		server.settings.failing.add("toplist/getCompanyByID.do");
		CompanyInfoActivity info = open(3);
		final View failed = info.findViewById(R.id.rl_failed_load_root);
		waitUntil(() -> failed.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, info.findViewById(R.id.more_info).getVisibility());

		server.settings.failing.clear();
		click(info, R.id.button_reload);
		final ViewPager pager = (ViewPager) info.findViewById(R.id.info_pager);
		// Company 3 has three pages, but at item 0 the pager builds only the current page and its
		// neighbour, which gives two children.
		waitUntil(() -> pager.getAdapter().getCount() == 3 && pager.getChildCount() == 2);
		assertEquals(View.GONE, failed.getVisibility());
		// Jumping without smooth scrolling to the last page makes the pager build it, so its
		// contact HTML can be found.
		pager.setCurrentItem(2, false);
		waitUntil(() -> page(pager, "联系我们") != null);
		assertEquals(View.VISIBLE, info.findViewById(R.id.more_info).getVisibility());
	}

	@Test
	public void anUnknownCompanyShowsTheFailedView() throws Exception {
		// Id 99 is a company the server does not know.
		CompanyInfoActivity info = open(99);
		final View failed = info.findViewById(R.id.rl_failed_load_root);
		waitUntil(() -> failed.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, info.findViewById(R.id.more_info).getVisibility());
	}
}
