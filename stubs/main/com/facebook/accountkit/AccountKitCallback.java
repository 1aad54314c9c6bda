/*
 * Stand-in for the Facebook Account Kit SDK: callback of an account query.
 */
package com.facebook.accountkit;

public interface AccountKitCallback<RESULT> {

    void onSuccess(RESULT result);

    void onError(AccountKitError error);
}
