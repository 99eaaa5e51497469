// Stand-in for the Facebook SDK's AppInviteDialog: only its callback registration is used (plain stand-in, not the real SDK)
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

public class AppInviteDialog extends ScreenDialog<AppInviteDialog.Result> {
    public static final int REQUEST_CODE = 30003;

    public AppInviteDialog(Activity activity) {
        super(activity, REQUEST_CODE);
    }

    @Override
    Result makeResult(Intent data) {
        return new Result();
    }

    public static class Result {
    }
}
