/*
 * Shows a donation receipt with the payment record id, amount and date, all read from intent
 * extras in onCreate and formatted in initViews. The status bar is tinted with the bg5_blue
 * colour, and the back button finishes the activity.
 */
package com.dratazo.shanwoxing.recipient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.system.SystemUtils;

import java.text.NumberFormat;

public class DonationEventActivity extends Activity {

    private TextView titleView;
    private RelativeLayout backLayout;

    private TextView amountView;
    private TextView paymentIdView;
    private TextView createDateView;

    private String paymentRecordId;
    private String amountDonation, createDateDonation;

    private Intent intent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donation_event);
        SystemUtils.setStatusBarColor(this, getResources().getColor(R.color.bg5_blue));
        intent = getIntent();
        // The keys paymentrecordId, amountDonathion and createDateDonathion must match, spelling
        // included, what the starting intent puts.
        paymentRecordId = intent.getStringExtra("paymentrecordId");
        amountDonation = intent.getStringExtra("amountDonathion");
        createDateDonation = intent.getStringExtra("createDateDonathion");
        initViews();
    }

    private void initViews(){
        titleView = findViewById(R.id.tv_top);
        backLayout = findViewById(R.id.rl_back);
        amountView = findViewById(R.id.amountDonathion);
        createDateView = findViewById(R.id.createDateDonathion);
        paymentIdView = findViewById(R.id.paymentrecordId);

        NumberFormat formatter = NumberFormat.getInstance();
        // The date is sliced at positions 0–3, 5–6 and 8–9 for year, month and day, with leading
        // zeros dropped. A string shorter than ten characters throws.
        String year = createDateDonation.substring(0, 4);
        String month = createDateDonation.substring(5, 7).replaceFirst("^0", "");
        String day = createDateDonation.substring(8, 10).replaceFirst("^0", "");
        createDateView.setText(year + "年" + month + "月" + day + "日");
        // Long.parseLong throws on a null or non-integer amount. Valid values get locale grouping
        // from NumberFormat, so 50000 shows as 50,000 under an English locale.
        amountView.setText(formatter.format(Long.parseLong(amountDonation)));
        paymentIdView.setText(paymentRecordId);

        titleView.setText("捐款交付单");
        backLayout.setOnClickListener(new DonationEventClickListener());
    }

    private class DonationEventClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.rl_back:
                    DonationEventActivity.this.finish();
                    break;
            }
        }
    }

}
