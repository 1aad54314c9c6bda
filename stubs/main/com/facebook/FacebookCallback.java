/*
 * Stand-in for the Facebook SDK core: the callback a login or share reports its outcome to.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
