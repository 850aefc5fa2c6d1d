/*
 * Lists the user's camps, each row showing a title, a status label and icon, and the camp's main
 * photo. The label and icon are chosen from status, and for status 1 also from periodCamp. Rows
 * are inflated from item_listview_my_activities only when no recycled view is given, and their
 * views are cached in a ViewHolder tag.
 */
package com.dratazo.shanwoxing.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.model2.CampListResponse;

import java.util.List;

public class MyActivitiesAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * Kept by reference, so edits by the caller need notifyDataSetChanged to show.
     */
    private List<CampListResponse.Result.Camp> items;

    private Context context;

    public MyActivitiesAdapter(Context context, List<CampListResponse.Result.Camp> items) {

        this.context = context;
        this.items = items;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            convertView =   inflater.inflate(R.layout.item_listview_my_activities,null);
            viewHolder.ivMainPhoto = convertView.findViewById(R.id.iv_mainphoto_id);
            viewHolder.ivStatus = convertView.findViewById(R.id.iv_status);

            viewHolder.tvTitle = convertView.findViewById(R.id.tv_title);
            viewHolder.tvPeriod = convertView.findViewById(R.id.tv_periodcamp);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CampListResponse.Result.Camp item = items.get(position);

        viewHolder.tvTitle.setText(item.title);

        // Status 1 gives one of two labels, depending on periodCamp, with the period icon in both
        // cases; 3 gives the success icon; 4 gives the fail icon; any other value, such as 0 or 2,
        // gives the completed label and icon. Every branch sets both views, so a recycled row
        // never keeps the previous camp's status.
        if(item.status == 1){
            if(item.periodCamp){
                viewHolder.tvPeriod.setText("周期性");
                viewHolder.ivStatus.setImageResource(R.mipmap.ic_activities_period);
            }else{
                viewHolder.tvPeriod.setText("未完结");
                viewHolder.ivStatus.setImageResource(R.mipmap.ic_activities_period);
            }
        }else if(item.status == 3){
            viewHolder.tvPeriod.setText("成功");
            viewHolder.ivStatus.setImageResource(R.mipmap.ic_activities_success);
        }else if(item.status == 4){
            viewHolder.tvPeriod.setText("失败");
            viewHolder.ivStatus.setImageResource(R.mipmap.ic_activities_fail);
        }else{  //已完结
            viewHolder.tvPeriod.setText("已完结");
            viewHolder.ivStatus.setImageResource(R.mipmap.ic_activities_complete);
        }

        // mainPhotoId is turned into an address by AppConstants.OssUrls.resolveUrl, and
        // ImageLoader then loads it asynchronously into the row's ImageView.
        ImageLoader.getInstance().displayImage(AppConstants.OssUrls.resolveUrl(item.mainPhotoId), viewHolder.ivMainPhoto);

        return convertView;
    }

    /**
     * The four views of one inflated row, set as its tag and read back on recycle.
     */
    private class ViewHolder{

        private ImageView ivMainPhoto;
        private ImageView ivStatus;

        private TextView tvTitle;
        private TextView tvPeriod;
    }
}
