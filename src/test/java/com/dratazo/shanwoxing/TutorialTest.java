/*
 * Walks NavagationActivity's three-page pager and checks the selected dot, the root's background
 * colour, and the button that appears only on the last page and leads to login. A fake drag a
 * quarter page toward page two checks, channel by channel, that the background is blended between
 * the two slides' colours. selectedDot and background read the state that the assertions compare.
 */
package com.dratazo.shanwoxing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dratazo.shanwoxing.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The tutorial before the first login: pages, dots, colours, and its button. */
public class TutorialTest extends ServerTestBase {

	private static int background(NavagationActivity activity) {
		return ((ColorDrawable) activity.findViewById(R.id.activity_help_root).getBackground()).getColor();
	}

	private static int color(NavagationActivity activity, int id) {
		return activity.getResources().getColor(id);
	}

	/**
	 * Returns the index of the one dot drawn with the selected shape, or -1 if none is. The
	 * assertEquals fails if a second dot is selected.
	 */
	private static int selectedDot(NavagationActivity activity) {
		LinearLayout dots = (LinearLayout) activity.findViewById(R.id.dot_contanter);
		int selected = -1;
		for (int i = 0; i < dots.getChildCount(); i++) {
			if (shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.shape_dot_selected_story) {
				assertEquals(-1, selected);
				selected = i;
			}
		}
		return selected;
	}

	@Test
	public void pagesDotsColoursAndTheButtonToLogin() throws Exception {
		final NavagationActivity activity = Robolectric.buildActivity(NavagationActivity.class).setup().get();
		final ViewPager pager = (ViewPager) activity.findViewById(R.id.activity_help_view_pager);
		View button = activity.findViewById(R.id.btn);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(3, ((LinearLayout) activity.findViewById(R.id.dot_contanter)).getChildCount());
		assertEquals(0, selectedDot(activity));
		assertEquals(color(activity, R.color.slide_1), background(activity));
		assertEquals(View.GONE, button.getVisibility());
		// the first page shows its image
		waitUntil(() -> ((ImageView) pager.getChildAt(0).findViewById(R.id.fragment_help_tutorial_imageview))
				.getDrawable() != null);

		// dragging toward the second page blends the colour toward its colour
		assertTrue(pager.beginFakeDrag());
		// A negative offset drags the content left, toward the next page.
		pager.fakeDragBy(-pager.getWidth() / 4f);
		int from = color(activity, R.color.slide_1), to = color(activity, R.color.slide_2), blend = background(activity);
		// Shifts 0, 8 and 16 pick the blue, green and red channels, leaving alpha out. The test is
		// strict, so every channel must differ between slide_1 and slide_2. For example, with 0x20
		// and 0x80, a blended channel of 0x50 passes.
		for (int shift = 0; shift < 24; shift += 8) {
			int a = from >> shift & 0xff, b = to >> shift & 0xff, c = blend >> shift & 0xff;
			assertTrue(c > Math.min(a, b) && c < Math.max(a, b));
		}
		pager.endFakeDrag();
		pager.setCurrentItem(0, false); // no animation frames here: put the pager back on a page

		pager.setCurrentItem(1, false);
		// Idling runs the page-change work posted to the main looper before the dot and colour are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, selectedDot(activity));
		assertEquals(color(activity, R.color.slide_2), background(activity));
		assertEquals(View.GONE, button.getVisibility());

		pager.setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, selectedDot(activity));
		assertEquals(color(activity, R.color.slide_3), background(activity));
		assertEquals(View.VISIBLE, button.getVisibility());

		// The click must open login, finish the tutorial, and store isFirst as false. The read
		// defaults to true, so a missing key would fail.
		button.performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertFalse(activity.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("isFirst", true));
	}
}
