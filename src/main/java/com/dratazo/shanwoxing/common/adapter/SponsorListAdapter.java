/*
 * Lists sponsors, each row showing the sponsor's name and a logo taken from horiLogoPhoto. A row
 * is inflated from item_listview_sponsor only when the list gives no recycled view, and its two
 * views are kept in a ViewHolder tag so later binds skip the lookup.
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
import com.dratazo.shanwoxing.common.model2.Sponsor;

import java.util.List;

public class SponsorListAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    /**
     * Kept by reference, not copied; changes need notifyDataSetChanged before the list shows them.
     */
    private List<Sponsor> items;

    private Context context;

    public SponsorListAdapter(Context context, List<Sponsor> items) {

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
        // The position serves as the id, so ids shift when sponsors are added or removed.
        return i;
    }

    /**
     * Name and logo are set on every bind, so a recycled row shows only the current sponsor. The
     * logo id goes through AppConstants.OssUrls.resolveUrl before it is passed to ImageLoader.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            viewHolder = new ViewHolder();

            // Inflated with a null root, so the root layout params in item_listview_sponsor are
            // not applied at this point.
            convertView =   inflater.inflate(R.layout.item_listview_sponsor,null);

            viewHolder.ivIcon = convertView.findViewById(R.id.iv_sponsor_icon);
            viewHolder.tvSponsorName = convertView.findViewById(R.id.tv_sponsor_name);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Sponsor item = items.get(position);
        viewHolder.tvSponsorName.setText(item.sponsorName);

        ImageLoader.getInstance().displayImage(AppConstants.OssUrls.resolveUrl(item.horiLogoPhoto), viewHolder.ivIcon);

        return convertView;
    }

    /**
     * Holds the icon and name views of one inflated row, read back through the tag when the row is
     * recycled.
     */
    private class ViewHolder{

        private ImageView ivIcon;

        private TextView tvSponsorName;

    }
}
