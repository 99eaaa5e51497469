// Stand-in for the Facebook SDK's ShareLinkContent: a link kept as a Bundle (title, description, link, picture) (plain stand-in, not the real SDK)
package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

public class ShareLinkContent {
    private final Bundle fields;

    private ShareLinkContent(Bundle fields) {
        this.fields = fields;
    }

    public Bundle toBundle() {
        return fields;
    }

    public static class Builder {
        private final Bundle fields = new Bundle();

        public Builder setContentTitle(String title) {
            fields.putString("title", title);
            return this;
        }

        public Builder setContentDescription(String description) {
            fields.putString("description", description);
            return this;
        }

        public Builder setContentUrl(Uri url) {
            fields.putString("link", url.toString());
            return this;
        }

        public Builder setImageUrl(Uri url) {
            fields.putString("picture", url.toString());
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(fields);
        }
    }
}
