/*
 * One adapter serves two rankings, chosen by the rankType string given at construction:
 * "popularity" reads member ranks and "company" reads company ranks, while the other list is
 * ignored. getCount, getItem and getView all branch on the same string, so it must match one of
 * the two exactly. Any other value gives a count of zero. Each row shows a rank number, a photo, a
 * name and an effort amount formatted with the default locale's number format.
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
import com.dratazo.shanwoxing.common.model2.CompanyRankingResponse;
import com.dratazo.shanwoxing.common.model2.MemberRankingResponse;
import com.dratazo.shanwoxing.common.widget.CircleImageView;

import java.text.NumberFormat;
import java.util.List;

public class RankAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    private List<MemberRankingResponse.Result.MemberRank> popularityItems;
    private List<CompanyRankingResponse.Result.CompanyRank> companyItems;

    private Context context;
    /**
     * Compared with equals on every call, so a null rankType throws NullPointerException in
     * getCount.
     */
    private String rankType;

    public RankAdapter(Context context, List<MemberRankingResponse.Result.MemberRank> popularityItems, List<CompanyRankingResponse.Result.CompanyRank> companyItems, String rankType) {

        this.context = context;
        this.popularityItems = popularityItems;
        this.companyItems = companyItems;
        this.rankType = rankType;

        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        int itemsCount = 0;

        // The list for the chosen type must be non-null here, since size() is called on it
        // directly.
        if(rankType.equals("popularity")){
            itemsCount =  popularityItems.size();
        }else if(rankType.equals("company")){
            itemsCount =  companyItems.size();
        }

        return itemsCount;
    }

    @Override
    public Object getItem(int i) {
        // For a rankType other than the two, null is returned.
        Object item = null;

        if(rankType.equals("popularity")){
            item =  popularityItems.get(i);
        }else if(rankType.equals("company")){
            item =   companyItems.get(i);
        }

        return item;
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

            convertView =   inflater.inflate(R.layout.item_rank,null);

            // The holder is set as the tag while still empty; its fields are filled just below.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // These lookups run on every bind, new or recycled, so the holder fields always point into
        // the current convertView.
        viewHolder.tvRanking = convertView.findViewById(R.id.rankingNo);
        viewHolder.ivPhoto= convertView.findViewById(R.id.photoLogo);

        viewHolder.tvEffort = convertView.findViewById(R.id.effortNo);

        viewHolder.tvName = convertView.findViewById(R.id.rankName);

        if(rankType.equals("popularity") && popularityItems != null){
            MemberRankingResponse.Result.MemberRank item = popularityItems.get(position);

            // For mbrType 0 a non-empty photoId is resolved through
            // AppConstants.OssUrls.resolveUrl; a null or empty one falls back to
            // icon_default_photo. Type 1 uses the same fallback on wcPhotoPath.
            if (item.mbrType == 0) {
                if (item.photoId != null && !item.photoId.isEmpty()) {
                    ImageLoader.getInstance().displayImage(AppConstants.OssUrls.resolveUrl(item.photoId), viewHolder.ivPhoto);
                } else {
                    viewHolder.ivPhoto.setImageResource(R.mipmap.icon_default_photo);
                }
            } else if (item.mbrType == 1) { // wcPhotoPath 直接作为图片地址加载,无需转换
                if (item.wcPhotoPath != null && !item.wcPhotoPath.isEmpty()) {
                    ImageLoader.getInstance().displayImage(item.wcPhotoPath, viewHolder.ivPhoto);
                } else {
                    viewHolder.ivPhoto.setImageResource(R.mipmap.icon_default_photo);
                }
            }

            viewHolder.tvRanking.setText(String.valueOf(item.ranking));
            viewHolder.tvName.setText(item.nickName);
            // NumberFormat.getInstance() follows the default locale; in an English locale an
            // effort of 1234567 shows as the fixed sign followed by 1,234,567, and at most three
            // fraction digits are kept.
            viewHolder.tvEffort.setText("\u00a5" + NumberFormat.getInstance().format(item.effort));

        }else if(rankType.equals("company") && companyItems != null){
            CompanyRankingResponse.Result.CompanyRank item = companyItems.get(position);

            // Company rows always load sequareLogoPhoto through resolveUrl, with no default-photo
            // fallback.
            ImageLoader.getInstance().displayImage(AppConstants.OssUrls.resolveUrl(item.sequareLogoPhoto), viewHolder.ivPhoto);

            viewHolder.tvRanking.setText(String.valueOf(item.ranking));
            viewHolder.tvName.setText(item.companyName);
            viewHolder.tvEffort.setText("\u00a5" + NumberFormat.getInstance().format(item.effort));
        }

        return convertView;
    }

    /**
     * The row's photo, rank, effort and name views, kept as the row's tag.
     */
    private class ViewHolder{

        private CircleImageView ivPhoto;

        private TextView tvRanking;

        private TextView tvEffort;
        private TextView tvName;
    }
}
