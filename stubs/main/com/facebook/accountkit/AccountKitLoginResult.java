/*
 * Stand-in for the Facebook Account Kit SDK: what the login screen returns in the extra
 * "account_kit_log_in_result": a token, an error, or a cancel.
 */
package com.facebook.accountkit;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds a token, an error or a cancel flag, and survives an Intent extra as four Parcel values
 * that createFromParcel must read back in the same order that writeToParcel writes them.
 */
public final class AccountKitLoginResult implements Parcelable {

    private final AccessToken accessToken;
    private final AccountKitError error;
    private final boolean cancelled;

    public AccountKitLoginResult(AccessToken accessToken, AccountKitError error, boolean cancelled) {
        this.accessToken = accessToken;
        this.error = error;
        this.cancelled = cancelled;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    /** The stand-in answers with a token, never with an authorization code. */
    public String getAuthorizationCode() {
        return null;
    }

    public AccountKitError getError() {
        return error;
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accessToken == null ? null : accessToken.getAccountId());
        dest.writeString(accessToken == null ? null : accessToken.getToken());
        dest.writeString(error == null ? null : error.getErrorType().name());
        dest.writeInt(cancelled ? 1 : 0);
    }

    public static final Creator<AccountKitLoginResult> CREATOR = new Creator<AccountKitLoginResult>() {
        @Override
        public AccountKitLoginResult createFromParcel(Parcel in) {
            String accountId = in.readString();
            String token = in.readString();
            String errorType = in.readString();
            boolean cancelled = in.readInt() != 0;
            return new AccountKitLoginResult(token == null ? null : new AccessToken(accountId, token),
                    errorType == null ? null : new AccountKitError(AccountKitError.Type.valueOf(errorType)),
                    cancelled);
        }

        @Override
        public AccountKitLoginResult[] newArray(int size) {
            return new AccountKitLoginResult[size];
        }
    };
}
