/*
 * Starts a Facebook Account Kit phone-number login and turns its activity result into a callback.
 * startLogin builds a login configuration, limits SMS login to the country codes held by
 * CountryManager, and launches AccountKitActivity with request code 99. If no codes are cached
 * yet, it first requests them and launches once they arrive. The host activity must pass its
 * onActivityResult arguments to handleLoginResult. That method reads the result under the same
 * request code and reports a token, phone number and country code, or an error message, through
 * LoginResultCallback.
 */
package com.quavovo.hsing.utils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.accountkit.Account;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitCallback;
import com.facebook.accountkit.AccountKitError;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.PhoneNumber;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.quavovo.hsing.model.Country;
import com.quavovo.hsing.views.LoadingDialog2;

import java.util.ArrayList;
import java.util.Locale;

public class AccountKitHelper {

    /**
     * Receives either a token with the national phone number and its country code, with errMsg
     * null, or an error message with the other three null.
     */
    public interface LoginResultCallback {
        void onLoginResult(String token, String errMsg, String phoneNumber, String countryCode);
    }

    public static void startLogin(final Activity activity) {
        final Intent intent = new Intent(activity, AccountKitActivity.class);
        // Intent and builder are final because the country-fetch listener below captures them and
        // finishes the configuration later.
        final AccountKitConfiguration.AccountKitConfigurationBuilder builder =
                new AccountKitConfiguration.
                        AccountKitConfigurationBuilder(LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN);
        ArrayList<String> list = CountryManager.getInstance().getCountryCodes();
        if (list.isEmpty()) {
            // With no cached codes, launching waits for the country request; only
            // onCountriesFetched acts, and onCountriesLoaded does nothing.
            CountryManager.getInstance().addPendingListener(new CountryManager.CountryListener() {
                @Override
                public void onCountriesFetched(boolean b, ArrayList<Country> arrayList, int i) {
                    LoadingDialog2.dismiss();
                    // A failed fetch still launches the login, just without an SMS whitelist or
                    // default country.
                    if (b) {
                        if (arrayList != null) {
                            String[] countryCodes = new String[arrayList.size()];
                            for (int i1 = 0; i1 < arrayList.size(); i1++) {
                                countryCodes[i1] = arrayList.get(i1).fs_code;
                            }
                            builder.setSMSWhitelist(countryCodes);
                            // The first fetched code becomes the default country shown on the
                            // login screen.
                            builder.setDefaultCountryCode(countryCodes[0]);
                        }
                        builder.setTitleType(AccountKitActivity.TitleType.APP_NAME);
                        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, builder.build());
                        activity.startActivityForResult(intent, 99);
                    } else {
                        builder.setTitleType(AccountKitActivity.TitleType.APP_NAME);
                        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, builder.build());
                        activity.startActivityForResult(intent, 99);
                    }
                }

                @Override
                public void onCountriesLoaded(boolean b, ArrayList<Country> arrayList, int i) {

                }
            });
            // The dialog is shown here and dismissed at the start of onCountriesFetched, whichever
            // way the fetch ends.
            LoadingDialog2.show(activity);
            CountryManager.getInstance().requestCountryList(1);
        } else {
            String[] countryCodes = new String[list.size()];
            list.toArray(countryCodes);
            builder.setSMSWhitelist(countryCodes);
            // list is non-empty on this branch, so index 0 exists; for example, codes [A, B]
            // whitelist both and default to A.
            builder.setDefaultCountryCode(countryCodes[0]);
            builder.setTitleType(AccountKitActivity.TitleType.APP_NAME);
            intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, builder.build());
            activity.startActivityForResult(intent, 99);
        }
    }

    public static void handleLoginResult(int requestCode, int resultCode, Intent data,
                                         final LoginResultCallback callback) {
        // Only results for request code 99, the code startLogin uses, are handled; anything else
        // returns without calling back.
        if (requestCode == 99 && data != null) {
            final AccountKitLoginResult result = data.getParcelableExtra("account_kit_log_in_result");
            if (result.getError() != null) {
                callback.onLoginResult(null, result.getError().getErrorType().getMessage(), null, null);
                return;
            } else if (result.wasCancelled()) {
                return;
            }

            if (result.getAccessToken() != null) {
                final String toastMessage = "Success:" + result.getAccessToken().getAccountId();
                final String accessToken = result.getAccessToken().getToken();

                // The account lookup is asynchronous, so the callback runs after this method has
                // returned, from onSuccess or onError.
                AccountKit.getCurrentAccount(new AccountKitCallback<Account>() {
                    @Override
                    public void onSuccess(Account account) {
                        PhoneNumber phoneNumber = account.getPhoneNumber();
                        callback.onLoginResult(accessToken, null, phoneNumber.getPhoneNumber(), phoneNumber.getCountryCode());
                    }

                    @Override
                    public void onError(AccountKitError error) {
                        Log.w("debugg", error.toString());
                        callback.onLoginResult(null, error.getErrorType().getMessage(), null, null);
                    }
                });

            } else {
                // With no access token the callback is not invoked.
                final String toastMessage = String.format(
                        Locale.US,
                        "Success:%s...",
                        result.getAuthorizationCode().substring(0, 10));
            }
        }

    }
}
