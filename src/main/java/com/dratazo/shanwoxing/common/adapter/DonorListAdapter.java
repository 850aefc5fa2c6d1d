/*
 * Shows donors in a list, each row with a circular avatar, a nickname and an amount taken from a
 * DonationMember. A row is inflated from item_listview_donor only when the list passes no recycled
 * view. Its views are found once and kept in a ViewHolder set as the row's tag, so each later bind
 * only sets text and starts an image load.
 */
package com.dratazo.shanwoxing.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.model2.DonationMember;
import com.dratazo.shanwoxing.common.widget.CircleImageView;

import java.util.List;

public class DonorListAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * Kept by reference, not copied; getCount and getView read it on each call, so changes made by
     * the caller show after notifyDataSetChanged.
     */
    private List<DonationMember> items;

    private Context context;

    public DonorListAdapter(Context context, List<DonationMember> items) {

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
        // The position doubles as the id, so an id refers to a different donor once items are
        // inserted or removed.
        return i;
    }

    /**
     * Nickname and amount are set on each bind. The avatar id goes through
     * AppConstants.OssUrls.resolveUrl before it is passed to ImageLoader with the CircleImageView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            // With a null root the row's own layout params from item_listview_donor are not
            // applied at inflation.
            convertView =   inflater.inflate(R.layout.item_listview_donor,null);

            viewHolder.ivAvatar = convertView.findViewById(R.id.circle_image);
            // The nickname is shown in the view with id company_title and the amount in
            // donation_amount.
            viewHolder.tvNickname = convertView.findViewById(R.id.company_title);
            viewHolder.tvAmount = convertView.findViewById(R.id.donation_amount);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // position must be below items.size(), the count getCount reports, or List.get throws
        // IndexOutOfBoundsException.
        DonationMember item = items.get(position);
        viewHolder.tvNickname.setText(item.mbrNickName);
        viewHolder.tvAmount.setText(item.amount);

        ImageLoader.getInstance().displayImage(AppConstants.OssUrls.resolveUrl(item.mbrPhotoId), viewHolder.ivAvatar);

        return convertView;
    }

    /**
     * Holds the avatar and the two text views of one inflated row, set as that row's tag and read
     * back when the row is recycled.
     */
    private class ViewHolder{

        private CircleImageView ivAvatar;

        private TextView tvNickname;

        private TextView tvAmount;
    }
}
