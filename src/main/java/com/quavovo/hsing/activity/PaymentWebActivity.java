package com.quavovo.hsing.activity;

import androidx.fragment.app.FragmentTransaction;

import com.cwj.hsing.R;
import com.quavovo.hsing.fragment.PaymentWebFragment;

/**
 * The web wallet (ActivityNavigator.openWalletPage): BaseWebViewActivity with the payment page
 * fragment, which buys coins through Google Play when the page asks. Permission answers go to the
 * fragment.
 */
public class PaymentWebActivity extends BaseWebViewActivity {

    @Override
    protected void addWebFragment() {
        webFragment = new PaymentWebFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.frame_layout, webFragment, "PaymentWebFragment");
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        webFragment.onPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
