/*
 * Shows the sponsors of one charity campaign in a list and opens a company page when a row is
 * tapped. onCreate reads the campaign id from the launching intent, builds the views, then
 * loadSponsors posts a JSON body through ApiClient with this activity as the callback. onSuccess
 * appends the returned sponsors to the list the adapter shares and signals the Handler; onFailure
 * and unsuccessful responses send an error message instead. The Handler then refreshes the adapter
 * and, one second later, swaps the loading view for the list, or it shows the failure view, whose
 * reload button runs loadSponsors again.
 */
package com.dratazo.shanwoxing.charity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.adapter.SponsorListAdapter;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.model2.Sponsor;
import com.dratazo.shanwoxing.common.model2.SponsorListResponse;
import com.dratazo.shanwoxing.common.system.LoadingHelper;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.rank.CompanyInfoActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SponsorActivity extends Activity implements View.OnClickListener, ResponseCallback {

    /**
     * This value is both the request tag given to ApiClient and the Handler message code, so
     * onSuccess and handleMessage match on it.
     */
    private static final int LOADED_CODE = 10;
    /**
     * Handler message code for failures; the Integer error code travels in msg.obj.
     */
    private static final int ERROR_CODE = 0;
    private Intent charityIntent;
    private int charityId;
    private TextView titleView;
    private RelativeLayout backButton;
    private ListView sponsorListView;
    private SponsorListAdapter sponsorAdapter;
    /**
     * The same list object is handed to sponsorAdapter, so items appended in onSuccess appear
     * after notifyDataSetChanged; onSuccess only appends and nothing in this class clears it.
     */
    private List<Sponsor> sponsors = new ArrayList<Sponsor>();
    /**
     * Used only to serialize the request parameter map into the JSON request body.
     */
    private Gson paramEncoder = new Gson();
    private View loadingView;
    private LoadingHelper loadingHelper;
    private View failedView;
    private View reloadButton;
    private View emptyView;

    /**
     * Receives results from the network callbacks and applies them to views on the thread that
     * created the activity, where view work is allowed.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LOADED_CODE:
                    // The swap from the loading view to the list waits one second, while the
                    // adapter refresh below runs at once, so the rows are ready before the list is
                    // shown.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            loadingHelper.switchViews(true, true, loadingView, sponsorListView);
                        }
                    }, 1000);
                    sponsorAdapter.notifyDataSetChanged();

                    break;
                case ERROR_CODE:
                    int errorCode = (Integer) msg.obj;
                    failedView.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sponsor);
        SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg5_blue));

        charityIntent = getIntent();
        // A missing extra gives 0, which is sent to the server unchanged.
        charityId = charityIntent.getIntExtra("charityId", 0);

        initViews();
        loadSponsors();
    }

    private void loadSponsors() {
        // Hiding the failure view first lets a retry from the reload button start from a clean
        // state.
        failedView.setVisibility(View.GONE);
        Map<String, String> jsonParams = new HashMap<String, String>();
        // The id is sent as a JSON string; for example, charityId 7 gives the body
        // {"charity_camp_id":"7"}.
        jsonParams.put("charity_camp_id", "" + charityId);

        String json = paramEncoder.toJson(jsonParams);
        RequestBody body = RequestBody.create(AppConstants.jsonMediaType, json);

        // LOADED_CODE goes along as the request tag that onSuccess switches on, and
        // SponsorListResponse.class is the type onSuccess casts the result to.
        ApiClient.getInstance().post("https://api.charity.example/AppAdmin/charity/getSponsorListByCharityID.do",
                this, body, LOADED_CODE, this, SponsorListResponse.class);

    }

    /**
     * Must run before loadSponsors, because loadSponsors uses failedView, which is looked up here.
     */
    private void initViews() {
        titleView = findViewById(R.id.tv_top);
        titleView.setText("赞助商");
        loadingView = findViewById(R.id.rl_progress_loading_root);
        loadingHelper = new LoadingHelper(this, loadingView);
        failedView = findViewById(R.id.rl_failed_load_root);
        reloadButton = failedView.findViewById(R.id.button_reload);
        failedView.setVisibility(View.GONE);
        reloadButton.setOnClickListener(this);
        backButton = findViewById(R.id.rl_back);
        backButton.setOnClickListener(this);
        sponsorListView = findViewById(R.id.lv_sponsor);
        sponsorAdapter = new SponsorListAdapter(this, sponsors);
        sponsorListView.setAdapter(sponsorAdapter);
        sponsorListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter supplies Sponsor items, and the sponsor's sponsorId is passed to
                // CompanyInfoActivity under the "companyId" key.
                Sponsor sponsor = (Sponsor) parent.getItemAtPosition(position);
                Intent intent = new Intent(SponsorActivity.this, CompanyInfoActivity.class);
                intent.putExtra("companyId", sponsor.sponsorId);
                startActivity(intent);

            }
        });

    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id: the back area closes the screen, and the reload button repeats
        // the sponsor request.
        switch (v.getId()) {
            case R.id.rl_back:
                finish();
                break;
            case R.id.button_reload:
                loadSponsors();
                break;

            default:
                break;
        }
    }

    @Override
    public void onSuccess(int resultFor, Object result) {
        switch (resultFor) {
            case LOADED_CODE:
                SponsorListResponse response = (SponsorListResponse) result;

                // An empty list still shows the (empty) list; an unsuccessful response takes the
                // failure path.
                if (null != response && response.success) {
                    // The server may return no list; the null and size checks below skip the
                    // append in that case, but the loaded message is still sent.
                    List<Sponsor> sponsorsList = response.result.sponsorList;
                    if (null != sponsorsList && sponsorsList.size() > 0) {
                        for (Sponsor sponsor : sponsorsList) {
                            sponsors.add(sponsor);
                        }
                    }
                    handler.sendEmptyMessage(LOADED_CODE);
                } else {
                    // An unsuccessful or missing payload is reported with the fixed code 200 and
                    // goes through the same error message as a network failure.
                    onFailure(200, resultFor);
                }

                break;

            default:
                break;
        }

    }

    @Override
    public void onFailure(int errorCode, int resultFor) {
        // Wraps the error code in a Message so the failure view is changed by the Handler rather
        // than on the thread that delivered the callback.
        Message msg = new Message();
        msg.what = ERROR_CODE;
        msg.obj = errorCode;
        handler.sendMessage(msg);

    }
}
