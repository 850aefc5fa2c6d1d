/*
 * Binds a list of CharityCampItem values to grid cells, each showing a title, an amount, a fixed
 * symbol and a photo that ImageLoader loads. getView inflates item_gridview only when the grid has
 * no view to recycle. It sizes the image from the screen width read once in the constructor. It
 * keeps the looked-up views in a ViewHolder stored as the cell's tag, so later binds skip
 * findViewById and only set text and start an image load.
 */
package com.dratazo.shanwoxing.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dratazo.shanwoxing.AppConstants;
import com.dratazo.shanwoxing.R;
import com.dratazo.shanwoxing.common.model2.CharityCampItem;
import com.dratazo.shanwoxing.common.system.ScreenUtil;

import java.util.List;

public class CharityGridAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private List<CharityCampItem> items;

    private Context context;

    /**
     * Holds the full screen width, read once at construction; getView halves it for each image, so
     * a later change in screen width is not picked up by this adapter.
     */
    private int columnWidth;

    public CharityGridAdapter(Context context, List<CharityCampItem> items) {
        this.context = context;
        // The list is kept by reference, not copied, so a caller that changes it must call
        // notifyDataSetChanged for the grid to show the change.
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.columnWidth = ScreenUtil.getScreenWidth(context);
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
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();

            // Passing null as the root drops the root layout params declared in item_gridview; the
            // image size is set in code just below.
            convertView = inflater.inflate(R.layout.item_gridview, null);
            viewHolder.ivImage = convertView.findViewById(R.id.iv_image);
            viewHolder.tvText = convertView.findViewById(R.id.tv_text);
            viewHolder.tvMoney = convertView.findViewById(R.id.tv_money);
            viewHolder.tvMoneyIcon = convertView.findViewById(R.id.iv_money);

            // Width is half the screen minus 11 dp and height is half minus 8 dp; with a screen
            // width of 1080 and dpToPx giving 33 and 24, the image is 507 by 516. It is set only
            // on inflation because it is the same for every cell. These are LinearLayout params,
            // so the image's parent must accept them.
            viewHolder.ivImage.setLayoutParams(new LinearLayout.LayoutParams(columnWidth / 2 - ScreenUtil.dpToPx(context, 11.0F),
                    columnWidth / 2 - ScreenUtil.dpToPx(context, 8.0F)));

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        CharityCampItem charityCampItem = items.get(position);
        viewHolder.tvText.setText(charityCampItem.CharityCampTitle);
        // A null amount shows "0" instead of a blank field.
        viewHolder.tvMoney.setText(charityCampItem.CharityCampAmount == null?"0":charityCampItem.CharityCampAmount);
        viewHolder.tvMoneyIcon.setText("\uffe5");

        // The photo id goes through AppConstants.OssUrls.resolveUrl to become an address, and
        // ImageLoader then loads it into this cell's ImageView.
        ImageLoader.getInstance().displayImage(AppConstants.OssUrls.resolveUrl(charityCampItem.CharityCampPhoto), viewHolder.ivImage);

        return convertView;
    }

    /**
     * Caches the four views found in one inflated cell, so a recycled cell can be rebound without
     * searching its layout again.
     */
    private class ViewHolder {

        private ImageView ivImage;

        private TextView tvText;
        private TextView tvMoney;
        private TextView tvMoneyIcon;
    }
}
