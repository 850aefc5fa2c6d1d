/*
 * Hosts two fragments in R.id.container behind a segment control and switches between them:
 * PaymentRecipientFragment under tag "0" and DonationSourceFragment under tag "1". initTabs first
 * looks both up by tag so that fragments the FragmentManager kept across recreation are reused
 * rather than added twice, then shows segment 0. Each segment click calls showFragment with its
 * index. The public getters and setters hold ids and a request type; nothing in this class sets
 * them, so they stay null and 0 until a caller does.
 */
package com.dratazo.shanwoxing.account;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.RelativeLayout;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.fragment.DonationSourceFragment;
import com.dratazo.shanwoxing.common.fragment.PaymentRecipientFragment;
import com.dratazo.shanwoxing.common.system.SystemUtils;
import com.dratazo.shanwoxing.common.widget.SegmentControl;

public class PaymentByDonationActivity extends FragmentActivity {

    private RelativeLayout backLayout;
    private SegmentControl segmentControl;
    private PaymentRecipientFragment recipientFragment;
    private DonationSourceFragment sourceFragment;

    private String memberId;
    private String donationId;
    private String fundId;
    private String fundDecisionId;
    private int requestType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_donation);
        SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg5_blue));
        initViews();
        initTabs();
    }

    private void initViews() {
        backLayout = findViewById(R.id.rl_back);
        segmentControl = findViewById(R.id.segment_control);

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PaymentByDonationActivity.this.finish();
            }
        });
        segmentControl.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
            @Override
            public void onSegmentControlClick(int index) {
                showFragment(index);
            }
        });
    }

    private void initTabs(){
        // On a first launch both lookups return null, and showFragment creates the fragment on
        // demand.
        recipientFragment = (PaymentRecipientFragment) getSupportFragmentManager().findFragmentByTag("0");
        sourceFragment = (DonationSourceFragment) getSupportFragmentManager().findFragmentByTag("1");
        showFragment(0);
    }

    /**
     * Hides every fragment that exists, then shows the chosen one, creating and adding it under
     * its tag the first time it is needed. An index other than 0 or 1 leaves both hidden. All
     * changes go into one transaction, so they take effect together at commit.
     */
    private void showFragment(int index){
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (recipientFragment != null){
            transaction.hide(recipientFragment);
        }
        if (sourceFragment != null){
            transaction.hide(sourceFragment);
        }
        switch (index){
            case 0:
                if (recipientFragment == null){
                    recipientFragment = new PaymentRecipientFragment();
                    transaction.add(R.id.container, recipientFragment, "0");
                } else {
                    transaction.show(recipientFragment);
                }
                break;
            case 1:
                if (sourceFragment == null){
                    sourceFragment = new DonationSourceFragment();
                    transaction.add(R.id.container, sourceFragment, "1");
                } else {
                    transaction.show(sourceFragment);
                }
                break;
        }
        transaction.commit();
    }

    /**
     * This and the following accessors only store and return values. The ids start as null and
     * requestType as 0.
     */
    public void setMemberId(String memberId) {
        this.memberId = memberId;
    }

    public String getMemberId(){
        return memberId;
    }

    public void setDonationId(String donationId) {
        this.donationId = donationId;
    }

    public String getDonationId() {
        return donationId;
    }

    public void setFundId(String fundId) {
        this.fundId = fundId;
    }

    public String getFundId() {
        return fundId;
    }

    public void setFundDecisionId(String fundDecisionId) {
        this.fundDecisionId = fundDecisionId;
    }

    public String getFundDecisionId() {
        return fundDecisionId;
    }

    public void setRequestType(int requestType){
        this.requestType = requestType;
    }

    public int getRequestType() {
        return requestType;
    }
}
