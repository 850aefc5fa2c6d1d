/*
 * Tests voting between the funds of campaign 1's period 3 and the result screen that follows,
 * against `server` from ServerTestBase. openVote() builds the vote screen with the same extras a
 * support popup sends, and waits until its three fund rows are laid out. A vote, or the fund
 * pages' vote button, starts VoteResultActivity; openResult() builds it and assertShares() checks
 * its pie chart against its list. The expected shares are whole percentages of the period's seeded
 * votes plus any vote cast here.
 */
package com.dratazo.shanwoxing.charity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.ServerTestBase;
import com.dratazo.shanwoxing.common.model.PieChartData;
import com.dratazo.shanwoxing.common.model.SliceValue;
import com.dratazo.shanwoxing.common.widget.MyPieChartView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Voting between a campaign period's funds, a fund's pages, and the period's result. */
public class VoteTest extends ServerTestBase {

	/**
	 * Passed to the vote screen as an extra; a member registered here is never logged in.
	 */
	private String memberId;

	/** Opens the vote of campaign 1's period 3 (as a support's popup does) and waits for its funds. */
	private VoteActivity openVote() throws Exception {
		VoteActivity vote = Robolectric.buildActivity(VoteActivity.class, new Intent()
				.putExtra("charityId", 1).putExtra("memberId", memberId).putExtra("periodNum", 3)).setup().get();
		ListView list = vote.findViewById(R.id.lv);
		// Both counts must reach 3: the adapter has loaded the funds and the list has laid out a
		// row for each, which row() relies on.
		waitUntil(() -> list.getAdapter().getCount() == 3 && list.getChildCount() == 3);
		return vote;
	}

	private static View row(Activity vote, int position) {
		// getChildAt counts visible rows, which equals the fund's position only because all three
		// rows are shown from the top.
		return ((ListView) vote.findViewById(R.id.lv)).getChildAt(position);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** Opens the result screen that the intent names and waits for its chart. */
	private static VoteResultActivity openResult(Intent intent) throws Exception {
		assertEquals(VoteResultActivity.class.getName(), intent.getComponent().getClassName());
		VoteResultActivity result = Robolectric.buildActivity(VoteResultActivity.class, intent).setup().get();
		// The chart data and the first list row arrive after the server replies, so both are
		// awaited before reading either.
		waitUntil(() -> ((MyPieChartView) result.findViewById(R.id.chart)).getPieChartData() != null
				&& ((ListView) result.findViewById(R.id.lv_vote_result)).getChildCount() > 0);
		return result;
	}

	/** The result's slices and list rows: each fund's share, in one colour per fund. */
	private static void assertShares(VoteResultActivity result, String[] titles, int[] shares) {
		PieChartData data = ((MyPieChartView) result.findViewById(R.id.chart)).getPieChartData();
		ListView list = result.findViewById(R.id.lv_vote_result);
		// One slice per fund, in the same order as the list rows, so index i pairs a slice with a
		// row.
		assertEquals(shares.length, data.getValues().size());
		// The centre shows the first fund's share and title, not the largest share's.
		assertEquals(String.valueOf(shares[0]), data.getCenterText1());
		assertEquals(titles[0], data.getCenterText2());
		for (int i = 0; i < shares.length; i++) {
			SliceValue slice = data.getValues().get(i);
			View row = list.getChildAt(i);
			// The expected share is a truncated percentage: 8 of 23 votes is 34.78%, which must
			// show as 34, not 35.
			assertEquals(shares[i], (int) slice.getValue());
			assertEquals(titles[i], text(row, R.id.tv_fund_title));
			assertEquals(shares[i] + "%", text(row, R.id.tv_fund_percent));
			// The row's dot is a ShapeDrawable whose paint colour must equal its slice's, so the
			// list serves as the chart's legend.
			assertEquals(slice.getColorValue(), ((android.graphics.drawable.ShapeDrawable) row
					.findViewById(R.id.view_circle_point).getBackground()).getPaint().getColor());
		}
	}

	@Test
	public void aVoteIsCastAndTheResultShown() throws Exception {
		memberId = server.register("13800000002", "secret2", "小红");
		VoteActivity vote = openVote();
		View second = row(vote, 1);
		assertEquals("山区儿童营养午餐", text(row(vote, 0), R.id.tv_vote_name));
		assertEquals("乡村学校图书角", text(second, R.id.tv_vote_name));
		assertEquals("为乡村小学建设图书角，每校五百册图书。", text(second, R.id.tv_vote_desc));

		second.findViewById(R.id.ll_vote).performClick();
		// Voting starts the result screen after the server accepts the vote, so the start is
		// awaited instead of read at once.
		Intent resultIntent = waitForStarted(vote);
		// The result is for the fund voted for, the second row's fund id 2.
		assertEquals(2, resultIntent.getIntExtra("fundId", 0));
		assertEquals(3, resultIntent.getIntExtra("periodNum", 0));
		assertTrue(vote.isFinishing());
		// The vote sends CharityDetialActivity's support broadcast, which reloads any open detail.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> CharityDetialActivity.SUPPORT_ACTION.equals(i.getAction())));

		// the period's seed votes 12, 7, 3 and this vote for the second fund: 12, 8, 3 of 23
		assertShares(openResult(resultIntent), new String[] {"山区儿童营养午餐", "乡村学校图书角", "先天性心脏病患儿救助"},
				new int[] {52, 34, 13});

		// one vote a member a period
		VoteActivity again = openVote();
		// A second vote in the same period, this time for the first fund.
		row(again, 0).findViewById(R.id.ll_vote).performClick();
		// A refused vote leaves no popup showing; idling the main looper then flushes any delayed
		// start.
		waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing started means no result screen opened for the refused vote.
		assertNull(shadowOf(again).getNextStartedActivity());
		// The first fund still has its 12 seed votes, so the refused vote wasn't counted.
		assertTrue(server.call("charity/getVoteDataList.do", "{\"camp_id\":1,\"period_num\":3}")
				.contains("\"fundTitle\":\"山区儿童营养午餐\",\"numOfVote\":\"12\""));
	}

	@Test
	public void aFundsPagesLeadToTheResult() throws Exception {
		memberId = server.register("13800000003", "secret3", "小刚");
		VoteActivity vote = openVote();
		// The detail link of the third row opens that fund's pages, without voting.
		row(vote, 2).findViewById(R.id.ll_detial).performClick();
		Intent detailIntent = waitForStarted(vote);
		assertEquals(VoteDetialActivity.class.getName(), detailIntent.getComponent().getClassName());
		assertEquals(3, detailIntent.getIntExtra("fundId", 0));

		VoteDetialActivity detail = Robolectric.buildActivity(VoteDetialActivity.class, detailIntent).setup().get();
		ViewPager pager = detail.findViewById(R.id.vp);
		waitUntil(() -> pager.getAdapter() != null);
		// Three pages for this fund, and the dot container below holds one dot per page.
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, ((android.widget.LinearLayout) detail.findViewById(R.id.dot_contanter)).getChildCount());

		click(detail, R.id.ll_go_vote);
		Intent resultIntent = shadowOf(detail).getNextStartedActivity();
		assertEquals(3, resultIntent.getIntExtra("periodNum", 0));
		// The vote button of the pages finishes both the pages and the vote list under them, so
		// Back doesn't return to either.
		assertTrue(detail.isFinishing());
		assertTrue(vote.isFinishing());
		// no vote cast: the seed votes of period 3, 12, 7, 3 of 22
		assertShares(openResult(resultIntent), new String[] {"山区儿童营养午餐", "乡村学校图书角", "先天性心脏病患儿救助"},
				new int[] {54, 31, 13});
	}

	@Test
	public void aPeriodWithoutVotesShowsNoShares() throws Exception {
		// Opened directly, with no member, for campaign 3's period 1, which has no votes seeded.
		VoteResultActivity result = openResult(new Intent(RuntimeEnvironment.getApplication(), VoteResultActivity.class)
				.putExtra("charityId", 3).putExtra("periodNum", 1));
		// With no votes each share is 0, and the centre still shows "0" with the first fund's
		// title.
		assertShares(result, new String[] {"留守儿童冬衣计划", "山区儿童营养午餐"}, new int[] {0, 0});
	}
}
