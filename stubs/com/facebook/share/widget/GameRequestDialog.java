// Stand-in for the Facebook SDK's GameRequestDialog: starts the game request screen with the request in the extras (plain stand-in, not the real SDK)
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog extends ScreenDialog<GameRequestDialog.Result> {
    public static final int REQUEST_CODE = 30004;

    public GameRequestDialog(Activity activity) {
        super(activity, REQUEST_CODE);
    }

    public void show(GameRequestContent content) {
        start("com.facebook.GAME_REQUEST", content.toBundle());
    }

    @Override
    Result makeResult(Intent data) {
        return new Result(data.getStringExtra("request_id"));
    }

    public static class Result {
        private final String requestId;

        Result(String requestId) {
            this.requestId = requestId;
        }

        public String getRequestId() {
            return requestId;
        }
    }
}
