/*
 * Stand-in for the Facebook Share SDK: one element of a Messenger generic template (not kept,
 * see ShareMessengerGenericTemplateContent).
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareMessengerGenericTemplateElement {

    public static final class Builder {
        public Builder setTitle(String title) {
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            return this;
        }

        public Builder setDefaultAction(ShareMessengerURLActionButton defaultAction) {
            return this;
        }

        public ShareMessengerGenericTemplateElement build() {
            return new ShareMessengerGenericTemplateElement();
        }
    }
}
