/*
 * Stand-in for the Facebook Account Kit SDK: the settings of the phone login screen, passed to it
 * in the extra AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION.
 */
package com.facebook.accountkit.ui;

import android.os.Parcel;
import android.os.Parcelable;

public final class AccountKitConfiguration implements Parcelable {

    private final LoginType loginType;
    private final AccountKitActivity.ResponseType responseType;
    private final String defaultCountryCode;
    private final String[] smsWhitelist;
    private final AccountKitActivity.TitleType titleType;

    private AccountKitConfiguration(LoginType loginType, AccountKitActivity.ResponseType responseType,
                                    String defaultCountryCode, String[] smsWhitelist,
                                    AccountKitActivity.TitleType titleType) {
        this.loginType = loginType;
        this.responseType = responseType;
        this.defaultCountryCode = defaultCountryCode;
        this.smsWhitelist = smsWhitelist;
        this.titleType = titleType;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public AccountKitActivity.ResponseType getResponseType() {
        return responseType;
    }

    public String getDefaultCountryCode() {
        return defaultCountryCode;
    }

    public String[] getSmsWhitelist() {
        return smsWhitelist;
    }

    public AccountKitActivity.TitleType getTitleType() {
        return titleType;
    }

    public static class AccountKitConfigurationBuilder {
        private final LoginType loginType;
        private final AccountKitActivity.ResponseType responseType;
        private String defaultCountryCode;
        private String[] smsWhitelist;
        private AccountKitActivity.TitleType titleType = AccountKitActivity.TitleType.APP_NAME;

        public AccountKitConfigurationBuilder(LoginType loginType, AccountKitActivity.ResponseType responseType) {
            this.loginType = loginType;
            this.responseType = responseType;
        }

        public AccountKitConfigurationBuilder setDefaultCountryCode(String defaultCountryCode) {
            this.defaultCountryCode = defaultCountryCode;
            return this;
        }

        public AccountKitConfigurationBuilder setSMSWhitelist(String[] smsWhitelist) {
            this.smsWhitelist = smsWhitelist;
            return this;
        }

        public AccountKitConfigurationBuilder setTitleType(AccountKitActivity.TitleType titleType) {
            this.titleType = titleType;
            return this;
        }

        public AccountKitConfiguration build() {
            return new AccountKitConfiguration(loginType, responseType, defaultCountryCode, smsWhitelist,
                    titleType);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(loginType == null ? null : loginType.name());
        dest.writeString(responseType == null ? null : responseType.name());
        dest.writeString(defaultCountryCode);
        dest.writeStringArray(smsWhitelist);
        dest.writeString(titleType == null ? null : titleType.name());
    }

    public static final Creator<AccountKitConfiguration> CREATOR = new Creator<AccountKitConfiguration>() {
        @Override
        public AccountKitConfiguration createFromParcel(Parcel in) {
            String loginType = in.readString();
            String responseType = in.readString();
            String defaultCountryCode = in.readString();
            String[] smsWhitelist = in.createStringArray();
            String titleType = in.readString();
            return new AccountKitConfiguration(
                    loginType == null ? null : LoginType.valueOf(loginType),
                    responseType == null ? null : AccountKitActivity.ResponseType.valueOf(responseType),
                    defaultCountryCode, smsWhitelist,
                    titleType == null ? null : AccountKitActivity.TitleType.valueOf(titleType));
        }

        @Override
        public AccountKitConfiguration[] newArray(int size) {
            return new AccountKitConfiguration[size];
        }
    };
}
