/*
 * Lets a member type a short text for a charity action and submit it as the completed action.
 * onCreate reads the charity, member, period, action type and title from the launching Intent. The
 * confirm icon trims the text and posts it as JSON through ApiClient, with this activity as the
 * callback. onSuccess and onFailure wrap the reply in a Message for handler. On error the handler
 * shows a server-status dialog; on an accepted update it broadcasts SUPPORT_ACTION and opens a
 * completion popup whose vote button carries the charity, member and period into VoteActivity. The
 * loading dialog opens before the request and closes in both callbacks.
 */
package com.dratazo.shanwoxing.charity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.squareup.okhttp.RequestBody;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.model2.CreateTimeUpdateResponse;
import com.dratazo.shanwoxing.common.network.ResponseCallback;
import com.dratazo.shanwoxing.common.network.ApiClient;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.system.ScreenUtil;
import com.dratazo.shanwoxing.common.widget.PopupDialog;
import com.dratazo.shanwoxing.common.system.LoadingDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * 使用根据需要做动作的提交页面——实现广告语的功能
 */
public class AdvLanguageActivity extends Activity implements View.OnClickListener, ResponseCallback {
    private ImageView deleteIcon, sureIcon;
    private LinearLayout advLayout;
    private EditText contentEdit;

    /**
     * Message code for a failed request; it must differ from REQUEST_SUPPORT_CODE because handler
     * tells the two paths apart only by msg.what.
     */
    private static final int MSG_ERROR = 0x000;//网络异常

    /**
     * Passed to ApiClient as the response id and echoed back in onSuccess; it is also reused as
     * msg.what for a successful reply.
     */
    private static final int REQUEST_SUPPORT_CODE = 10;//支持请求id
    /**
     * Action string of the broadcast sent once the server reports the update; receivers elsewhere
     * must match this exact value.
     */
    public static final String SUPPORT_ACTION = "com.dratazo.shanwoxing.support";//支持action

    //请求参数序列化
    private Gson paramEncoder = new Gson();

    /**
     * Built on the first successful submit and then kept, so a later success reshows the same
     * dialog and its listeners are attached only once.
     */
    private PopupDialog popupDialog;//完成动作对话框
    private int charityId;
    private String memberId;
    private int periodNum, actionType;
    private TextView titleView;

    private Intent intent;
    private String title;

    private InputMethodManager inputMethodManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_adv_language);

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //获取数据
        intent = getIntent();
        // Missing extras fall back to charityId 0, periodNum 1 and actionType 0; memberId and
        // title stay null.
        charityId = intent.getIntExtra("charityId", 0);//公益ID
        periodNum = intent.getIntExtra("periodNum", 1);//当前投票期数
        memberId = intent.getStringExtra("memberId");//参与动作的会员id
        actionType = intent.getIntExtra("actionType", 0);//动作类型
        title = intent.getStringExtra("title");//动作标题
        //初始化控件
        deleteIcon = findViewById(R.id.iv_delete);
        advLayout = findViewById(R.id.ll_adv);
        sureIcon = findViewById(R.id.iv_sure);
        contentEdit = findViewById(R.id.et_adv_content);
        //提交图标
        sureIcon.setOnClickListener(this);
        //设置位置（垂直居中稍偏上）
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) advLayout.getLayoutParams();
        // Places the box about 55dp above the vertical middle: on a 1920px-high screen where
        // dpToPx(55) returns 165, the top margin is 960 - 165 = 795px. The view's own params
        // object is edited in place.
        lp.topMargin = ScreenUtil.getScreenHeight(this) / 2 - ScreenUtil.dpToPx(this, 55);
        //点击事件
        deleteIcon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_delete:
                finish();
                break;
            case R.id.iv_sure:
                //获取内容
                String content = contentEdit.getText().toString().trim();
                // Whitespace-only input trims to empty and is refused with a toast, so neither a
                // request nor the loading dialog is started.
                if (!content.isEmpty()) {//有内容才进行提交
                    showLoading();//显示加载框
                    Map<String, Object> params = new HashMap<>();
                    params.put("member_id", memberId);
                    params.put("camp_id", charityId);
                    params.put("action_type", actionType);
                    params.put("action_content", content);
                    //立即支持
                    String json = paramEncoder.toJson(params);
                    RequestBody body = RequestBody.create(AppConstants.jsonMediaType, json);
                    // The reply is parsed into CreateTimeUpdateResponse and delivered to onSuccess
                    // with REQUEST_SUPPORT_CODE, or to onFailure with the status code.
                    ApiClient.getInstance().post("https://api.app-server.example/AppAdmin/charity/setCharityCompleted.do", this, body, REQUEST_SUPPORT_CODE, this, CreateTimeUpdateResponse.class);
                } else {
                    Toast.makeText(this, "请输出内容后提交", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ll_go_vote:
                startActivity(new Intent(this, VoteActivity.class));
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSuccess(int responseId, Object response) {
        switch (responseId) {
            case REQUEST_SUPPORT_CODE://提交动作结果
                //关闭对话框
                dismissLoading();
                CreateTimeUpdateResponse data = (CreateTimeUpdateResponse) response;
                // A null reply or success == false only closes the loading dialog; nothing else is
                // shown to the user.
                if (data != null) {
                    if (data.success) {
                        Message msg = new Message();
                        msg.what = REQUEST_SUPPORT_CODE;
                        msg.obj = data.result;
                        // Handing the result to handler moves the UI work onto the looper of the
                        // thread that created this activity, whichever thread ApiClient calls back
                        // on.
                        handler.sendMessage(msg);
                    }
                }
                break;
        }
    }

    @Override
    public void onFailure(int statusCode, int responseId) {
        dismissLoading();
        Message msg = new Message();
        msg.what = MSG_ERROR;
        // statusCode is autoboxed to Integer here and unboxed again by the (int) cast in
        // handleMessage.
        msg.obj = statusCode;
        handler.sendMessage(msg);
    }

    //主线程通知UI
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ERROR:
                    int retCode = (int) msg.obj;
                    SystemUtils.showServerStatusDialog(AdvLanguageActivity.this, retCode);
                    break;
                case REQUEST_SUPPORT_CODE:
                    CreateTimeUpdateResponse.Result support_data = (CreateTimeUpdateResponse.Result) msg.obj;
                    // Only a result whose update flag is true counts as success; a null result or
                    // update == false shows the failure toast instead.
                    if (support_data != null && support_data.update) {
                        sendBroadcast(new Intent(SUPPORT_ACTION));//发送广播更新其他界面
                        showCompletePopup();//完成动作后的对话框
                    } else {
                        Toast.makeText(AdvLanguageActivity.this, "支持失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * 显示完成动作的对话框
     */
    private void showCompletePopup() {
        if (popupDialog == null) {
            popupDialog = new PopupDialog.Builder(this)
                    .setContentView(LayoutInflater.from(this).inflate(R.layout.view_popup_ads_complete, null))
                    .create();
            titleView = popupDialog.findViewById(R.id.tv_action_title);
            // The title is set only when the dialog is first built, from the title extra read in
            // onCreate.
            titleView.setText(title);
            popupDialog.findViewById(R.id.popup_iv_delete).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popupDialog.isShowing()) {
                        popupDialog.dismiss();
                    }
                }
            });
            popupDialog.findViewById(R.id.ll_go_vote).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //进入投票页面
                    Intent intent = new Intent(AdvLanguageActivity.this, VoteActivity.class);
                    intent.putExtra("charityId", charityId);
                    intent.putExtra("memberId", memberId);
                    intent.putExtra("periodNum", periodNum);
                    // The vote page receives charityId, memberId and periodNum; this activity then
                    // finishes, so it is removed from the back stack behind VoteActivity.
                    startActivity(intent);
                    //关闭对话框
                    popupDialog.dismiss();
                    finish();
                }
            });
        }
        popupDialog.show();
        // The dialog window is sized after show(): screen width minus 40dp, with the height
        // wrapping its content.
        popupDialog.getWindow().setLayout(ScreenUtil.getScreenWidth(this) - ScreenUtil.dpToPx(this, 40), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    //隐藏软键盘
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches not consumed by a child view reach the activity here; on press-down, the
        // keyboard of whichever view has focus is hidden.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    private LoadingDialog loadingDialog;//显示加载对话框

    //显示加载对话框
    private void showLoading() {
        // Created on demand; because dismissLoading clears the reference, each submit gets a fresh
        // dialog that one of the network callbacks closes.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            loadingDialog.setCanceledOnTouchOutside(false);//触摸不消失loadingDialog
        }
        loadingDialog.show();
    }

    //关闭加载对话框
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            // Dropping the reference makes the next showLoading build a new dialog rather than
            // reshow this one.
            loadingDialog = null;
        }
    }
}
