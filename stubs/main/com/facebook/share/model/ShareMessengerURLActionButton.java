/*
 * Stand-in for the Facebook Share SDK: a Messenger template button that opens a URL (not kept,
 * see ShareMessengerGenericTemplateContent).
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareMessengerURLActionButton {

    public static final class Builder {
        public Builder setUrl(Uri url) {
            return this;
        }

        public ShareMessengerURLActionButton build() {
            return new ShareMessengerURLActionButton();
        }
    }
}
