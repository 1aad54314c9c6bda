/*
 * Stand-in for the Facebook Share SDK: a Messenger generic template sent on behalf of a page.
 * Messenger sharing is not available (see MessageDialog), so its parts are not kept.
 */
package com.facebook.share.model;

public final class ShareMessengerGenericTemplateContent extends ShareContent {

    public static final class Builder {
        public Builder setPageId(String pageId) {
            return this;
        }

        public Builder setGenericTemplateElement(ShareMessengerGenericTemplateElement element) {
            return this;
        }

        public ShareMessengerGenericTemplateContent build() {
            return new ShareMessengerGenericTemplateContent();
        }
    }
}
