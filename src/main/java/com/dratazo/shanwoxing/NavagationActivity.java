/*
 * Shows a three-page swipeable tutorial before login. onCreate reads the maintenance flag from the
 * launch intent, builds the slides, hands them to a TutorialPresenter and then adds one indicator
 * dot per slide. The TutorialView callbacks let the presenter install the pager adapter and page
 * transformer and change the root background. Page listeners move the selected dot and show the
 * button only around the last page; the button records in the "config" preferences that the first
 * launch is over, forwards the maintenance flag to LoginActivity and closes this screen.
 */
package com.dratazo.shanwoxing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dratazo.shanwoxing.common.adapter.FragmentListAdapter;
import com.dratazo.shanwoxing.common.contract.TutorialContract.TutorialView;
import com.dratazo.shanwoxing.common.fragment.TutorialImageFragment;
import com.dratazo.shanwoxing.common.model.TutorialItem;
import com.dratazo.shanwoxing.common.system.ScreenUtil;
import com.dratazo.shanwoxing.common.view.TutorialPresenter;
import com.dratazo.shanwoxing.login.LoginActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

/**
 *  tutorial pages shown before login.
 */
public class NavagationActivity extends FragmentActivity implements TutorialView {
	private ViewPager viewPager;
	private Button nextButton;
	private TutorialPresenter tutorialPresenter;
	private ArrayList<TutorialItem> tutorialItems;
	private LinearLayout dotContainer;
	private View rootView;
	private SharedPreferences prefs;
	private Timer timer;
	private Intent launchIntent;
	/**
	 * Read from the "isMaint" extra and passed on to login only when true.
	 */
	boolean maintenance =false;// check for system maintenance
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_navagation);
		prefs=getSharedPreferences("config", Context.MODE_PRIVATE);
		launchIntent = getIntent();
		maintenance = launchIntent.getBooleanExtra("isMaint",false);
		initViews();
		// Must follow initViews, which fills tutorialItems and finds dotContainer.
		addDots();
	}

	private void initViews() {
		tutorialItems = buildTutorialItems();
		tutorialPresenter = new TutorialPresenter(this, this);
		dotContainer=findViewById(R.id.dot_contanter);
		rootView = findViewById(R.id.activity_help_root);
		viewPager = findViewById(R.id.activity_help_view_pager);
		nextButton = findViewById(R.id.btn);
		// The views are looked up before this call so that setTutorialFragments and
		// changeBackgroundColor have them if the presenter calls back here.
		tutorialPresenter.onItemsLoaded(tutorialItems);
		nextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//if the user opens the app for the first time we save this pref info
				//now the user will no longer be new
				SharedPreferences.Editor editor = prefs.edit();
				editor.putBoolean("isFirst", false);
				// commit writes synchronously, so the flag is on disk before this activity
				// finishes.
				editor.commit();
				Intent intent = new Intent(NavagationActivity.this, LoginActivity.class);
				if(maintenance){
					intent.putExtra("isMaint", maintenance);
				}
				startActivity(intent);

				// Finishing drops the tutorial from the back stack, so Back on the login screen
				// does not return here.
				finish();
			}
		});
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int position) {
				// do nothing	
			}
			//highlight the dot of the selected page and show the button on the last page
			@Override
			public void onPageSelected(int position) {
				// The dot count equals tutorialItems.size(), so dot i matches page i.
				for (int i = 0; i < dotContainer.getChildCount(); i++) {
					if (position == i) {
						dotContainer.getChildAt(i).setBackgroundResource(R.drawable.shape_dot_selected_story);
					} else {
						dotContainer.getChildAt(i).setBackgroundResource(R.drawable.shape_dot_normal_story);
					}
					// With three slides the button is visible only at position 2.
					if (position == tutorialItems.size() - 1) {
						nextButton.setVisibility(View.VISIBLE);
					} else {
						nextButton.setVisibility(View.GONE);
					}
				}

			}
			//toggles the button while scrolling near the last page
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				//second to last fragment
				if (position == tutorialItems.size() - 2) {
					// With three slides, position 1 with an offset in (0, 0.9], for example 0.5
					// while swiping toward page 2, hides the button; offset 0, resting on page 1,
					// leaves it unchanged.
					if (positionOffset <= 0.9 && positionOffset > 0.0) {
						//hide the button while moving between the last two pages
						nextButton.setVisibility(View.GONE);
					} else if (position == tutorialItems.size()-1) {
					
						// last page: show the button
						nextButton.setVisibility(View.VISIBLE);
					}
				} else if (position == tutorialItems.size()-1) {
					// Resting on the last page, offset 0.0, shows the button.
					if (positionOffset > 0.7 || positionOffset == 0.0) {
						nextButton.setVisibility(View.VISIBLE);
					}
				}
			}

		});

	}

	private void addDots() {
		//the dot indicator for each fragment
		LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ScreenUtil.dpToPx(this, 12.0F), ScreenUtil.dpToPx(this, 12.0F));
		params.setMargins(ScreenUtil.dpToPx(this, 5.0F), 0, ScreenUtil.dpToPx(this, 5.0F), 0);
		for(int i=0;i<tutorialItems.size();i++){
			View dotView=new View(this);
			dotView.setLayoutParams(params);
			dotView.setBackgroundResource(R.drawable.shape_dot_normal_story);
			dotContainer.addView(dotView);
		}
		//select the first dot
		dotContainer.getChildAt(0).setBackgroundResource(R.drawable.shape_dot_selected_story);
	}

	/**
	 * List order is page order; the dot count and the last-page checks all depend on its size.
	 */
	private ArrayList<TutorialItem> buildTutorialItems() {
		//background color and image for each tutorial slide
		TutorialItem slideItem1 = new TutorialItem(R.color.slide_1,R.drawable.navagation_1);
		TutorialItem slideItem2 = new TutorialItem(R.color.slide_2,R.drawable.navagation_2);
		TutorialItem slideItem3 = new TutorialItem(R.color.slide_3,R.drawable.navagation_3);
		ArrayList<TutorialItem> objects = new ArrayList<TutorialItem>();
		objects.add(slideItem1);
		objects.add(slideItem2);
		objects.add(slideItem3);
		return objects;
	}

	@Override
	public void changeBackgroundColor(int color) {
		// setBackgroundColor takes a resolved ARGB value, not an R.color id.
		rootView.setBackgroundColor(color);
	}

	@Override
	public void setTutorialFragments(List<TutorialImageFragment> tutorialImageFragments) {
		//binds the fragment to the viewPager
		viewPager.setAdapter(new FragmentListAdapter(getSupportFragmentManager(), tutorialImageFragments));
		// Each visible page is passed on to the presenter with its position relative to the
		// current page; true draws pages in reverse order.
		viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {

			@Override
			public void transformPage(View view, float position) {
				//set page animation
				tutorialPresenter.transformPage(view, position);
			}
		});
	}

}
