/*
 * Lists vote results, one row per fund, showing its title, its percent followed by "%", and a
 * round colour dot. Rows are recycled through a ViewHolder kept in the view's tag. On every bind
 * the dot gets a new oval ShapeDrawable painted with the row's voteColorRes value.
 */
package com.dratazo.shanwoxing.common.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.model2.VoteDataResponse;

import java.util.List;

public class VoteResultAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    private List<VoteDataResponse.Result.VoteData> items;
    /**
     * Holds only the drawable made by the latest getView; each row view keeps its own drawable as
     * its background.
     */
    private ShapeDrawable circleDrawable;

    public VoteResultAdapter(Context context, List<VoteDataResponse.Result.VoteData> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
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

    /**
     * View.setBackground exists from API 16, which this annotation declares for lint.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_listview_vote_result, null);
            viewHolder.circleView = convertView.findViewById(R.id.view_circle_point);
            viewHolder.titleView = convertView.findViewById(R.id.tv_fund_title);
            viewHolder.percentView = convertView.findViewById(R.id.tv_fund_percent);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        VoteDataResponse.Result.VoteData voteData = items.get(position);
        viewHolder.titleView.setText(voteData.fundTitle);
        // A votePercent of 35 shows as "35%".
        viewHolder.percentView.setText(voteData.votePercent + "%");
        circleDrawable = new ShapeDrawable(new OvalShape());
        // voteColorRes goes straight to setColor as a colour int; it is not looked up as a
        // resource here.
        circleDrawable.getPaint().setColor(voteData.voteColorRes);
        // A new drawable on each bind keeps recycled rows from sharing one drawable and its
        // colour.
        viewHolder.circleView.setBackground(circleDrawable);
        return convertView;
    }

    private class ViewHolder {
        private View circleView;
        private TextView titleView;
        private TextView percentView;
    }
}
