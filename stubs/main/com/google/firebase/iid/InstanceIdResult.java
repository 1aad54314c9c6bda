/*
 * Stand-in for Firebase instance ids: the push token of this app instance.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
