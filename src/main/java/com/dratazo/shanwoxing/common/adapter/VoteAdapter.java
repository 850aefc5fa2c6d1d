/*
 * Binds a list of fund choices to vote cards, each with a photo, title, short intro, a vote button
 * and a detail button. Pressing vote stores the choice's id in the shared fundId field, shows a
 * loading dialog and posts a JSON body of member, camp, fund, period and current time. The
 * callback hides the dialog and passes the outcome to the Handler: message 200 when the vote is
 * recorded, or 100 with the status code on failure. Pressing detail also sets fundId and then
 * sends 300. The Handler builds its intents from fundId and the constructor's ids, so fundId must
 * be set before each message is sent.
 */
package com.dratazo.shanwoxing.common.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.charity.VoteActivity;
import com.dratazo.shanwoxing.charity.VoteDetialActivity;
import com.dratazo.shanwoxing.charity.VoteResultActivity;
import com.dratazo.shanwoxing.common.model2.CampFundChoiceResponse;
import com.dratazo.shanwoxing.common.model2.UpdateNoticeResponse;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.system.DateUtils;
import com.dratazo.shanwoxing.common.system.ScreenUtil;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.system.LoadingDialog;

import java.util.HashMap;
import java.util.List;

public class VoteAdapter extends BaseAdapter {
    private final static int PAGE_SIZE = 10;
    /**
     * Broadcast through VoteActivity.instance after a vote succeeds, just before that activity is
     * finished.
     */
    public static final String ACTION_SUPPORT = "com.dratazo.shanwoxing.support";
    /**
     * Created lazily by showLoading and set back to null by hideLoading, so each vote request gets
     * a new dialog.
     */
    private LoadingDialog loadingDialog;

    private Context context;
    private LayoutInflater inflater;
    private List<CampFundChoiceResponse.Result.CampFundChoice> items;
    private int charityId;
    private int periodNum;
    private String memberId;
    /**
     * Id of the choice clicked last; both click listeners write it and the Handler reads it when
     * it builds the result or detail intent.
     */
    private int fundId;
    private Gson gson = new Gson();

    /**
     * The camp id, member id and period number go unchanged into every vote request and every
     * intent this adapter starts.
     */
    public VoteAdapter(Context context, List<CampFundChoiceResponse.Result.CampFundChoice> items, int charityId, String memberId, int periodNum) {
        this.context = context;
        this.items = items;
        this.charityId = charityId;
        this.periodNum = periodNum;
        this.memberId = memberId;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Rows are recycled: a new row is inflated only when there is no convertView, and its
        // ViewHolder is kept in the tag for later binds.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_listview_vote, null);
            viewHolder.photo = convertView.findViewById(R.id.iv_vote_photo);
            viewHolder.titleView = convertView.findViewById(R.id.tv_vote_name);
            viewHolder.descView = convertView.findViewById(R.id.tv_vote_desc);
            viewHolder.voteLayout = convertView.findViewById(R.id.ll_vote);
            viewHolder.detailLayout = convertView.findViewById(R.id.ll_detial);
            viewHolder.photoLayout = convertView.findViewById(R.id.rl_photo);

            // The photo area spans the screen width, and its height is 0.65 of the width less
            // 40dp. For example, on a 1080px screen where 40dp is 120px, the height is (1080 -
            // 120) * 0.65 = 624px. This is set only on inflate, so recycled rows keep it.
            viewHolder.photoLayout.setLayoutParams(new LinearLayout.LayoutParams(ScreenUtil.getScreenWidth(context),
                    (int) ((ScreenUtil.getScreenWidth(context) - ScreenUtil.dpToPx(context, 40.0F)) * 0.65)));

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final ViewHolder itemHolder = viewHolder;
        final CampFundChoiceResponse.Result.CampFundChoice item = items.get(position);
        itemHolder.titleView.setText(item.title);
        itemHolder.descView.setText(item.introShort);
        // Listeners are attached again on every bind, so a recycled row acts on its current
        // position rather than the one it was first built for.
        itemHolder.voteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CampFundChoiceResponse.Result.CampFundChoice item = items.get(position);
                // 分类ID
                fundId = Integer.parseInt(item.id);

                showLoading();
                HashMap<String, Object> params = new HashMap<>();
                params.put("member_id", memberId);
                params.put("camp_id", charityId);
                params.put("fund_id", fundId);
                params.put("period_num", periodNum);
                params.put("create_time", DateUtils.getCurrentTime());

                String jsonStr = gson.toJson(params);
                RequestBody body = RequestBody.create(AppConstants.jsonMediaType, jsonStr);
                // The callback gets the response parsed as UpdateNoticeResponse, the class passed
                // last, which is why onSuccess can cast it.
                ApiClient.getInstance().post("https://api.charity.example/CharityAdmin/charity/choiceVote.do", context,
                        body,
                        10,
                        new ResponseCallback() {
                            @Override
                            public void onSuccess(int code, Object o) {
                                hideLoading();
                                UpdateNoticeResponse response = (UpdateNoticeResponse) o;
                                // Only a successful response whose result reports update goes on
                                // to the result screen; any other reply just closes the dialog.
                                if (response != null && response.success) {
                                    if (response.result.update) {
                                        handler.sendEmptyMessage(200);
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, int tag) {
                                hideLoading();
                                // The failure is routed through the Handler so that the status
                                // dialog opens on the Handler's thread.
                                Message msg = new Message();
                                msg.what = 100;
                                // The status code travels boxed in obj. The tag is not
                                // forwarded.
                                msg.obj = statusCode;
                                handler.sendMessage(msg);
                            }
                        }, UpdateNoticeResponse.class
                );
            }
        });

        itemHolder.detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CampFundChoiceResponse.Result.CampFundChoice item = items.get(position);

                // 分类ID
                fundId = Integer.parseInt(item.id);

                // The detail screen is also opened through the Handler, so both buttons read
                // fundId in the same place.
                handler.sendEmptyMessage(300);
            }
        });
        ImageLoader.getInstance().displayImage(AppConstants.OssUrls.resolveUrl(item.voteTablePhoto), viewHolder.photo);
        return convertView;
    }

    private class ViewHolder {
        private ImageView photo;
        private TextView titleView;
        private TextView descView;
        private LinearLayout voteLayout;
        private LinearLayout detailLayout;
        private RelativeLayout photoLayout;
    }

    /**
     * A Handler made with no arguments binds to the Looper of the thread that builds the adapter,
     * so the intents and dialogs below run there and not on the network callback's thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The vote was recorded: open the result screen with the same four ids, broadcast
                // ACTION_SUPPORT, then finish the voting screen so that Back does not return to
                // it.
                case 200:
                    Intent voteResultIntent = new Intent(context, VoteResultActivity.class);
                    voteResultIntent.putExtra("charityId", charityId);
                    voteResultIntent.putExtra("memberId", memberId);
                    voteResultIntent.putExtra("fundId", fundId);
                    voteResultIntent.putExtra("periodNum", periodNum);
                    context.startActivity(voteResultIntent);
                    VoteActivity.instance.sendBroadcast(new Intent(ACTION_SUPPORT));
                    VoteActivity.instance.finish();
                    break;
                case 100:
                    // Unboxes the status code that onFailure put in obj.
                    int statusCode = (int) msg.obj;
                    SystemUtils.showServerStatusDialog(context, statusCode);
                    break;
                case 300:
                    Intent intent = new Intent(context, VoteDetialActivity.class);
                    intent.putExtra("charityId", charityId);
                    intent.putExtra("memberId", memberId);
                    intent.putExtra("fundId", fundId);
                    intent.putExtra("periodNum", periodNum);
                    context.startActivity(intent);
                    break;
            }
        }
    };

    private void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(context);
            loadingDialog.setCanceledOnTouchOutside(false);
        }
        loadingDialog.show();
    }

    /**
     * Nulling the field makes the next showLoading build a new dialog; with no dialog present,
     * this does nothing.
     */
    private void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }
}
