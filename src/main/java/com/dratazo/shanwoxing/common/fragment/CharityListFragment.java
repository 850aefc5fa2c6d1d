/*
 * Shows a paged grid of charity campaigns under two tabs, all and nearby, chosen from a drop-down
 * popup, with the first item of each freshly loaded first page shown as a large featured card.
 * Each request goes through ApiClient.post with MSG_LOAD_LIST or MSG_LOAD_NEARBY_LIST as its tag.
 * onSuccess and onFailure then update the shared item list, page counters and flags, and post
 * codes to the handler, which changes the views. Scrolling to the bottom fetches the next page,
 * while pull-to-refresh, the reload button and tab switches fetch page 1 again; AMap location
 * callbacks fill the province, city and district that nearby requests send. onCreateView must
 * build the views before onActivityCreated wires the adapter and listeners and sends the first
 * request.
 */
package com.dratazo.shanwoxing.common.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.charity.CharityDetialActivity;
import com.dratazo.shanwoxing.charity.SearchActivity;
import com.dratazo.shanwoxing.common.adapter.CharityGridAdapter;
import com.dratazo.shanwoxing.common.database.AppDataDao;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.CharityCampItem;
import com.dratazo.shanwoxing.common.model2.CharityCampListResponse;
import com.dratazo.shanwoxing.common.system.LoadingHelper;
import com.dratazo.shanwoxing.common.system.ScreenUtil;
import com.dratazo.shanwoxing.common.system.LoadingDialog;
import com.dratazo.shanwoxing.common.widget.RefreshLayout;
import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公益活动列表页面，支持全部/附近两种分类
 */
public class CharityListFragment extends Fragment implements View.OnClickListener, AMapLocationListener,
        ResponseCallback {

    /**
     * The list codes are used twice: as the request tag passed to ApiClient.post, which comes back
     * as the tag in onSuccess and onFailure, and as handler message codes.
     */
    private static final int MSG_LOAD_LIST = 10;
    private static final int MSG_LOAD_NEARBY_LIST = 20;
    /**
     * Sent from onSuccess before MSG_REFRESH_LIST, so the handler shows the featured card and
     * swaps out the loading view before the grid is refreshed.
     */
    private static final int MSG_SHOW_TOP_CAMP = 30;
    private static final int MSG_REFRESH_LIST = 40;
    private static final int MSG_LOAD_FAILED = 50;
    /**
     * Posted when a page comes back empty; the handler empties the grid if firstPage is set and
     * otherwise shows an end-of-list footer.
     */
    private static final int MSG_NO_MORE_DATA = 60;
    /**
     * Posted first in both onSuccess and onFailure, so the tab-switch dialog closes whatever the
     * outcome.
     */
    private static final int MSG_DISMISS_DIALOG = 70;
    /**
     * Posted only by onFailure, with the status code boxed in the message object.
     */
    private static final int MSG_NO_RESULT = 0;

    // item展示区
    private CharityCampItem topCamp;
    // 跟区域选择相关
    private String province, city, district;
    private LinearLayout drawerLayout;
    private LinearLayout qrCodeLayout;
    private ImageView drawerIcon;
    private RelativeLayout allLayout;
    private RelativeLayout nearbyLayoutHolder;
    private ImageView allIcon;
    private TextView allText;
    private ImageView nearbyIcon;
    private TextView nearbyText;
    /**
     * Created on the first showPopup call and reused afterwards; the all and nearby views below
     * live inside it, so they stay null until the popup is first shown.
     */
    private PopupWindow popupWindow;
    private View popupView;
    // 跟Loading相关
    private View loadingRoot;
    private View failedRoot;
    private View reloadButton;
    private LoadingHelper loadingHelper;
    // 展示数据区
    private LinearLayout mainLayout;
    private ImageView bigImage;
    private TextView bigTitle;
    private TextView moneyText;
    /**
     * Built in onActivityCreated over charityItems itself, so the grid shows whatever that list
     * holds once notifyDataSetChanged runs.
     */
    private CharityGridAdapter adapter;
    // 跟用户信息相关
    private AppDataDao sessionStore;
    /**
     * Read from local storage on every onCreateView and handed to the scan screen.
     */
    private String memberId;
    // 定义各个控件
    private EditText searchEdit;
    private com.google.gson.Gson gson = new com.google.gson.Gson();
    /**
     * Set false when a failure arrives while the grid is empty and true when it arrives with items
     * shown; other code can read it through getHasData.
     */
    private Boolean hasData = true;
    private Bundle savedState;
    private LinearLayout noSearchLayout;
    private RelativeLayout noSearchRoot;
    /**
     * Built with the no-argument constructor, this handler is bound to the looper of the thread
     * that creates the fragment. View changes triggered by onSuccess are posted through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NO_RESULT:
                    // A failure ends the loading state first; with nothing in the grid the failure
                    // view and its reload button appear, otherwise the items stay and the footer
                    // asks the user to check the network.
                    loadingHelper.switchViews(true, true, loadingRoot, mainLayout);
                    int errorCode = (Integer) msg.obj;
                    if (adapter.isEmpty()) {
                        failedRoot.setVisibility(View.VISIBLE);
                        setHasData(false);
                    } else {
                        idle = true;
                        footerText.setText("请检查网络");
                        footerLayout.setVisibility(View.VISIBLE);
                        footerProgress.setVisibility(View.GONE);
                        setHasData(true);
                    }
                    break;
                // Appends pages loaded after the first; first pages are rebuilt directly in
                // onSuccess.
                case MSG_LOAD_LIST:
                    // Nearby scroll loads are also posted under this code by onSuccess, so this
                    // case serves both tabs; items go behind those already shown and topCamp is
                    // left as it was.
                    CharityCampListResponse.Result result = (CharityCampListResponse.Result) msg.obj;
                    if (result != null) {
                        idle = true;
                        footerText.setText("加载成功");
                        footerLayout.setVisibility(View.VISIBLE);
                        footerProgress.setVisibility(View.GONE);
                        // The footer is made visible and then hidden again, so it ends hidden once
                        // the page is in.
                        footerLayout.setVisibility(View.GONE);
                        for (int i = 0; i < result.CharityCampList.size(); i++) {
                            charityItems.add(result.CharityCampList.get(i));
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case MSG_LOAD_NEARBY_LIST:
                    CharityCampListResponse.Result validResult = (CharityCampListResponse.Result) msg.obj;
                    if (validResult != null) {
                        idle = true;
                        footerText.setText("加载成功");
                        footerLayout.setVisibility(View.VISIBLE);
                        footerProgress.setVisibility(View.GONE);
                        footerLayout.setVisibility(View.GONE);
                        for (int i = 0; i < validResult.CharityCampList.size(); i++) {
                            charityItems.add(validResult.CharityCampList.get(i));
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case MSG_SHOW_TOP_CAMP:
                    // Swaps the loading view for the main layout, then fills the featured card
                    // from topCamp; a null amount is shown as 0 and the photo path is resolved to
                    // a full address before the image loader fetches it.
                    loadingHelper.switchViews(true, true, loadingRoot, mainLayout);
                    if (topCamp != null) {
                        bigTitle.setText(topCamp.CharityCampTitle);
                        moneyText.setText(topCamp.CharityCampAmount == null? "0": topCamp.CharityCampAmount);
                        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(
                                AppConstants.OssUrls.resolveUrl(topCamp.CharityCampPhoto), bigImage);
                    }
                    break;
                case MSG_REFRESH_LIST:
                    adapter.notifyDataSetChanged();
                    break;
                case MSG_LOAD_FAILED: // 处理Http请求出错
                    // Reached when the server answers with success false; the items already shown
                    // stay and only a toast appears.
                    loadingHelper.switchViews(true, true, loadingRoot, mainLayout);
                    Toast.makeText(getActivity(), "获取数据失败", Toast.LENGTH_SHORT).show();
                    break;
                case MSG_NO_MORE_DATA:
                    idle = true;
                    // firstPage is true only after a tab switch, so an empty first page of the new
                    // tab empties the grid and lets its empty view show; after a scroll load or a
                    // refresh the items stay and the footer reports the end.
                    if (firstPage) {
                        charityItems.clear();
                        adapter.notifyDataSetChanged();
                    } else {
                        footerText.setText("已经加载全部数据");
                        footerProgress.setVisibility(View.GONE);
                        footerLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case MSG_DISMISS_DIALOG:
                    // hideLoadingDialog also drops the dialog reference, so the next tab switch
                    // creates a fresh one.
                    hideLoadingDialog();
                    break;
            }
        }
    };
    /**
     * Created in initLocation; onPause stops its updates and onDestroy destroys it.
     */
    private LocationManagerProxy locationManager;
    private LinearLayout charityLayout;
    private RelativeLayout footerLayout;
    private ScrollView scrollView;
    private GridView gridView;
    private RefreshLayout refreshLayout;
    private ProgressBar footerProgress;
    private TextView footerText;
    /**
     * Set by scroll loads and cleared by pull-to-refresh and tab switches; onSuccess appends a
     * page when it is true and replaces the list when it is false, and failures take back a page
     * number only when it is true.
     */
    private boolean loadingMore = false;
    private boolean idle = true;
    /**
     * Set by tab switches and cleared by scroll loads and refreshes; only the MSG_NO_MORE_DATA
     * case reads it.
     */
    private boolean firstPage = true;
    /**
     * Set when the all tab receives an empty page; it then blocks scroll loads on that tab until a
     * refresh or a switch back to the tab clears it.
     */
    private boolean allEnded = false;
    private boolean nearbyEnded = false;
    /**
     * 0 for the all tab and 1 for nearby; onSuccess drops any response whose tag does not match
     * it.
     */
    private int currentTab = 0;
    /**
     * Next page number a scroll load asks for; page 1 comes from the first load, a refresh, the
     * reload button or a tab switch, so counting starts at 2. A scroll sends the current value and
     * then increments it, for example sending 2 and leaving 3.
     */
    private int allPageIndex = 2;
    private int nearbyPageIndex = 2;
    /**
     * Set by each request and cleared in onSuccess and onFailure. Only the scroll and
     * pull-to-refresh paths check it, so tab switches and the reload button can still start a
     * second request while one is pending.
     */
    private boolean requesting;
    /**
     * Inflated once and kept, so the views and their state survive when onCreateView runs again.
     */
    private View rootView;
    /**
     * Backing list for the grid; onSuccess clears and refills it for first pages, and the handler
     * extends it for later ones.
     */
    private List<CharityCampItem> charityItems = new ArrayList<>();
    /**
     * Created on demand by showLoadingDialog and set back to null after each dismissal.
     */
    private LoadingDialog loadingDialog;

    public CharityListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are inflated and looked up only the first time; later calls reuse the cached root.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_charity, null, false);
            initViews();
        }
        // A root kept from a previous view may still be attached to its old container, and adding
        // a view that already has a parent throws, so it is detached first.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        // 初始化从本地获取用户信息
        sessionStore = new AppDataDao(getActivity());
        memberId = sessionStore.getValue("member_id");
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    private void initViews() {
        // LoadingHelper is given the loading root here; the handler later passes it with
        // mainLayout to switchViews when a response arrives.
        loadingRoot = rootView.findViewById(R.id.rl_progress_loading_root);
        loadingHelper = new LoadingHelper(getActivity(), loadingRoot);
        // 处理重新加载
        failedRoot = rootView.findViewById(R.id.rl_failed_load_root);
        reloadButton = failedRoot.findViewById(R.id.button_reload);
        // Stays hidden until a failure arrives while the grid is empty.
        failedRoot.setVisibility(View.GONE);
        reloadButton.setOnClickListener(this);
        // 初始化其余控件
        mainLayout = rootView.findViewById(R.id.ll_main);
        qrCodeLayout = rootView.findViewById(R.id.ll_qr_code);
        qrCodeLayout.setOnClickListener(this);
        drawerIcon = rootView.findViewById(R.id.iv_drawer);
        scrollView = rootView.findViewById(R.id.scroll);
        gridView = rootView.findViewById(R.id.gridview);
        // A focusable grid inside the ScrollView can take focus and make the ScrollView jump to
        // it; keeping it unfocusable leaves the featured card in view.
        gridView.setFocusable(false);
        bigImage = rootView.findViewById(R.id.iv_big);
        // The featured image spans the screen width and is 0.58 of that width high, truncated to
        // int; a 1080-pixel-wide screen gives 1080 by 626.
        bigImage.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtil.getScreenWidth(getActivity()),
                (int) (ScreenUtil.getScreenWidth(getActivity()) * 0.58)));
        bigTitle = rootView.findViewById(R.id.tv_big);
        moneyText = rootView.findViewById(R.id.tv_money);
        // 当搜索结果为空时
        noSearchLayout = rootView.findViewById(R.id.ll_no_search);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) noSearchLayout.getLayoutParams();
        // The empty-result message is pushed down to 47 percent of the screen height, for example
        // 902 pixels on a 1920-pixel-high screen.
        params.topMargin = (int) (ScreenUtil.getScreenHeight(getActivity()) * 0.47);
        noSearchLayout.setLayoutParams(params);
        noSearchRoot = rootView.findViewById(R.id.rl_no_search);
        // The grid shows this view in its place whenever the adapter is empty; being clickable, it
        // takes the taps on that area.
        noSearchRoot.setClickable(true);
        gridView.setEmptyView(noSearchRoot);
        charityLayout = rootView.findViewById(R.id.charity_linear);
        footerLayout = rootView.findViewById(R.id.footer_charity);
        footerProgress = footerLayout.findViewById(R.id.pb_footer);
        footerText = footerLayout.findViewById(R.id.tv_footer);
        // 处理刷新
        refreshLayout = rootView.findViewById(R.id.refreshLayout);
        refreshLayout.disableWhenHorizontalMove(true);
        drawerLayout = rootView.findViewById(R.id.ll_drawer);
        searchEdit = rootView.findViewById(R.id.et_search);
        // Because the search box cannot take focus, a tap never opens the keyboard here; it goes
        // to onClick, which opens the search screen.
        searchEdit.setFocusable(false);
        searchEdit.setClickable(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // 初始化定位
        initLocation();
        // Created only after initViews has found the grid; the first request is sent further down
        // this method, so every handler case that reads adapter finds it set.
        adapter = new CharityGridAdapter(getActivity(), charityItems);
        gridView.setAdapter(adapter);

        // 以下为设置各个控件的监听器
        drawerLayout.setOnClickListener(this);
        searchEdit.setOnClickListener(this);
        bigImage.setOnClickListener(this);
        // 进入详情页面
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Grid positions follow charityItems, which excludes the featured item, so a tap
                // opens the detail screen for that grid item's id.
                CharityCampItem item = (CharityCampItem) parent.getItemAtPosition(position);
                Intent intent = new Intent(getActivity(), CharityDetialActivity.class);
                intent.putExtra("charityId", item.CharityCampId);
                startActivity(intent);
            }
        });

        //对滚动的回调进行处理, 从而达到上拉加载下一页
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Fires only on a move while the scroll offset equals content height minus
                // viewport height, that is exactly at the bottom; with 3000 pixels of content and
                // a 1200-pixel viewport it fires only at offset 1800.
                if (event.getAction() == MotionEvent.ACTION_MOVE
                        && scrollView.getScrollY() == charityLayout.getHeight()
                        - scrollView.getHeight()) {
                    // 跟全部分类相关
                    if (currentTab == 0) {
                        // A tab that has run out of pages, or a request still pending, skips the
                        // load.
                        if (allEnded || requesting)
                            return false;
                        footerLayout.setVisibility(View.GONE);
                        footerText.setText("加载中...");
                        footerLayout.setVisibility(View.VISIBLE);
                        footerProgress.setVisibility(View.VISIBLE);
                        idle = false;
                        loadingMore = true;
                        firstPage = false;
                        // Sends the current page number and then increments it; if that page
                        // fails, onSuccess or onFailure decrements it so the next scroll asks for
                        // the same page.
                        requestCharityList("", String.valueOf(allPageIndex++), "9");
                    }
                    // 跟附近分类相关
                    else if (currentTab == 1) {
                        if (nearbyEnded || requesting)
                            return false;
                        footerLayout.setVisibility(View.GONE);
                        footerText.setText("加载中...");
                        footerLayout.setVisibility(View.VISIBLE);
                        footerProgress.setVisibility(View.VISIBLE);
                        idle = false;
                        loadingMore = true;
                        firstPage = false;
                        // Nearby pages send the place last stored by the location callback.
                        requestNearbyCharityList("", String.valueOf(nearbyPageIndex++), "9", province,
                                city, district);
                    }
                }
                // Returning false leaves the touch to the ScrollView, so scrolling continues as
                // usual.
                return false;
            }
        });
        // 处理刷新
        refreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler() {
            @Override
            public void onRefreshBegin(in.srain.cube.views.ptr.PtrFrameLayout frame) {
                // The reload starts 2000 ms after the pull; refreshComplete closes the header
                // right after the request is sent rather than when its answer arrives, and it also
                // closes it when a pending request causes the reload to be skipped.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (currentTab == 0 && !requesting) {
                            loadingMore = false;
                            allEnded = false;
                            // With firstPage cleared, an empty page 1 keeps the items and makes
                            // the footer report the end rather than emptying the grid.
                            firstPage = false;
                            // Counting restarts so the next scroll asks for page 2.
                            allPageIndex = 2;
                            footerLayout.setVisibility(View.GONE);
                            requestCharityList("", "1", "9");
                        } else if (currentTab == 1 && !requesting) {
                            loadingMore = false;
                            nearbyEnded = false;
                            firstPage = false;
                            nearbyPageIndex = 2;
                            footerLayout.setVisibility(View.GONE);
                            requestNearbyCharityList("", "1", "9", province, city, district);
                        }
                        refreshLayout.refreshComplete();
                    }
                }, 2000);
            }

            @Override
            public boolean checkCanDoRefresh(in.srain.cube.views.ptr.PtrFrameLayout frame, View content, View header) {
                // 如果子视图是ScrollView或者ListView时需要动态判断头部是否正在出现
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }
        });
        // 刷新第一页数据
        requestCharityList("", "1", "9");

    }

    /**
     * 获取全部活动
     */
    public void requestCharityList(String word, String startIndex, String numOfRow) {
        // Marks a request as pending, so scroll and refresh will not start another until onSuccess
        // or onFailure clears it.
        requesting = true;
        // Hides the failure view so the reload button disappears while the request runs.
        failedRoot.setVisibility(View.GONE);
        Map<String, String> params = new HashMap<>();
        params.put("word", word);
        params.put("start_index", startIndex);
        params.put("num_of_row", numOfRow);
        // The map becomes a JSON object of strings, such as an empty word, start_index 1 and
        // num_of_row 9 for the first page; start_index counts pages, as the scroll code passes 1,
        // 2, 3 and so on.
        String json = gson.toJson(params);
        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, json);
        // MSG_LOAD_LIST is passed as the tag, so the answer, parsed into CharityCampListResponse,
        // arrives in onSuccess or onFailure under that code.
        ApiClient.getInstance().post("https://api.charity.example/CharityAdmin/charity/getUncompletedCharity.do",
                getActivity(), body, MSG_LOAD_LIST, this, CharityCampListResponse.class);
    }

    /**
     * 获取附近活动
     */
    public void requestNearbyCharityList(String word, String startIndex, String numOfRow, String provinceName,
                                         String cityName, String districtName) {
        requesting = true;
        failedRoot.setVisibility(View.GONE);
        Map<String, String> params = new HashMap<>();
        params.put("word", word);
        params.put("start_index", startIndex);
        params.put("num_of_row", numOfRow);
        params.put("city", cityName);
        params.put("province", provinceName);
        // The district is sent under the key area, alongside province and city.
        params.put("area", districtName);
        String json = gson.toJson(params);
        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, json);
        // Tagged MSG_LOAD_NEARBY_LIST so that onSuccess can tell nearby answers from all-tab
        // answers.
        ApiClient.getInstance().post(
                "https://api.charity.example/CharityAdmin/charity/getUncompletedCharityNear.do", getActivity(),
                body, MSG_LOAD_NEARBY_LIST, this, CharityCampListResponse.class);
    }

    /**
     * 点击事件监听器
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_big: // 跳转到第一项详情
                // topCamp is null until a first page has arrived, so taps on the image before then
                // do nothing.
                if (topCamp == null)
                    break;
                Intent intent = new Intent(getActivity(), CharityDetialActivity.class);
                intent.putExtra("charityId", topCamp.CharityCampId);
                startActivity(intent);
                break;
            case R.id.ll_qr_code: // 跳转到扫码界面
                Intent qrIntent = new Intent(getActivity(), CaptureActivity.class);
                qrIntent.putExtra("memberId", memberId);
                qrIntent.putExtra("tag", 2);
                startActivity(qrIntent);
                break;
            case R.id.rl_all: // 更新全部活动
                // The popup entries are restyled on every tap, even when the tab does not change.
                allText.setTextColor(getResources().getColor(R.color.bg5_blue));
                allIcon.setImageResource(R.mipmap.popup_press_all);
                nearbyText.setTextColor(getResources().getColor(R.color.text5_black));
                nearbyIcon.setImageResource(R.mipmap.popup_normal_near);
                drawerIcon.setImageResource(R.mipmap.header_all);
                // Only an actual switch resets paging, scrolls to the top, shows the dialog and
                // asks for page 1; it also replaces the colours just set with a second pair.
                if (currentTab != 0) {
                    footerLayout.setVisibility(View.GONE);
                    loadingMore = false;
                    allEnded = false;
                    firstPage = true;
                    scrollView.scrollTo(0, 0);
                    allPageIndex = 2;
                    currentTab = 0;
                    showLoadingDialog();
                    Toast.makeText(getActivity(), "全部活动", Toast.LENGTH_SHORT).show();
                    allIcon.setImageResource(R.mipmap.popup_press_all);
                    allText.setTextColor(getResources().getColor(R.color.text6_blue));
                    nearbyIcon.setImageResource(R.mipmap.popup_normal_near);
                    nearbyText.setTextColor(getResources().getColor(R.color.text4_dark_gray));
                    requestCharityList("", "1", "9");
                }
                if (popupWindow != null)
                    popupWindow.dismiss();
                break;
            case R.id.rl_nearby: // 更新附近活动
                nearbyText.setTextColor(getResources().getColor(R.color.bg5_blue));
                nearbyIcon.setImageResource(R.mipmap.popup_press_near);
                allText.setTextColor(getResources().getColor(R.color.text5_black));
                allIcon.setImageResource(R.mipmap.popup_normal_all);
                drawerIcon.setImageResource(R.mipmap.header_nearby);
                // Location updates are removed and registered again on each tap, which also
                // restarts them after onPause has removed them.
                locationManager.removeUpdates(this);
                locationManager.requestLocationData("lbs", 60 * 1000, 15,
                        this);
                if (currentTab != 1) {
                    footerLayout.setVisibility(View.GONE);
                    loadingMore = false;
                    nearbyEnded = false;
                    firstPage = true;
                    currentTab = 1;
                    // currentTab is already 1 at this point, so with no place known the grid is
                    // emptied and no request is sent; later scrolls and refreshes on this tab send
                    // the place fields as they stand.
                    if (province == null || city == null || district == null) {
                        Toast.makeText(getActivity(), "没有获取到位置信息", Toast.LENGTH_SHORT).show();
                        charityItems.clear();
                        adapter.notifyDataSetChanged();
                    } else {
                        scrollView.scrollTo(0, 0);
                        nearbyPageIndex = 2;
                        showLoadingDialog();
                        Toast.makeText(getActivity(), "附近活动：" + province + city + district,
                                Toast.LENGTH_SHORT).show();
                        allIcon.setImageResource(R.mipmap.popup_normal_all);
                        allText.setTextColor(getResources().getColor(R.color.text4_dark_gray));
                        nearbyIcon.setImageResource(R.mipmap.popup_press_near);
                        nearbyText.setTextColor(getResources().getColor(R.color.text6_blue));
                        requestNearbyCharityList("", "1", "9", province, city, district);
                    }
                }
                if (popupWindow != null)
                    popupWindow.dismiss();
                break;
            case R.id.et_search: // 跳转到搜索界面
                Intent searchIntent = new Intent(getActivity(), SearchActivity.class);
                // The search screen receives the current tab and the last stored place, which can
                // be null before the first location fix.
                searchIntent.putExtra("curIndex", currentTab);
                searchIntent.putExtra("province", province);
                searchIntent.putExtra("city", city);
                searchIntent.putExtra("area", district);
                startActivity(searchIntent);
                break;
            case R.id.ll_drawer: // 点击时弹出
                showPopup((LinearLayout) view);
                break;
            case R.id.button_reload: // 重新请求数据
                // Reload asks for page 1 of whichever tab is current.
                if (currentTab == 0) {
                    requestCharityList("", "1", "9");
                } else if (currentTab == 1) {
                    requestNearbyCharityList("", "1", "9", province, city, district);
                }
                break;
        }
    }

    @Override
    public void onSuccess(int what, Object data) {
        switch (what) {
            // The dialog is dismissed and the pending flag cleared before the tab check, so an
            // answer for a tab no longer shown still ends the request but changes nothing else.
            case MSG_LOAD_LIST:
                handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
                requesting = false;
                CharityCampListResponse response = (CharityCampListResponse) data;
                if (currentTab != 0)
                    break;
                if (response.success) {
                    // A null list posts nothing beyond the dialog dismissal, so the views stay as
                    // they were.
                    List<CharityCampItem> charityCampList = response.result.CharityCampList;
                    if (charityCampList != null) {
                        if (charityCampList.size() > 0) {
                            // A first page replaces the list: item 0 becomes the featured card and
                            // the rest go to the grid, so nine rows give one card and eight grid
                            // items.
                            if (!loadingMore) {
                                charityItems.clear();
                                for (int i = 0; i < charityCampList.size(); i++) {
                                    CharityCampItem item = charityCampList.get(i);
                                    if (i == 0) {
                                        // 排在首位的为展示项
                                        topCamp = item;
                                        handler.sendEmptyMessage(MSG_SHOW_TOP_CAMP);
                                    } else {
                                        charityItems.add(item);
                                    }
                                }
                                handler.sendEmptyMessage(MSG_REFRESH_LIST);
                            } else {
                                // A later page is handed to the handler whole, and the handler
                                // appends every item in it, the first included.
                                Message message = new Message();
                                message.what = MSG_LOAD_LIST;
                                message.obj = response.result;
                                handler.sendMessage(message);
                            }
                        } else {
                            // An empty page marks the tab as ended, which stops scroll loads until
                            // a refresh or a tab switch.
                            allEnded = true;
                            handler.sendEmptyMessage(MSG_NO_MORE_DATA);
                        }
                    }
                } else {
                    // A success-false answer to a scroll load takes the page number back, for
                    // example from 3 to 2, so the next scroll asks for page 2 again.
                    if (loadingMore)
                        allPageIndex--;
                    handler.sendEmptyMessage(MSG_LOAD_FAILED);
                }
                break;
            case MSG_LOAD_NEARBY_LIST:
                handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
                requesting = false;
                CharityCampListResponse nearbyResponse = (CharityCampListResponse) data;
                if (currentTab != 1)
                    break;
                if (nearbyResponse.success) {
                    List<CharityCampItem> charityCampList = nearbyResponse.result.CharityCampList;
                    if (charityCampList != null) {
                        if (charityCampList.size() > 0) {
                            if (!loadingMore) {
                                charityItems.clear();
                                for (int i = 0; i < charityCampList.size(); i++) {
                                    CharityCampItem item = charityCampList.get(i);
                                    if (i == 0) {
                                        // 排在首位的为展示项
                                        topCamp = item;
                                        handler.sendEmptyMessage(MSG_SHOW_TOP_CAMP);
                                    } else {
                                        charityItems.add(item);
                                    }
                                }
                                handler.sendEmptyMessage(MSG_REFRESH_LIST);
                            } else {
                                // Later nearby pages are posted under MSG_LOAD_LIST; that handler
                                // case appends them the same way as the nearby case.
                                Message message = new Message();
                                message.what = MSG_LOAD_LIST;
                                message.obj = nearbyResponse.result;
                                handler.sendMessage(message);
                            }
                        } else {
                            nearbyEnded = true;
                            handler.sendEmptyMessage(MSG_NO_MORE_DATA);
                        }
                    }
                } else {
                    if (loadingMore)
                        nearbyPageIndex--;
                    handler.sendEmptyMessage(MSG_LOAD_FAILED);
                }
                break;
        }
    }

    /**
     * This callback is the failure path here. It dismisses the dialog, clears requesting, takes a
     * failed scroll load's page back so the next scroll asks for it again, and posts
     * MSG_NO_RESULT with the status code boxed as the message object.
     */
    @Override
    public void onFailure(int statusCode, int tag) {
        handler.sendEmptyMessage(MSG_DISMISS_DIALOG);
        requesting = false;
        // The tag picks the counter: MSG_LOAD_LIST restores the all-tab counter, and any other tag
        // restores the nearby one.
        if (loadingMore) {
            if (tag == MSG_LOAD_LIST)
                allPageIndex--;
            else
                nearbyPageIndex--;
        }
        Message message = new Message();
        message.what = MSG_NO_RESULT;
        message.obj = statusCode;
        handler.sendMessage(message);
    }

    private void initLocation() {
        // Registers with the AMap proxy for lbs updates, at most every 60 000 ms and after a move
        // of 15; results arrive in onLocationChanged(AMapLocation).
        locationManager = LocationManagerProxy.getInstance(getActivity());
        locationManager.requestLocationData("lbs", 60 * 1000, 15,
                this);
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // A fix is used only when it exists and its error code is 0; otherwise the previous place
        // stays.
        if (aMapLocation != null && aMapLocation.getAMapException().getErrorCode() == 0) {
            if (aMapLocation.getProvince() == null) {
                // A missing province becomes an empty string, while city and district are stored
                // as given and can still be null; the nearby tab checks all three for null.
                province = "";
            } else {
                province = aMapLocation.getProvince();
            }
            city = aMapLocation.getCity();
            district = aMapLocation.getDistrict(); // 区域信息
        }
    }

    /**
     * These listener callbacks are left empty; only the AMap callback above updates the place.
     */
    @Override
    public void onLocationChanged(Location location) {

    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    // 设置PopupWindow相关信息
    private void showPopup(View anchor) {
        // The popup and its views are built once; later calls only show it again at the anchor.
        if (popupWindow == null) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            popupView = inflater.inflate(R.layout.view_popup, null);
            // 默认是全部活动
            allLayout = popupView.findViewById(R.id.rl_all);
            nearbyLayoutHolder = popupView.findViewById(R.id.rl_nearby);
            allIcon = popupView.findViewById(R.id.iv_all);
            nearbyIcon = popupView.findViewById(R.id.iv_nearby);
            allText = popupView.findViewById(R.id.tv_all);
            nearbyText = popupView.findViewById(R.id.tv_nearby);
            allIcon.setImageResource(R.mipmap.popup_press_all);
            allText.setTextColor(getResources().getColor(R.color.text6_blue));
            nearbyIcon.setImageResource(R.mipmap.popup_normal_near);
            nearbyText.setTextColor(getResources().getColor(R.color.text5_black));
            // 进行真实项构造
            popupWindow = new PopupWindow(popupView, ScreenUtil.dpToPx(getActivity(), 160.0F), ScreenUtil
                    .dpToPx(getActivity(), 110.0F));
            // 设置获取焦点, 敲击空白处自动消失
            popupWindow.setFocusable(true);
            popupWindow.setOutsideTouchable(true);
            // Together with the focus and outside-touch settings above, the background lets a tap
            // outside the popup close it.
            popupWindow.setBackgroundDrawable(new BitmapDrawable());
            // 动画设置
            ScaleAnimation scale = new ScaleAnimation(0.3f, 1.0f, 0.3f, 1.0f, Animation.RELATIVE_TO_SELF,
                    0.8f, Animation.RELATIVE_TO_SELF, 0.0f);
            // The view grows from 30 to 100 percent, pivoting at 80 percent of its width and at
            // its top edge, while fading in from half opacity; both take 300 ms.
            scale.setDuration(300);
            AlphaAnimation alpha = new AlphaAnimation(0.5f, 1);
            alpha.setDuration(300);
            AnimationSet set = new AnimationSet(false);
            set.addAnimation(scale);
            set.addAnimation(alpha);
            // Started inside the first-build block, so only the first showing plays the animation.
            popupView.startAnimation(set);
            // 设置监听器
            allLayout.setOnClickListener(this);
            nearbyLayoutHolder.setOnClickListener(this);
        }
        // Centres the 160 by 110 dp popup horizontally: half the screen width minus half the popup
        // width, so a 1080-pixel screen and a 480-pixel popup give an offset of 300; it appears 10
        // dp below the anchor.
        int xoffset = ScreenUtil.getScreenWidth(getActivity()) / 2 - popupWindow.getWidth() / 2;
        popupWindow.showAsDropDown(anchor, xoffset, ScreenUtil.dpToPx(getActivity(), 10.0F));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates; tapping the nearby entry registers them again.
        locationManager.removeUpdates(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the location proxy when the fragment is destroyed.
        locationManager.destroy();
    }

    /**
     * Written only by the failure case of the handler.
     */
    public void setHasData(Boolean hasData) {
        this.hasData = hasData;
    }

    public Boolean getHasData() {
        return this.hasData;
    }

    /**
     * 展示dialog
     */
    private void showLoadingDialog() {
        // The dialog is created on demand because hideLoadingDialog drops it after each dismissal;
        // taps outside do not cancel it.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        loadingDialog.show();

    }

    /**
     * 关闭dialog
     */
    private void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

}
