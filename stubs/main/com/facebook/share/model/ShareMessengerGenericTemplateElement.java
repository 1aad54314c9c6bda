/*
 * Stand-in for the Facebook Share SDK: one element of a Messenger generic template.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareMessengerGenericTemplateElement {

    private final String title;
    private final String subtitle;
    private final Uri imageUrl;
    private final ShareMessengerURLActionButton defaultAction;

    private ShareMessengerGenericTemplateElement(Builder builder) {
        title = builder.title;
        subtitle = builder.subtitle;
        imageUrl = builder.imageUrl;
        defaultAction = builder.defaultAction;
    }

    public static final class Builder {
        private String title;
        private String subtitle;
        private Uri imageUrl;
        private ShareMessengerURLActionButton defaultAction;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public Builder setDefaultAction(ShareMessengerURLActionButton defaultAction) {
            this.defaultAction = defaultAction;
            return this;
        }

        public ShareMessengerGenericTemplateElement build() {
            return new ShareMessengerGenericTemplateElement(this);
        }
    }
}
