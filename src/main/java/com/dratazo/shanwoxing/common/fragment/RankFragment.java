/*
 * Shows a donor ranking with a person tab and a company tab in one ListView, whose header holds
 * the top three avatars and amounts. Binding a tab, first from onActivityCreated and then from the
 * radio listener, sets that tab's adapter and pull-to-refresh handler, and fetches from the server
 * only when the adapter is empty. loadRankData posts a JSON body through ApiClient. onSuccess and
 * onFailure forward the outcome as Messages to handler, which fills personList or companyList in
 * place, redraws the header and notifies the adapter, or shows the failed view or a status dialog.
 * The refreshPending flag, set by pull-to-refresh, tells handler to drop the old company rows
 * before adding new ones.
 */
package com.dratazo.shanwoxing.common.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.MainActivity;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.AppConstants.OssUrls;
import com.dratazo.shanwoxing.common.adapter.RankAdapter;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.CompanyRankingResponse;
import com.dratazo.shanwoxing.common.model2.MemberRankingResponse;
import com.dratazo.shanwoxing.common.system.LoadingHelper;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.widget.CircleImageView;
import com.dratazo.shanwoxing.common.widget.RefreshLayout;
import com.dratazo.shanwoxing.rank.CompanyInfoActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 慈善者排名
 */
public class RankFragment extends Fragment implements ResponseCallback {

    private RelativeLayout backLayout;
    private LinearLayout topBar;
    private TextView titleText;
    private LoadingHelper loadingHelper;
    private View loadingView;
    private View reloadButton;
    private ToggleButton dateToggle;
    private ListView rankList;
    private RadioGroup rankRadioGroup;
    private RadioButton companyRadio, personRadio;
    private TextView thirdMoneyText, secondMoneyText, firstMoneyText;
    private CircleImageView thirdAvatar, secondAvatar, firstAvatar;
    private View headerView;

    /**
     * Each adapter gets its own list and null for the other list, plus a sort key. handler fills
     * these list objects in place and then notifies the adapter, so the fields must keep pointing
     * at the same lists.
     */
    private RankAdapter personAdapter, companyAdapter;
    private List<MemberRankingResponse.Result.MemberRank> personList = new ArrayList<>();
    private List<CompanyRankingResponse.Result.CompanyRank> companyList = new ArrayList<>();

    private RefreshLayout refreshLayout;

    private View failedView;

    /**
     * Set just before a pull-to-refresh request and reset by handler when a non-empty result
     * arrives.
     */
    private boolean refreshPending = false;

    private String personSortKey = "popularity", companySortKey = "company";
    /**
     * Starts true and is set false by handler when the failed view is shown.
     */
    private Boolean loadingFlag = true;

    /**
     * These codes share one switch in handler with the request codes, so MSG_LOAD_FAILED must
     * stay distinct from 20 and 30.
     */
    private static final int MSG_LOAD_FAILED = 0;
    private static final int REQUEST_COMPANY_RANK = 20;
    private static final int REQUEST_PERSON_RANK = 30;

    /**
     * Uses the default locale, so in a locale such as English an effort of 1234567 is shown as
     * "1,234,567".
     */
    private NumberFormat moneyFormat = NumberFormat.getInstance();

    private Gson gson = new Gson();
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_rank, container, false);
        }
        // Re-run for a reused root as well. The lists and the header view are fields, so a
        // recreated view keeps the rows and the header it already had.
        initViews();
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initViews checks the person tab before it attaches the change listener, so on first
        // creation the listener misses that check and the initial tab has to be bound here.
        if (rankRadioGroup.getCheckedRadioButtonId() == companyRadio.getId()) {
            bindCompanyRank();
        } else if (rankRadioGroup.getCheckedRadioButtonId() == personRadio.getId()) {
            bindPersonRank();
        }

    }

    /**
     * 获取控件
     */

    private void initViews() {
        //标题栏控件初始化
        titleText = rootView.findViewById(R.id.tv_top);
        backLayout = rootView.findViewById(R.id.rl_back);
        topBar = rootView.findViewById(R.id.top_bar_linear);

        loadingView = rootView.findViewById(R.id.rl_progress_loading_root);
        // handler later uses this helper to switch from loadingView to the list.
        loadingHelper = new LoadingHelper(getActivity(), loadingView);

        failedView = rootView.findViewById(R.id.rl_failed_load_root);
        reloadButton = failedView.findViewById(R.id.button_reload);
        // Stays hidden until a failure arrives while the current tab's adapter has no rows.
        failedView.setVisibility(View.GONE);
        // Every clickable view gets its own RankClickListener instance, which dispatches on the
        // view id.
        reloadButton.setOnClickListener(new RankClickListener());

        dateToggle = rootView.findViewById(R.id.rankDate);
        rankList = rootView.findViewById(R.id.rankList);
        // The header is added as not selectable and takes list position 0, so the first ranking
        // row is position 1. Before API 19 headers had to be added before setAdapter, and the bind
        // methods call setAdapter only later. A reused view keeps the header it already has.
        if (headerView == null) {
            headerView = this.getActivity().getLayoutInflater().inflate(R.layout.rank_data, rankList, false);
            rankList.addHeaderView(headerView, null, false);
        }

        thirdMoneyText = headerView.findViewById(R.id.maneyThird);
        secondMoneyText = headerView.findViewById(R.id.maneySecond);
        firstMoneyText = headerView.findViewById(R.id.maneyFirst);
        thirdAvatar = headerView.findViewById(R.id.imageThird);
        secondAvatar = headerView.findViewById(R.id.imageSecond);
        firstAvatar = headerView.findViewById(R.id.imageFrist);

        thirdAvatar.setOnClickListener(new RankClickListener());
        secondAvatar.setOnClickListener(new RankClickListener());
        firstAvatar.setOnClickListener(new RankClickListener());

        rankRadioGroup = rootView.findViewById(R.id.radioRank);
        companyRadio = rootView.findViewById(R.id.radioCo);
        personRadio = rootView.findViewById(R.id.radioPo);
        // Done before the change listener is attached, so this check does not call bindPersonRank
        // through the listener.
        rankRadioGroup.check(personRadio.getId());

        thirdAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        thirdAvatar.setBorderWidth(5);
        thirdAvatar.setBorderColor(getResources().getColor(R.color.bg1_white));
        secondAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        secondAvatar.setBorderWidth(5);
        secondAvatar.setBorderColor(getResources().getColor(R.color.bg1_white));

        firstAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
        firstAvatar.setBorderWidth(5);
        firstAvatar.setBorderColor(getResources().getColor(R.color.bg1_white));

        refreshLayout = rootView.findViewById(R.id.refreshRank);
        // New adapters are made on each initViews but wrap the same persisted lists, so earlier
        // rows show again and the bind methods then skip the request.
        personAdapter = new RankAdapter(getActivity(), personList, null, personSortKey);
        companyAdapter = new RankAdapter(getActivity(), null, companyList, companySortKey);
        refreshLayout.disableWhenHorizontalMove(true);

        topBar.setBackgroundColor(Color.TRANSPARENT);
        titleText.setText("慈善者排名");
        backLayout.setOnClickListener(new RankClickListener());
        dateToggle.setOnClickListener(new RankClickListener());
        rankRadioGroup.setOnCheckedChangeListener(new RankCheckedChangeListener());
        rankList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        rankList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the company tab reacts to row clicks. The header sits at position 0 and is
                // not selectable, so a tap on the first ranking row arrives as position 1, and
                // getItemAtPosition maps it past the header. The cast relies on the company
                // adapter returning CompanyRank items.
                if (rankRadioGroup.getCheckedRadioButtonId() == companyRadio.getId()) {
                    Intent intent = new Intent(getActivity(), CompanyInfoActivity.class);
                    intent.putExtra("companyId", ((CompanyRankingResponse.Result.CompanyRank) parent.getItemAtPosition(position)).companyId);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Replaces the refresh handler with one that reloads the current tab, makes the person adapter
     * the list's adapter, then either requests data or redraws the header from rows already held.
     */
    private void bindPersonRank() {
        refreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler() {
            @Override
            public void onRefreshBegin(in.srain.cube.views.ptr.PtrFrameLayout frame) {
                // Waits 2000 ms before requesting. refreshComplete is called as soon as
                // loadRankData returns, not when handler receives the response.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshPending = true;
                        loadRankData();
                        refreshLayout.refreshComplete();
                    }
                }, 2000);
            }

            @Override
            public boolean checkCanDoRefresh(in.srain.cube.views.ptr.PtrFrameLayout frame, View v, View header) {
                // Allows the pull only when the library's default check says the content can be
                // pulled down.
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, v, header);
            }
        });
        rankList.setAdapter(personAdapter);
        // An adapter that reports no rows triggers a request; otherwise the header is rebuilt from
        // personList with no network call.
        if (personAdapter.isEmpty()) {
            loadRankData();
        } else {
            showPersonTopThree(personList);
        }

    }

    /**
     * Looks at no more than the first three entries and places each one by its ranking field, not
     * by its index. For example, if index 0 has ranking 2, it fills the second slot. An entry
     * whose ranking is outside 1–3 is skipped, and a slot that no entry matches keeps its earlier
     * image and amount.
     */
    private void showPersonTopThree(List<MemberRankingResponse.Result.MemberRank> personalRankList) {
        for (int i = 0; i < 3 && i < personalRankList.size(); i++) {
            int ranking = personalRankList.get(i).ranking;
            String headPortraitPath = null;
            // mbrType 0 builds the avatar URL from photoId through OssUrls, and mbrType 1 uses
            // wcPhotoPath as it is. Any other type leaves the path null, which gives the default
            // photo below.
            if (personalRankList.get(i).mbrType == 0) {
                headPortraitPath = OssUrls.resolveUrl(personalRankList.get(i).photoId);
            } else if (personalRankList.get(i).mbrType == 1) {
                headPortraitPath = personalRankList.get(i).wcPhotoPath;
            }
            long effort = personalRankList.get(i).effort;
            if (ranking == 1) {
                if (headPortraitPath != null && !headPortraitPath.isEmpty()) {
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(headPortraitPath, firstAvatar);
                } else {
                    firstAvatar.setImageResource(R.mipmap.icon_default_photo);
                }
                firstMoneyText.setText(moneyFormat.format(effort));
            } else if (ranking == 2) {
                if (headPortraitPath != null && !headPortraitPath.isEmpty()) {
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(headPortraitPath, secondAvatar);
                } else {
                    secondAvatar.setImageResource(R.mipmap.icon_default_photo);
                }
                secondMoneyText.setText(moneyFormat.format(effort));
            } else if (ranking == 3) {
                if (headPortraitPath != null && !headPortraitPath.isEmpty()) {
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(headPortraitPath, thirdAvatar);
                } else {
                    thirdAvatar.setImageResource(R.mipmap.icon_default_photo);
                }
                thirdMoneyText.setText(moneyFormat.format(effort));
            }
        }
    }

    /**
     * Mirrors bindPersonRank for the company tab, using companyAdapter and the companyList field.
     */
    private void bindCompanyRank() {
        refreshLayout.setPtrHandler(new in.srain.cube.views.ptr.PtrHandler() {
            @Override
            public void onRefreshBegin(in.srain.cube.views.ptr.PtrFrameLayout frame) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refreshPending = true;
                        loadRankData();
                        refreshLayout.refreshComplete();
                    }
                }, 2000);
            }

            @Override
            public boolean checkCanDoRefresh(in.srain.cube.views.ptr.PtrFrameLayout frame, View v, View header) {
                return in.srain.cube.views.ptr.PtrDefaultHandler.checkContentCanBePulledDown(frame, v, header);
            }
        });
        rankList.setAdapter(companyAdapter);
        if (companyAdapter.isEmpty()) {
            loadRankData();
        } else {
            showCompanyTopThree();
        }

    }


    /**
     * Unlike the person version, this reads the companyList field directly. It passes the logo
     * path through OssUrls only when the path is non-empty, and otherwise shows the default photo.
     * Slots are still picked by each entry's ranking field.
     */
    private void showCompanyTopThree() {
        for (int i = 0; i < 3 && i < companyList.size(); i++) {
            int ranking = companyList.get(i).ranking;
            String headPortraitPath = companyList.get(i).sequareLogoPhoto;
            long effort = companyList.get(i).effort;
            if (ranking == 1) {
                if (headPortraitPath != null && !headPortraitPath.isEmpty()) {
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(OssUrls.resolveUrl(headPortraitPath), firstAvatar);
                } else {
                    firstAvatar.setImageResource(R.mipmap.icon_default_photo);
                }
                firstMoneyText.setText(moneyFormat.format(effort));
            } else if (ranking == 2) {
                if (headPortraitPath != null && !headPortraitPath.isEmpty()) {
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(OssUrls.resolveUrl(headPortraitPath), secondAvatar);
                } else {
                    secondAvatar.setImageResource(R.mipmap.icon_default_photo);
                }
                secondMoneyText.setText(moneyFormat.format(effort));
            } else if (ranking == 3) {
                if (headPortraitPath != null && !headPortraitPath.isEmpty()) {
                    com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(OssUrls.resolveUrl(headPortraitPath), thirdAvatar);
                } else {
                    thirdAvatar.setImageResource(R.mipmap.icon_default_photo);
                }
                thirdMoneyText.setText(moneyFormat.format(effort));
            }
        }
    }

    /**
     * Requests the ranking for the checked tab, sending "type" 1 when the date toggle is checked
     * and 0 otherwise. If neither radio button is checked, nothing is sent. The result comes back
     * to onSuccess under the request code given here.
     */
    private void loadRankData() {
        // Hidden on every request, so a retry from the reload button clears the earlier error
        // screen before the new result arrives.
        failedView.setVisibility(View.GONE);
        Map<String, Object> params = new HashMap<>();
        if (dateToggle.isChecked()) {
            params.put("type", 1);
        } else {
            params.put("type", 0);
        }
        // For a checked toggle the body is {"type":1}.
        String body = gson.toJson(params);
        RequestBody content = RequestBody.create(AppConstants.jsonMediaType, body);

        // The request code and response class chosen here tell onSuccess how to cast the result.
        // When neither tab is checked, no request is made, and the failed view stays hidden from
        // the line above.
        if (rankRadioGroup.getCheckedRadioButtonId() == personRadio.getId()) {
            ApiClient.getInstance().post("https://api.charity.example/CharityAdmin//toplist/getByPerson.do", getActivity(), content, REQUEST_PERSON_RANK, this, MemberRankingResponse.class);
        } else if (rankRadioGroup.getCheckedRadioButtonId() == companyRadio.getId()) {
            ApiClient.getInstance().post("https://api.charity.example/CharityAdmin//toplist/getByCompany.do", getActivity(), content, REQUEST_COMPANY_RANK, this, CompanyRankingResponse.class);
        }

    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // Only hands the result to handler. A null or unsuccessful response sends no message, so
        // the list, the loading view and the header stay as they were.
        CompanyRankingResponse companyResponse;
        MemberRankingResponse personResponse;
        switch (requestCode) {
            case REQUEST_COMPANY_RANK:
                companyResponse = (CompanyRankingResponse) result;
                if (companyResponse != null && companyResponse.success) {
                    // message.what carries the request code so handler knows how to cast obj back
                    // to the matching Result type.
                    Message message = new Message();
                    message.what = REQUEST_COMPANY_RANK;
                    message.obj = companyResponse.result;
                    handler.sendMessage(message);
                }
                break;
            case REQUEST_PERSON_RANK:
                personResponse = (MemberRankingResponse) result;
                if (personResponse != null && personResponse.success) {
                    Message message = new Message();
                    message.what = REQUEST_PERSON_RANK;
                    message.obj = personResponse.result;
                    handler.sendMessage(message);
                }
                break;
        }

    }

    /**
     * Every failure is forwarded as MSG_LOAD_FAILED with the status code in obj. handler
     * then flips the date toggle and shows either the failed view or a server status dialog.
     */
    @Override
    public void onFailure(int statusCode, int requestCode) {
        Message message = new Message();
        message.what = MSG_LOAD_FAILED;
        message.obj = statusCode;
        handler.sendMessage(message);
    }

    public void setLoadingFlag(Boolean flag) {
        loadingFlag = flag;
    }

    public Boolean getLoadingFlag() {
        return loadingFlag;
    }

    /**
     * Created with the looper of the thread that constructs the fragment. All view changes coming
     * from onSuccess and onFailure run on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case REQUEST_PERSON_RANK:
                    // The list is shown at once and filled right away below; the loadingHelper
                    // switch from the loading view to the list runs 2000 ms later.
                    rankList.setVisibility(View.VISIBLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingHelper.switchViews(true, true, loadingView, rankList);
                        }
                    }, 2000);
                    MemberRankingResponse.Result pResult = (MemberRankingResponse.Result) msg.obj;
                    if (pResult != null) {
                        if (pResult.memberList != null && pResult.memberList.size() > 0) {
                            // The person list is emptied by one of these two checks before any
                            // rows are added, so every non-empty result replaces it completely.
                            // refreshPending is also reset here.
                            if (refreshPending) {
                                refreshPending = false;
                                personList.clear();
                            }
                            if (!personList.isEmpty()) {
                                personList.clear();
                            }
                            for (int j = 0; j < pResult.memberList.size(); j++) {
                                personList.add(pResult.memberList.get(j));
                            }
                            showPersonTopThree(personList);
                            personAdapter.notifyDataSetChanged();
                        } else {
                            // A non-null result with a null or empty memberList keeps the old rows
                            // and shows a toast. A null result does nothing.
                            Toast.makeText(getActivity(), "返回信息为空", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case REQUEST_COMPANY_RANK:
                    rankList.setVisibility(View.VISIBLE);
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingHelper.switchViews(true, true, loadingView, rankList);
                        }
                    }, 2000);
                    CompanyRankingResponse.Result companyResult = (CompanyRankingResponse.Result) msg.obj;
                    if (companyResult != null) {
                        if (companyResult.memberList != null && companyResult.memberList.size() > 0) {
                            // Company rows are cleared only after a pull-to-refresh. Otherwise new
                            // rows are added after the existing ones, so 10 held rows plus a
                            // 10-row response gives 20.
                            if (refreshPending) {
                                refreshPending = false;
                                companyList.clear();
                            }
                            for (int k = 0; k < companyResult.memberList.size(); k++) {
                                companyList.add(companyResult.memberList.get(k));
                            }
                            if (companyList.isEmpty()) {
                                Toast.makeText(getActivity(), "返回数据为空", Toast.LENGTH_SHORT).show();
                            } else {

                                showCompanyTopThree();
                            }
                            companyAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(getActivity(), "返回信息为空", Toast.LENGTH_SHORT).show();
                        }
                    }
                    break;
                case MSG_LOAD_FAILED:
                    // Unboxes the status code that onFailure stored as an Integer.
                    int statusCode = (Integer) msg.obj;
                    // On the person tab with rows already shown, a failure flips the date toggle
                    // back. Clicking the toggle flips it before loadRankData runs, so this returns
                    // it to the state that matches the rows still on screen.
                    if (rankRadioGroup.getCheckedRadioButtonId() == personRadio.getId() && !personList.isEmpty() && dateToggle.isChecked()) {
                        dateToggle.setChecked(false);
                    } else if (rankRadioGroup.getCheckedRadioButtonId() == personRadio.getId() && !personList.isEmpty() && !dateToggle.isChecked()) {
                        dateToggle.setChecked(true);
                    }
                    // The failed view replaces the list only when the current tab's adapter has no
                    // rows. When rows are present, they stay on screen and the status dialog
                    // reports the failure instead.
                    if (personAdapter.isEmpty() && rankRadioGroup.getCheckedRadioButtonId() == personRadio.getId()) {
                        rankList.setVisibility(View.GONE);
                        failedView.setVisibility(View.VISIBLE);
                        setLoadingFlag(false);
                    } else if (companyAdapter.isEmpty() && rankRadioGroup.getCheckedRadioButtonId() == companyRadio.getId()) {
                        rankList.setVisibility(View.GONE);
                        failedView.setVisibility(View.VISIBLE);
                        setLoadingFlag(false);
                    } else {
                        // Reached when neither failed-view condition holds. The status code
                        // decides what the dialog reports.
                        SystemUtils.showServerStatusDialog(getActivity(), statusCode);
                    }
                    break;
            }
        }
    };

    /**
     * 点击事件的监听
     */
    private class RankClickListener implements View.OnClickListener {
        /**
         * Holds the id of the last tapped company avatar; it is only used to build the intent.
         */
        int selectedCompanyId;

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rl_back:
                    ((MainActivity) getActivity()).onBackPressed();
                    break;
                // A ToggleButton has already flipped its checked state when this runs, so the
                // request sends the new type.
                case R.id.rankDate:
                    loadRankData();
                    break;
                case R.id.button_reload:
                    loadRankData();
                    break;
                // This picks by list index, while the avatars were placed by each entry's ranking
                // field, so the two agree only when indices 0–2 hold rankings 1–3. An avatar with
                // no company at its index opens nothing.
                case R.id.imageThird:
                    if (rankRadioGroup.getCheckedRadioButtonId() == companyRadio.getId() && companyList.size() > 2) {
                        Intent intent = new Intent(getActivity(), CompanyInfoActivity.class);
                        selectedCompanyId = companyList.get(2).companyId;
                        intent.putExtra("companyId", selectedCompanyId);
                        startActivity(intent);
                    }
                    break;
                case R.id.imageSecond:
                    if (rankRadioGroup.getCheckedRadioButtonId() == companyRadio.getId() && companyList.size() > 1) {
                        Intent intent = new Intent(getActivity(), CompanyInfoActivity.class);
                        selectedCompanyId = companyList.get(1).companyId;
                        intent.putExtra("companyId", selectedCompanyId);
                        startActivity(intent);
                    }
                    break;
                case R.id.imageFrist:
                    if (rankRadioGroup.getCheckedRadioButtonId() == companyRadio.getId() && companyList.size() > 0) {
                        Intent intent = new Intent(getActivity(), CompanyInfoActivity.class);
                        selectedCompanyId = companyList.get(0).companyId;
                        intent.putExtra("companyId", selectedCompanyId);
                        startActivity(intent);
                    }
                    break;
            }
        }
    }


    /**
     * Switching tabs shows the date toggle only on the person tab, then binds the chosen tab. The
     * company request still reads dateToggle.isChecked() while the toggle is hidden, so it sends
     * the type last set on the person tab.
     */
    private class RankCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == companyRadio.getId()) {
                dateToggle.setVisibility(View.GONE);
                bindCompanyRank();
            } else if (checkedId == personRadio.getId()) {
                dateToggle.setVisibility(View.VISIBLE);
                bindPersonRank();
            }
        }
    }

}
