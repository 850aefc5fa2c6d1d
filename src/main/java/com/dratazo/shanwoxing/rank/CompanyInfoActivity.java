/*
 * Shows a company's introduction as swipeable HTML pages fetched from the server by company id.
 * onCreate reads the id from the intent, binds views in initViews, then calls loadCompany, which
 * posts a JSON body to ApiClient with this activity as callback and MSG_COMPANY_LOADED as request
 * code. onSuccess and onFailure turn the result into handler messages. The handler decodes each
 * Base64 intro into introList, which backs the WebPagerAdapter, and shows the more-info button
 * when a website URL arrives. That button opens MoreInfoActivity with the stored websiteUrl, and
 * the reload button on the failure view calls loadCompany again.
 */
package com.dratazo.shanwoxing.rank;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.adapter.WebPagerAdapter;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.model2.CompanyInfoResponse;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.system.LoadingHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 公司信息。
 */
public class CompanyInfoActivity extends Activity implements ResponseCallback {

    private LinearLayout topBar;
    private RelativeLayout topBackLayout;
    private WebPagerAdapter infoAdapter;
    private ViewPager infoPager;
    private Button moreInfoButton;

    private int companyId;
    private String websiteUrl;
    /**
     * The same list object is handed to infoAdapter in initViews. The handler appends decoded
     * pages to it and then notifies the adapter, so it must stay this one instance rather than be
     * replaced.
     */
    private List<String> introList = new ArrayList<String>();

    private View loadingView, failedView;
    private View reloadButton;
    private LoadingHelper loadingController;

    private Intent companyIntent;

    private Gson gson = new Gson();

    /**
     * What-codes for handler messages. MSG_COMPANY_LOADED also serves as the request code given to
     * ApiClient and matched in onSuccess.
     */
    private static final int MSG_LOAD_FAILED = 0;
    private static final int MSG_COMPANY_LOADED = 50;

    /**
     * Created as a field, so it attaches to the looper of the thread that constructs the activity.
     * onSuccess and onFailure send messages here so that every view change happens in
     * handleMessage on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_FAILED:
                    failedView.setVisibility(View.VISIBLE);
                    moreInfoButton.setVisibility(View.GONE);
                    break;
                case MSG_COMPANY_LOADED:
                    // The view switch waits 2000 ms, while the page list below is filled at once.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingController.switchViews(true, true, loadingView, infoPager);
                        }
                    }, 2000);

                    CompanyInfoResponse.Result result = (CompanyInfoResponse.Result) msg.obj;
                    if (result != null){
                        if ((result.htmlIntrod != null) && (result.htmlIntrod.size() > 0)){
                            for (int i = 0; i < result.htmlIntrod.size() ; i++){
                                // For each i from 0 to size - 1, the entry at i + 1 is read,
                                // Base64-decoded using the platform default charset, and appended.
                                // A null entry adds an empty string, so each index still yields
                                // one page.
                                String htmlIntrod = result.htmlIntrod.get(i + 1) != null ?
                                        new String(Base64.decode(result.htmlIntrod.get(i + 1).toString().getBytes(), Base64.DEFAULT)) : "";
                                introList.add(htmlIntrod);
                            }
                            // The adapter is notified once, after the whole loop, rather than once
                            // per page.
                            infoPager.getAdapter().notifyDataSetChanged();
                        }
                        // When no URL comes back the button stays hidden, because initViews starts
                        // it as GONE.
                        if (result.websiteUrl != null){
                            websiteUrl = result.websiteUrl;
                            moreInfoButton.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_info);

        companyIntent = getIntent();
        // Falls back to company 1 when the intent has no companyId extra.
        companyId = companyIntent.getIntExtra("companyId", 1);

        initViews();
        loadCompany(companyId);
        // 设置状态栏半透明
        if (Build.VERSION.SDK_INT > 18) {
            SystemUtils.setTranslucentStatusBar(CompanyInfoActivity.this);
            // Pads the top bar by the status bar height so its content sits below the translucent
            // status bar.
            topBar.setPadding(0, SystemUtils.getStatusBarHeight(this), 0, 0);
        }
    }

    private void initViews() {
        topBar = findViewById(R.id.top_bar);
        topBackLayout = topBar.findViewById(R.id.rl_back);

        loadingView = findViewById(R.id.rl_progress_loading_root);
        loadingController = new LoadingHelper(this, loadingView);
        failedView = findViewById(R.id.rl_failed_load_root);
        reloadButton = failedView.findViewById(R.id.button_reload);
        failedView.setVisibility(View.GONE);

        // Each listener instance switches on the view id, so one class serves the back, reload and
        // more-info views.
        reloadButton.setOnClickListener(new CompanyInfoClickListener());

        moreInfoButton = findViewById(R.id.more_info);
        infoPager = findViewById(R.id.info_pager);
        topBackLayout.setOnClickListener(new CompanyInfoClickListener());
        moreInfoButton.setOnClickListener(new CompanyInfoClickListener());
        moreInfoButton.setVisibility(View.GONE);

        infoAdapter = new WebPagerAdapter(this,introList);
        infoPager.setAdapter(infoAdapter);
    }

    private class CompanyInfoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.rl_back:
                    CompanyInfoActivity.this.finish();
                    break;
                case R.id.button_reload:
                    loadCompany(companyId);
                    break;
                case R.id.more_info:
                    Intent websiteIntent = new Intent(CompanyInfoActivity.this, MoreInfoActivity.class);
                    websiteIntent.putExtra("webSite", websiteUrl);
                    startActivity(websiteIntent);
                    break;
            }
        }
    }

    private void loadCompany(int companyId) {
        // Hides the failure view before every request, so a retry from the reload button removes
        // the error screen immediately.
        failedView.setVisibility(View.GONE);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("company_id", companyId);
        // The body is a JSON object with a single key; for example, company id 7 becomes
        // {"company_id":7}.
        String jsonParams = gson.toJson(params);
        RequestBody requestBody = RequestBody.create(AppConstants.jsonMediaType, jsonParams);
        ApiClient.getInstance().post("https://api.demo.example/AppAdmin//toplist/getCompanyByID.do", this, requestBody, MSG_COMPANY_LOADED, this, CompanyInfoResponse.class);
    }

    @Override
    public void onSuccess(int what, Object result) {
        switch (what) {
            case MSG_COMPANY_LOADED:
                CompanyInfoResponse companyInfoResponse = (CompanyInfoResponse) result;
                // A null response, or one whose success flag is false, takes the same failure path
                // as onFailure.
                if (companyInfoResponse != null && companyInfoResponse.success){
                    Message msg = new Message();
                    msg.what = MSG_COMPANY_LOADED;
                    msg.obj = companyInfoResponse.result;
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(MSG_LOAD_FAILED);
                }
                break;
        }
    }

    @Override
    public void onFailure(int statusCode, int requestCode) {
        Message msg = new Message();
        msg.what = MSG_LOAD_FAILED;
        msg.obj = statusCode;
        handler.sendMessage(msg);
    }
}
