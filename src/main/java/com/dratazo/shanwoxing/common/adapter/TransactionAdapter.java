/*
 * Binds a list of MemberFundTransaction records to account-history rows, showing the amount and
 * time exactly as given. The title, sign and icon are chosen from the record's type and status
 * strings. Type 0 is titled by the campaign and gets a green plus with no icon. Type 1 is titled
 * by the fund and gets a red dash, with an icon picked by status 1 or 2. Child views are looked up
 * once per inflated row and kept in a ViewHolder tag.
 */
package com.dratazo.shanwoxing.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.model2.MemberFundTransaction;

import java.util.List;

public class TransactionAdapter extends BaseAdapter{
    private LayoutInflater inflater;
    private List<MemberFundTransaction> items;
    private Context context;

    public TransactionAdapter(Context context, List<MemberFundTransaction> items) {
        this.context = context;
        this.items = items;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Child views are looked up only when a row is inflated; recycled rows reuse the holder
        // found in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_listview_account_amount, null);
            holder.titleText = convertView.findViewById(R.id.tv_company_name);
            holder.statusText = convertView.findViewById(R.id.tv_money_status);
            holder.amountText = convertView.findViewById(R.id.tv_money);
            holder.timeText = convertView.findViewById(R.id.tv_time);
            holder.statusIcon = convertView.findViewById(R.id.iv_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MemberFundTransaction item = items.get(position);
        holder.amountText.setText(item.amount);
        holder.timeText.setText(item.createTime);

        String type = item.type;
        String status = item.status;
        // A null or empty type, or any number other than 0 or 1, leaves the title, sign and icon
        // unchanged. On a recycled row that means the previous record's values remain. A
        // non-numeric type throws NumberFormatException.
        if (type != null && !type.isEmpty()) {
            switch (Integer.parseInt(type)){
                case 0:
                    holder.titleText.setText(item.campTitle);
                    holder.statusText.setText("+");
                    holder.statusText.setTextColor(context.getResources().getColor(R.color.green));
                    // INVISIBLE rather than GONE keeps the icon's space, so titles line up across
                    // rows.
                    holder.statusIcon.setVisibility(View.INVISIBLE);
                    break;
                case 1:
                    holder.titleText.setText(item.fundTitle);
                    holder.statusText.setText("—");
                    holder.statusText.setTextColor(context.getResources().getColor(R.color.text7_red));
                    holder.statusIcon.setVisibility(View.VISIBLE);
                    // A status other than 1 or 2, or a missing status, keeps the icon visible with
                    // whatever image the view last had.
                    if (status != null && !status.isEmpty()) {
                        switch (Integer.parseInt(status)){
                            case 1:
                                holder.statusIcon.setImageResource(R.mipmap.account_amount_donation);
                                break;
                            case 2:
                                holder.statusIcon.setImageResource(R.mipmap.account_amount_action);
                                break;
                        }
                    }
                    break;
            }
        }

        return convertView;
    }
    private class ViewHolder {
        private TextView titleText;
        private TextView statusText;
        private TextView amountText;
        private TextView timeText;
        private ImageView statusIcon;

    }
}
