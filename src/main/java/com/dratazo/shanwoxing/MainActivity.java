package com.dratazo.shanwoxing;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dratazo.shanwoxing.common.fragment.AccountFragment;
import com.dratazo.shanwoxing.common.fragment.CharityListFragment;
import com.dratazo.shanwoxing.common.fragment.MonthlyWelfareFragment;
import com.dratazo.shanwoxing.common.fragment.RankFragment;
import com.dratazo.shanwoxing.common.fragment.RecipientProjectFragment;
import com.dratazo.shanwoxing.common.system.SystemUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Tab indices 0 to 4 are shared by tabIcons, tabLabels, pressedIconIds, normalIconIds, currentTab
 * and showFragment, so all of them must keep the same order.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener{
	private LinearLayout tabHomeLayout; //home tab
	private LinearLayout tabRecipientLayout; //recipient tab
	private LinearLayout tabMouthLayout; //mouth tab
	private LinearLayout tabRankLayout; //rank tab
	private LinearLayout tabAccountLayout; //account tab
	private LinearLayout tabBarLayout; //main nav bar
	// tab icons
	private ImageView[] tabIcons = new ImageView[5];
	//tab text
	private TextView[] tabLabels = new TextView[5];
	//indicator for current selected tab, default will be home
	private int currentTab = 0;
	
	private Fragment mouthFragment;
	private CharityListFragment homeFragment;
	private RecipientProjectFragment recipientFragment;
	private RankFragment rankFragment;

	//pressed (selected) icons
	private int[] pressedIconIds = {
			R.mipmap.main1_press,
			R.mipmap.recipient2_press,
			R.mipmap.mouth3_press,
			R.mipmap.rank4_press,
			R.mipmap.account5_press
	};

	//non-pressed icons 
	private int[] normalIconIds = {
			R.mipmap.main1_normal,
			R.mipmap.recipient2_normal,
			R.mipmap.mouth3_normal,
			R.mipmap.rank4_normal,
			R.mipmap.account5_normal
	};

	private Intent launchIntent;
	private boolean exitPending;
	/**
	 * Set in onCreate to the most recently created instance and never cleared here.
	 */
	public static MainActivity instance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		instance = this;
		initViews();
		launchIntent = getIntent();
		// An "exit" extra ends the process before any fragment is shown, so navigateTo(0) is never
		// reached.
		boolean exit = launchIntent.getBooleanExtra("exit", false);
		if (exit) {
			finish();
			System.exit(0);
		}
		// This goes straight to showFragment rather than selectTab, so icons, labels and
		// currentTab keep their defaults. currentTab is already 0.
		navigateTo(0);
		setStatusBarColor(getResources().getColor(R.color.bg5_blue));
		bindClickListeners();
		// a push message that started the app opens its screen over this one
		Bundle launchBundle = launchIntent.getBundleExtra("launchBundle");
		if (launchBundle != null) {
			startActivity(new Intent().setClassName(this, launchBundle.getString("screen")).putExtras(launchBundle));
		}
	}

	/**
	 * when receive new intent
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		boolean exit = intent.getBooleanExtra("exit", false);

		// Tag 1 switches to the recipient tab. This runs before the exit check.
		int tag = intent.getIntExtra("tag", 0);
		if(tag == 1){
			selectTab(1);
		}
		if (exit) {
			finish();
			System.exit(0);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		//set status bar color accordingly 
		switch (currentTab) {
		case 0:
			setStatusBarColor(getResources().getColor(R.color.bg5_blue));
			break;
		case 1:
			setStatusBarColor(getResources().getColor(R.color.bg5_blue));
			break;
		case 2:
			setStatusBarColor(getResources().getColor(R.color.bg7_yellow));
			break;
		case 3:
			setStatusBarColor(getResources().getColor(R.color.bg6_red));
			break;
		default:
			break;
		}
	}
	
	/**
	 * The index order here must match ll_1 to ll_5 and the icon id arrays.
	 */
	public void initViews(){
		tabHomeLayout = findViewById(R.id.ll_1);
		tabRecipientLayout = findViewById(R.id.ll_2);
		tabMouthLayout = findViewById(R.id.ll_3);
		tabRankLayout = findViewById(R.id.ll_4);
		tabAccountLayout = findViewById(R.id.ll_5);
		tabBarLayout = findViewById(R.id.ll);
		
		ImageView icon_home = findViewById(R.id.iv1);
		ImageView icon_recipient = findViewById(R.id.iv2);
		ImageView icon_mouth = findViewById(R.id.iv3);
		ImageView icon_rank = findViewById(R.id.iv4);
		ImageView icon_account = findViewById(R.id.iv5);
		
		TextView text_home = findViewById(R.id.tv1);
		TextView text_recipient = findViewById(R.id.tv2);
		TextView text_mouth = findViewById(R.id.tv3);
		TextView text_rank = findViewById(R.id.tv4);
		TextView text_account = findViewById(R.id.tv5);
		
		tabIcons[0] = icon_home;
		tabIcons[1] = icon_recipient;
		tabIcons[2] = icon_mouth;
		tabIcons[3] = icon_rank;
		tabIcons[4] = icon_account;
		
		tabLabels[0] = text_home;
		tabLabels[1] = text_recipient;
		tabLabels[2] = text_mouth;
		tabLabels[3] = text_rank;
		tabLabels[4] = text_account;
	}
	//actual switch to each chosen tab
	private void navigateTo(int tag) {
		showFragment(tag);
	}

	//set on click listener for each tab
	private void bindClickListeners() {
		tabHomeLayout.setOnClickListener(this);
		tabRecipientLayout.setOnClickListener(this);
		tabMouthLayout.setOnClickListener(this);
		tabRankLayout.setOnClickListener(this);
		tabAccountLayout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		//click on different tabs has different status bar color 
		switch (v.getId()) {
		case R.id.ll_1:
			selectTab(0);
			setStatusBarColor(getResources().getColor(R.color.bg5_blue));
			break;
		case R.id.ll_2:
			selectTab(1);
			setStatusBarColor(getResources().getColor(R.color.bg5_blue));

			break;
		case R.id.ll_3:
			selectTab(2);
			setStatusBarColor(getResources().getColor(R.color.bg7_yellow));

			break;
		case R.id.ll_4:
			selectTab(3);
			setStatusBarColor(getResources().getColor(R.color.bg6_red));

			break;
		// Tab 5 starts a separate activity and leaves currentTab and the fragments untouched.
		case R.id.ll_5:
			startActivity(new Intent(this,AccountFragment.class));
			break;
		default:
			break;
		}
	}
	/**
	 * Switches to the given tab and updates the tab bar.
	 * @param position
	 */
	public void selectTab(int position) {
		// Selecting the tab already shown does nothing, and its fragment is not refreshed.
		if (position != currentTab) {
			for (int index = 0; index < tabIcons.length; index++) {
				//tabs 2 to 4 hide the bottom tab bar
				if(position ==2){
					tabBarLayout.setVisibility(View.GONE);
				}else if(position ==3){
					tabBarLayout.setVisibility(View.GONE);
				}else if(position ==4){
					tabBarLayout.setVisibility(View.GONE);
				}
				else {
					//if selection matches the current tab we just looped then change its color and icon
					if (index == position) {
						tabBarLayout.setVisibility(View.VISIBLE);
						tabIcons[index].setImageResource(pressedIconIds[index]);
						tabLabels[index].setTextColor(getResources().getColor(R.color.text6_blue));
					} else {
						//non-selected icons and colors
						tabBarLayout.setVisibility(View.VISIBLE);
						tabIcons[index].setImageResource(normalIconIds[index]);
						tabLabels[index].setTextColor(getResources().getColor(R.color.text2_light_gray));
					}
				}
			}
			// currentTab is updated only after the fragment switch, so showFragment never reads
			// the new value.
			showFragment(position);
			currentTab = position;
		}
	}

	private void showFragment(int tab) {
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

		// Every fragment created so far goes through hide before the switch. Fragments are built
		// lazily on first visit and reused after that.
		if (homeFragment != null) {
			// if homeFragment is not null  hide it 
			fragmentTransaction.hide(homeFragment);
		}
		if (recipientFragment != null) {
			// if recipient is not null hide it 
			fragmentTransaction.hide(recipientFragment);
		}
		if (mouthFragment != null) {
			fragmentTransaction.hide(mouthFragment);
		}
		if (rankFragment != null) {
			fragmentTransaction.hide(rankFragment);
		}

		switch (tab) {
		case 0:
			if (homeFragment == null) {
				homeFragment = new CharityListFragment();
				fragmentTransaction.add(R.id.container, homeFragment);
			} else {
				// if home fragment is already prior exists and is not already loaded  
				if(!homeFragment.getHasData()){
					homeFragment.onActivityCreated(homeFragment.getArguments());
				}
				// show it
				fragmentTransaction.show(homeFragment);
			}
			break;
		case 1:
			if (recipientFragment == null) {
				recipientFragment = new RecipientProjectFragment();
				fragmentTransaction.add(R.id.container, recipientFragment);
			} else {
				//if the fragment exists, we load the data
				recipientFragment.refreshPages();
				fragmentTransaction.show(recipientFragment);
			}
			break;
		case 2:
			if (mouthFragment == null) {
				mouthFragment = new MonthlyWelfareFragment();
				fragmentTransaction.add(R.id.container, mouthFragment);
			} else {
				fragmentTransaction.show(mouthFragment);
			}
			break;
		case 3:
			if (rankFragment == null) {
				rankFragment = new RankFragment();
				fragmentTransaction.add(R.id.container, rankFragment);
			} else {				
				if(!rankFragment.getLoadingFlag()){
					rankFragment.onActivityCreated(rankFragment.getArguments());
				}
				fragmentTransaction.show(rankFragment);
			}
			break;
		default:
			break;
		}
		// Every switch is pushed to the back stack, but onBackPressed is overridden and never pops
		// it.
		fragmentTransaction.addToBackStack(null);

		fragmentTransaction.commit();

	}

	private void setStatusBarColor(int color)
    {
        SystemUtils.setStatusBarColor(this, color);

    }

	@Override
	public void onBackPressed() {
		// Only tab 0 can exit. Any other tab returns to home and its blue status bar.
		if (currentTab != 1 && currentTab != 2 && currentTab != 3 && currentTab != 4) {
			if (exitPending) {
				Intent home = new Intent(Intent.ACTION_MAIN);
				home.addCategory(Intent.CATEGORY_HOME);
				home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(home);
				// The home screen is started first, so killing the process leaves the launcher in
				// front.
				System.exit(0);
			} else {
				//just in case user accidentally press the back button
				//explicitly asks again wether user wants to exit
				Toast.makeText(this, "再次点击退出应用", Toast.LENGTH_LONG).show();
				exitPending = true;
				// The Timer thread clears the flag after 3000 ms, so the second back press must
				// come within 3 s.
				new Timer().schedule(new TimerTask() {
					@Override
					public void run() {
						exitPending = false;
					}
				}, 3000);
			}
		} else {
			selectTab(0);
			setStatusBarColor(getResources().getColor(R.color.bg5_blue));
		}
	}
}
