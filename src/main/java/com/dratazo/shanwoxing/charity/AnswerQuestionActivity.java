/*
 * Shows a question with four answer options and submits the chosen option's text as the completed
 * charity action. Tapping an option animates it, together with the confirm icon, to a larger size.
 * Tapping it again shrinks both back, and tapping another option swaps which one is enlarged. Four
 * flags block selection changes while any resize animation runs. updateOptionBackgrounds then
 * repaints the option backgrounds and stores the chosen text in selectedAnswer, which the confirm
 * icon posts through ApiClient only while an option is selected. Replies reach handler, which
 * shows a server-status dialog or a failure toast, or broadcasts SUPPORT_ACTION and opens the
 * completion popup that leads to VoteActivity.
 */
package com.dratazo.shanwoxing.charity;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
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
 * 选择答案页面
 * 规则：选中选项后选项背景变为选中样式
 * 选中另外的选项则该选项背景变为选中样式，之前选项背景恢复
 * 答案确定后 提交该答案
 */
public class AnswerQuestionActivity extends Activity implements View.OnClickListener, ResponseCallback {

    private ImageView deleteIcon, sureIcon;
    /**
     * selectedOption is the currently enlarged option layout, or null when none is chosen; the
     * confirm icon submits only when it is non-null.
     */
    private LinearLayout optionLayoutA, optionLayoutB, optionLayoutC, optionLayoutD, selectedOption;
    private RelativeLayout optionBgA, optionBgB, optionBgC, optionBgD;
    private TextView answerATextView, answerBTextView, answerCTextView, answerDTextView, questionTextView;
    /**
     * Trimmed text of the last highlighted option. It is not cleared on deselect, so only
     * selectedOption tells whether it is current.
     */
    private String selectedAnswer;

    /**
     * Response id for the submit request, also used as msg.what for a successful reply in handler.
     */
    private static final int REQUEST_SUPPORT_CODE = 10;//支持请求id
    public static final String SUPPORT_ACTION = "com.dratazo.shanwoxing.support";//支持action

    //请求参数序列化
    private Gson paramEncoder = new Gson();
    /**
     * Must stay distinct from REQUEST_SUPPORT_CODE, since handler branches on msg.what alone.
     */
    private static final int MSG_ERROR = 0x000;//网络异常
    /**
     * Built on the first accepted submit and reused afterwards, so its listeners and title are set
     * only once.
     */
    private PopupDialog popupDialog;//完成动作对话框
    private int periodNum, actionType;
    private TextView titleView;
    private int charityId;
    private String memberId;

    private Intent intent;
    private String answerA, answerB, answerC, answerD, question, title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_question);
        intent = getIntent();
        question = intent.getStringExtra("actionQuestion");//问题
        // When the launching Intent lacks them, periodNum defaults to 1 and charityId and
        // actionType default to 0; the string extras stay null.
        periodNum = intent.getIntExtra("periodNum", 1);//当前投票期数
        answerA = intent.getStringExtra("answerA");//A选项
        answerB = intent.getStringExtra("answerB");//B选项
        answerC = intent.getStringExtra("answerC");//C选项
        answerD = intent.getStringExtra("answerD");//D选项
        charityId = intent.getIntExtra("charityId", 0);//公益ID
        memberId = intent.getStringExtra("memberId");//参与动作的会员id
        actionType = intent.getIntExtra("actionType", 0);//动作类型
        title = intent.getStringExtra("title");

        // initViews must run after the extras are read, because it copies them into the views and
        // measures the question text.
        initViews();
    }

    private void initViews() {
        //初始化控件
        deleteIcon = findViewById(R.id.iv_delete);
        optionLayoutA = findViewById(R.id.ll_a);
        optionLayoutB = findViewById(R.id.ll_b);
        optionLayoutC = findViewById(R.id.ll_c);
        optionLayoutD = findViewById(R.id.ll_d);
        optionBgA = findViewById(R.id.rl_option_bg_a);
        optionBgB = findViewById(R.id.rl_option_bg_b);
        optionBgC = findViewById(R.id.rl_option_bg_c);
        optionBgD = findViewById(R.id.rl_option_bg_d);
        answerATextView = findViewById(R.id.tv_answer_a);
        answerBTextView = findViewById(R.id.tv_answer_b);
        answerCTextView = findViewById(R.id.tv_answer_c);
        answerDTextView = findViewById(R.id.tv_answer_d);
        questionTextView = findViewById(R.id.tv_question);
        sureIcon = findViewById(R.id.iv_sure);

        //设置页面样式
        answerATextView.setText(answerA);
        answerBTextView.setText(answerB);
        answerCTextView.setText(answerC);
        answerDTextView.setText(answerD);
        questionTextView.setText(question);
        // Caps the question at 80% of the screen width so long text wraps. On a 1080px screen the
        // limit is 864px: a question measured at 900px gets a fixed 864px width, while one
        // measured at 500px keeps WRAP_CONTENT.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) questionTextView.getLayoutParams();
        int textWidth = (int) questionTextView.getPaint().measureText(question);
        if (textWidth >= ScreenUtil.getScreenWidth(this) * 0.8) {
            lp.width = (int) (ScreenUtil.getScreenWidth(this) * 0.8);
        } else {
            lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        }
        questionTextView.setLayoutParams(lp);

        //删除图标
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //确定图标
        sureIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submission needs a current selection; the value sent is selectedAnswer, which
                // updateOptionBackgrounds set when that option was picked.
                if (selectedOption != null) {
                    showLoading();
                    Map<String, Object> params = new HashMap<>();
                    params.put("member_id", memberId);
                    params.put("camp_id", charityId);
                    params.put("action_type", actionType);
                    params.put("action_content", selectedAnswer);//问题答案

                    //立即支持
                    String json = paramEncoder.toJson(params);
                    RequestBody body = RequestBody.create(AppConstants.jsonMediaType, json);
                    // The reply is parsed into CreateTimeUpdateResponse and routed back to
                    // onSuccess or onFailure with REQUEST_SUPPORT_CODE.
                    ApiClient.getInstance().post("https://api.app-server.example/AppAdmin/charity/setCharityCompleted.do", AnswerQuestionActivity.this, body, REQUEST_SUPPORT_CODE, AnswerQuestionActivity.this, CreateTimeUpdateResponse.class);
                } else {
                    LoadingDialog.showMessage(AnswerQuestionActivity.this, true, false, "请先选择答案");
                }
            }
        });

        //选项点击事件
        optionLayoutA.setOnClickListener(this);
        optionLayoutB.setOnClickListener(this);
        optionLayoutC.setOnClickListener(this);
        optionLayoutD.setOnClickListener(this);
    }

    //为true时对应动画未在进行
    private boolean selectWidthAnimating = true, selectHeightAnimating = true;
    private boolean deselectWidthAnimating = true, deselectHeightAnimating = true;

    @Override
    public void onClick(View v) {
        //得到具体选择的选项
        if (selectWidthAnimating && selectHeightAnimating && deselectWidthAnimating && deselectHeightAnimating) {
            if (selectedOption != null) {//先前已有选中项
                if (selectedOption == v) {//重复选中同一个项
                    // Tapping the selected option again shrinks it to screen width minus 100dp by
                    // 51dp and the confirm icon to 40dp square, then clears the selection.
                    animateDeselect(v, ScreenUtil.getScreenWidth(this) - ScreenUtil.dpToPx(this, 100), ScreenUtil.dpToPx(this, 51));//取消选择
                    animateDeselect(sureIcon, ScreenUtil.dpToPx(this, 40), ScreenUtil.dpToPx(this, 40));//确定图标动画
                    selectedOption = null;//重置
                } else {//点击另外的项表示选择了该项之前的项取消选择
                    //选择当前项和取消原来选择项
                    animateSelect(v, ScreenUtil.getScreenWidth(this) - ScreenUtil.dpToPx(this, 60), ScreenUtil.dpToPx(this, 55));
                    animateDeselect(selectedOption, ScreenUtil.getScreenWidth(this) - ScreenUtil.dpToPx(this, 100), ScreenUtil.dpToPx(this, 51));//取消选择
                    // The confirm icon is already at its enlarged size here, because the gate
                    // waited for earlier animations to end, so this animates from 50dp to the same
                    // 50dp.
                    animateSelect(sureIcon, ScreenUtil.dpToPx(this, 50), ScreenUtil.dpToPx(this, 50));//确定图标动画
                    selectedOption = (LinearLayout) v;//重置当前选中项
                }
            } else {//尚无选中项
                //选择当前项
                animateSelect(v, ScreenUtil.getScreenWidth(this) - ScreenUtil.dpToPx(this, 60), ScreenUtil.dpToPx(this, 55));
                animateSelect(sureIcon, ScreenUtil.dpToPx(this, 50), ScreenUtil.dpToPx(this, 50));//确定图标动画
                selectedOption = (LinearLayout) v;//重置当前选中项
            }
        }
        // This runs even when the animation gate rejected the tap. In that case selectedOption is
        // unchanged, so a tap on an option other than the selected one leaves every background
        // normal, while selectedAnswer keeps its old text.
        updateOptionBackgrounds(v);//更新选项背景色
    }

    @Override
    public void onSuccess(int responseId, Object response) {
        switch (responseId) {
            case REQUEST_SUPPORT_CODE://提交动作结果
                //关闭对话框
                dismissLoading();
                CreateTimeUpdateResponse data = (CreateTimeUpdateResponse) response;
                if (data != null) {
                    // A null reply or success == false only closes the loading dialog, and nothing
                    // more is shown.
                    if (data.success) {
                        Message msg = new Message();
                        msg.what = REQUEST_SUPPORT_CODE;
                        msg.obj = data.result;
                        // Posting through handler runs the UI work on the looper of the thread
                        // that built the activity, whatever thread delivered the reply.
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
        msg.obj = statusCode;
        // statusCode is boxed into msg.obj and unboxed by the (int) cast in handleMessage.
        handler.sendMessage(msg);
    }

    //主线程通知UI
    private Handler handler = new Handler() {
        // Each branch casts msg.obj back to what its sender put in: an Integer for MSG_ERROR and a
        // CreateTimeUpdateResponse.Result for REQUEST_SUPPORT_CODE.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ERROR:
                    int retCode = (int) msg.obj;
                    SystemUtils.showServerStatusDialog(AnswerQuestionActivity.this, retCode);
                    break;
                case REQUEST_SUPPORT_CODE:
                    CreateTimeUpdateResponse.Result support_data = (CreateTimeUpdateResponse.Result) msg.obj;
                    // Only a non-null result with update true counts as success; anything else
                    // shows the failure toast.
                    if (support_data != null && support_data.update) {
                        sendBroadcast(new Intent(SUPPORT_ACTION));//发送广播更新其他界面
                        showCompletePopup();
                    } else {
                        Toast.makeText(AnswerQuestionActivity.this, "支持失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * 完成动作后显示的对话框
     */
    private void showCompletePopup() {
        if (popupDialog == null) {
            popupDialog = new PopupDialog.Builder(this)
                    .setContentView(LayoutInflater.from(this).inflate(R.layout.view_popup_ads_complete, null))
                    .create();
            titleView = popupDialog.findViewById(R.id.tv_action_title);
            // The title comes from the title extra and is set only when the dialog is first built.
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
                    Intent intent = new Intent(AnswerQuestionActivity.this, VoteActivity.class);
                    intent.putExtra("charityId", charityId);
                    intent.putExtra("memberId", memberId);
                    intent.putExtra("periodNum", periodNum);
                    // VoteActivity receives the charity, member and period; the popup is dismissed
                    // and this activity finishes, leaving the vote page in front.
                    startActivity(intent);
                    //关闭对话框
                    popupDialog.dismiss();
                    finish();
                }
            });
        }
        popupDialog.show();
        // The window is sized after show(): screen width minus 40dp wide, with the height wrapping
        // its content.
        popupDialog.getWindow().setLayout(ScreenUtil.getScreenWidth(this) - ScreenUtil.dpToPx(this, 40), WindowManager.LayoutParams.WRAP_CONTENT);
    }

    //选中动画
    private void animateSelect(final View target, float width, float height) {
        // Animates from the view's current laid-out width to the target over 300ms, writing each
        // frame's value into its LayoutParams. The cast means the target must carry LinearLayout
        // params.
        ValueAnimator widthValue = ValueAnimator.ofFloat(target.getWidth(), width);
        widthValue.setTarget(target);
        widthValue.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) target.getLayoutParams();
                // intValue truncates, so a frame value of 899.7 becomes 899px; the final frame
                // lands on the target, which is a whole number because it was passed in as an int.
                param.width = value.intValue();
                target.setLayoutParams(param);
            }
        });
        widthValue.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Clearing the flag closes the gate in onClick until this animator ends.
                selectWidthAnimating = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The option and the confirm icon animators both write this same flag, so
                // whichever ends first reopens the gate; both last 300ms.
                selectWidthAnimating = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        widthValue.setDuration(300).start();

        // Height runs alongside width rather than after it: both animators start in the same call
        // with the same duration.
        ValueAnimator heightValue = ValueAnimator.ofFloat(target.getHeight(), height);
        heightValue.setTarget(target);
        heightValue.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) target.getLayoutParams();
                param.height = value.intValue();
                target.setLayoutParams(param);
            }
        });
        heightValue.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                selectHeightAnimating = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                selectHeightAnimating = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        heightValue.setDuration(300).start();
    }

    //取消选中动画
    private void animateDeselect(final View target, float width, float height) {
        // Mirrors animateSelect but writes the deselect flags, so a grow and a shrink started by
        // one tap each hold their own pair of flags.
        ValueAnimator widthValue = ValueAnimator.ofFloat(target.getWidth(), width);
        widthValue.setTarget(target);
        widthValue.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) target.getLayoutParams();
                param.width = value.intValue();
                target.setLayoutParams(param);
            }
        });
        widthValue.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // While this is false, onClick ignores selection changes but still repaints the
                // backgrounds.
                deselectWidthAnimating = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                deselectWidthAnimating = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        widthValue.setDuration(300).start();

        // As with width, the start value is the current laid-out height, so a shrink begins from
        // wherever the option actually is.
        ValueAnimator heightValue = ValueAnimator.ofFloat(target.getHeight(), height);
        heightValue.setTarget(target);
        heightValue.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Float value = (Float) animation.getAnimatedValue();
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) target.getLayoutParams();
                param.height = value.intValue();
                target.setLayoutParams(param);
            }
        });
        heightValue.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                deselectHeightAnimating = false;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                deselectHeightAnimating = true;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        heightValue.setDuration(300).start();
    }

    /**
     * 更新选项背景颜色
     */
    private void updateOptionBackgrounds(View clickedView) {
        //A
        if (selectedOption == optionLayoutA && clickedView == optionLayoutA) {
            //只有该项确定选中的情况下才背景变色
            optionBgA.setBackgroundResource(R.drawable.shape_circle_press_bg);
            // Stores the trimmed text shown on option A as the value to submit. An option is
            // highlighted only when it is both the stored selection and the view just tapped, so
            // at most one option sets selectedAnswer per call.
            selectedAnswer = answerATextView.getText().toString().trim();//答案A选中
        } else {
            // Every other option is reset to the normal background, which also clears the
            // highlight of a previously chosen option.
            optionBgA.setBackgroundResource(R.drawable.shape_circle_normal_bg);
        }
        //B
        if (selectedOption == optionLayoutB && clickedView == optionLayoutB) {
            //只有该项确定选中的情况下才背景变色
            optionBgB.setBackgroundResource(R.drawable.shape_circle_press_bg);
            selectedAnswer = answerBTextView.getText().toString().trim();//答案B选中
        } else {
            optionBgB.setBackgroundResource(R.drawable.shape_circle_normal_bg);
        }
        //C
        if (selectedOption == optionLayoutC && clickedView == optionLayoutC) {
            //只有该项确定选中的情况下才背景变色
            optionBgC.setBackgroundResource(R.drawable.shape_circle_press_bg);
            selectedAnswer = answerCTextView.getText().toString().trim();//答案C选中
        } else {
            optionBgC.setBackgroundResource(R.drawable.shape_circle_normal_bg);
        }
        //D
        if (selectedOption == optionLayoutD && clickedView == optionLayoutD) {
            //只有该项确定选中的情况下才背景变色
            optionBgD.setBackgroundResource(R.drawable.shape_circle_press_bg);
            selectedAnswer = answerDTextView.getText().toString().trim();//答案D选中
        } else {
            optionBgD.setBackgroundResource(R.drawable.shape_circle_normal_bg);
        }
    }

    private LoadingDialog loadingDialog;//显示加载对话框

    //显示加载对话框
    private void showLoading() {
        // Created on demand, and touches outside do not close it, so it stays until dismissLoading
        // runs from onSuccess or onFailure.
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
            // Clearing the reference makes the next showLoading build a fresh dialog.
            loadingDialog = null;
        }
    }

}
