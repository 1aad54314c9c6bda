/*
 * Stand-in for the Facebook Account Kit SDK: the account of the current phone login. It asks no
 * server; the stand-in login screen sets the account the user confirmed, and queries answer it on
 * the main thread (or an error when nobody has logged in).
 */
package com.facebook.accountkit;

import android.os.Handler;
import android.os.Looper;

public final class AccountKit {

    private static Account currentAccount;

    private AccountKit() {
    }

    /** Set by the stand-in login screen when a phone login succeeds. */
    public static synchronized void setCurrentAccount(Account account) {
        currentAccount = account;
    }

    public static void getCurrentAccount(final AccountKitCallback<Account> callback) {
        final Account account;
        synchronized (AccountKit.class) {
            account = currentAccount;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account != null) {
                    callback.onSuccess(account);
                } else {
                    callback.onError(new AccountKitError(AccountKitError.Type.NO_ACCOUNT));
                }
            }
        });
    }
}
