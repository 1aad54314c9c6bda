/*
 * Fills a fixed help page: two title and content pairs plus a button, all with texts from
 * ResourceManager, where the button opens BaseWebViewActivity on ApiConfig.taskUrl. onCreateView
 * inflates the layout first, and onActivityCreated then fills it, because initViews reaches the
 * views through getView().
 */
package com.quavovo.hsing.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.cwj.hsing.R;
import com.quavovo.hsing.activity.BaseWebViewActivity;
import com.quavovo.hsing.utils.ApiConfig;
import com.quavovo.hsing.utils.ResourceManager;

/**
 * A static help page. Every text is set from ResourceManager.getString, replacing whatever the
 * layout holds.
 */
public class WalletBeansFragment extends Fragment {

    /**
     * Kept as a field only so the click listener can be attached to it.
     */
    private Button beanButton;

    /**
     * Each text replaces the layout's own text, so the shown wording depends only on
     * ResourceManager.
     */
    private void initViews() {
        TextView tvWalletBeansTitle1 = (TextView) getView().findViewById(R.id.tv_wallet_beans_title1);
        tvWalletBeansTitle1.setText(ResourceManager.getInstance().getString(R.string.wallet_beans_title1));
        TextView tvWalletBeansContent1 = (TextView) getView().findViewById(R.id.tv_wallet_beans_content1);
        tvWalletBeansContent1.setText(ResourceManager.getInstance().getString(R.string.wallet_beans_content1));

        TextView tvWalletBeansTitle2 = (TextView) getView().findViewById(R.id.wallet_beans_title2);
        tvWalletBeansTitle2.setText(ResourceManager.getInstance().getString(R.string.wallet_beans_title2));
        TextView tvWalletBeansContent2 = (TextView) getView().findViewById(R.id.tv_wallet_beans_content2);
        tvWalletBeansContent2.setText(ResourceManager.getInstance().getString(R.string.wallet_beans_content2));

        beanButton = (Button) getView().findViewById(R.id.bean_button);
        beanButton.setText(ResourceManager.getInstance().getString(R.string.wallet_beans_button_text));
        beanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page address travels under the "base_webview_url" key, and the button adds
                // no other extras.
                Intent intent = new Intent(getActivity(), BaseWebViewActivity.class);
                intent.putExtra("base_webview_url", ApiConfig.taskUrl);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the container up to the fragment framework.
        return inflater.inflate(R.layout.wallet_bean2, container, false);
    }
}
