/*
 * Never displays a dialog of its own: show() hands the stored subject, and the text joined with
 * the link, to the system share chooser. The chooser is titled with whatever setTitle last
 * received.
 */
package com.dratazo.shanwoxing.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

/**
 * 分享: show() 把标题、内容和链接交给系统的分享选择框 (Intent.ACTION_SEND), 选择框的标题是本对话框的标题。
 */
public class ShareDialog extends Dialog {
    private CharSequence chooserTitle;
    private String shareTitle;
    private String shareText;
    private String shareUrl;

    public ShareDialog(Context context) {
        super(context);
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        // Kept so that show() can give the chooser a title.
        chooserTitle = title;
    }

    //imageUrl: 图片的地址, 纯文本分享不带它
    public void setShareContent(String title, String text, String url, String imageUrl) {
        this.shareTitle = title;
        this.shareText = text;
        this.shareUrl = url;
    }

    @Override
    public void show() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, shareTitle);
        intent.putExtra(Intent.EXTRA_TITLE, shareTitle);
        // The text and the link are joined by one space, and a null in either one appears as the
        // word null.
        intent.putExtra(Intent.EXTRA_TEXT, shareText + " " + shareUrl);
        getContext().startActivity(Intent.createChooser(intent, chooserTitle));
    }
}
