// Stand-in for the Facebook SDK's ShareDialog: starts the share screen with the link in the extras (plain stand-in, not the real SDK)
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog extends ScreenDialog<Sharer.Result> {
    public static final int REQUEST_CODE = 30002;

    public ShareDialog(Activity activity) {
        super(activity, REQUEST_CODE);
    }

    public static boolean canShow(Class<?> contentType) {
        return true;
    }

    public void show(ShareLinkContent content) {
        start("com.facebook.SHARE", content.toBundle());
    }

    @Override
    Sharer.Result makeResult(Intent data) {
        return new Sharer.Result(data.getStringExtra("post_id"));
    }
}
