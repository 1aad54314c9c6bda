/*
 * Stand-in for the Facebook Share SDK: a Messenger template button that opens a URL.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareMessengerURLActionButton {

    private final Uri url;

    private ShareMessengerURLActionButton(Builder builder) {
        url = builder.url;
    }

    public static final class Builder {
        private Uri url;

        public Builder setUrl(Uri url) {
            this.url = url;
            return this;
        }

        public ShareMessengerURLActionButton build() {
            return new ShareMessengerURLActionButton(this);
        }
    }
}
