/*
 * Stand-in for the Facebook Account Kit SDK: the settings of the phone login screen, passed to it
 * in the extra AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION.
 */
package com.facebook.accountkit.ui;

import java.io.Serializable;

public final class AccountKitConfiguration implements Serializable {

    private final AccountKitActivity.TitleType titleType;

    private AccountKitConfiguration(AccountKitActivity.TitleType titleType) {
        this.titleType = titleType;
    }

    public AccountKitActivity.TitleType getTitleType() {
        return titleType;
    }

    public static class AccountKitConfigurationBuilder {
        private AccountKitActivity.TitleType titleType = AccountKitActivity.TitleType.APP_NAME;

        public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) {
        }

        /** The stand-in screen asks for the country code; it offers no default. */
        public AccountKitConfigurationBuilder setDefaultCountryCode(String defaultCountryCode) {
            return this;
        }

        /** The stand-in sends no SMS. */
        public AccountKitConfigurationBuilder setSMSWhitelist(String[] smsWhitelist) {
            return this;
        }

        public AccountKitConfigurationBuilder setTitleType(AccountKitActivity.TitleType titleType) {
            this.titleType = titleType;
            return this;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration(titleType);
        }
    }
}
