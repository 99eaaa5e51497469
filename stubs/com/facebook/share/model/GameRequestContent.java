// Stand-in for the Facebook SDK's GameRequestContent: kept as a Bundle (message, title) (plain stand-in, not the real SDK)
package com.facebook.share.model;

import android.os.Bundle;

public class GameRequestContent {
    private final Bundle fields;

    private GameRequestContent(Bundle fields) {
        this.fields = fields;
    }

    public Bundle toBundle() {
        return fields;
    }

    public static class Builder {
        private final Bundle fields = new Bundle();

        public Builder setMessage(String message) {
            fields.putString("message", message);
            return this;
        }

        public Builder setTitle(String title) {
            fields.putString("title", title);
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(fields);
        }
    }
}
