/*
 * Shows the silk bags a user received, with the layout chosen by kind in the constructor. Kind 1
 * uses a four-slot grid filled by showBags, and any other kind uses a single slot filled by
 * showBag. Each slot maps a bag id to an icon and a count line, and shows a "got" label when the
 * bag's get value is non-zero. Both fill methods show the dialog if it is not already visible, so
 * calling them again only refreshes the content.
 */
package com.quavovo.hsing.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.cwj.hsing.R;
import com.quavovo.hsing.model.SilkBag;
import com.quavovo.hsing.utils.AvatarManager;
import com.quavovo.hsing.utils.ResourceManager;
import com.quavovo.hsing.utils.ScreenUtils;
import com.quavovo.hsing.views.BaseDialog;

import java.util.ArrayList;
import java.util.Locale;

public class SilkBagDialog extends BaseDialog {

    /**
     * The three slot arrays are filled only when kind is 1; with any other kind their entries stay
     * null.
     */
    private ImageView[] imageViews=new ImageView[4];
    private TextView[] countTexts=new TextView[4];
    private TextView[] getTexts=new TextView[4];

    /**
     * Picks both the layout inflated in the constructor and the window size used in onCreate.
     */
    private int kind;
    private View dialogView;
    /**
     * The single-slot views are set only when kind is not 1.
     */
    private ImageView iconView;
    private TextView countText;
    private TextView getText;

    /**
     * Parallel tables: index i in each gives the icon, count and "got" label of slot i.
     */
    private int[] iconIds= new int[]{R.id.dialog_silkbag_ic1, R.id.dialog_silkbag_ic2,R.id.dialog_silkbag_ic3, R.id.dialog_silkbag_ic4};
    private int[] countIds= new int[]{R.id.dialog_silkbag_tv1, R.id.dialog_silkbag_tv2,R.id.dialog_silkbag_tv3, R.id.dialog_silkbag_tv4};
    private int [] getIds=new int[]{R.id.dialog_silkbag_tv1_get, R.id.dialog_silkbag_tv2_get,R.id.dialog_silkbag_tv3_get, R.id.dialog_silkbag_tv4_get};

    public SilkBagDialog(final Context context,int kind) {
        super(context, R.style.dialog_fullscreen);

        this.kind=kind;
        setCanceledOnTouchOutside(true);
        setCancelable(true);



        // Either branch looks up its own OK view and sets its own label text, and the shared click
        // listener is attached to it after the branch.
        if(kind==1){
        dialogView = View.inflate(context, R.layout.dialog_silkbag_get,
                null);


            for(int i=0;i<4;i++){
                imageViews[i]= (ImageView) dialogView.findViewById(iconIds[i]);
                countTexts[i]= (TextView) dialogView.findViewById(countIds[i]);
                getTexts[i]= (TextView) dialogView.findViewById(getIds[i]);
                getTexts[i].setText(ResourceManager.getInstance().getString(R.string.be_get));
            }

            TextView ok=(TextView)dialogView.findViewById(R.id.dialog_silkbag_ok);
            ok.setText(ResourceManager.getInstance().getString(R.string.i_know));
        }else {
            dialogView=View.inflate(context,R.layout.dialog_silkbag_get2,null);
            iconView= (ImageView) dialogView.findViewById(R.id.dialog_silkbag_ic);
            countText= (TextView) dialogView.findViewById(R.id.dialog_silkbag_tv);
            getText= (TextView) dialogView.findViewById(R.id.dialog_silkbag_tv_get);
            getText.setText(ResourceManager.getInstance().getString(R.string.be_get));
            TextView ok=(TextView)dialogView.findViewById(R.id.dialog_silkbag_ok);
            ok.setText(ResourceManager.getInstance().getString(R.string.get_silkbag));

            TextView  congradulate=(TextView)dialogView.findViewById(R.id.tv_congradtulate);
            congradulate.setText(ResourceManager.getInstance().getString(R.string.congradtulate));
        }

        dialogView.findViewById(R.id.dialog_silkbag_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void showBags(ArrayList<SilkBag> silkBags){
        // Requires kind 1 and at most four bags, one per slot in list order. Slots past the list
        // size keep whatever they showed before.
        for(int i=0;i<silkBags.size();i++){
            SilkBag silkBag=silkBags.get(i);
            // Id 10000 uses the bean drawable and the beans format string, and id 10001 uses the
            // ex drawable and the ex format string. For example, id 10001 with num 3 shows
            // ic_silkbag_ex and the ex string formatted with 3.
            if(silkBag.getId()==10000){
                imageViews[i].setImageResource(R.drawable.ic_silkbag_bean);
                countTexts[i].setText(String.format(Locale.US,ResourceManager.getInstance().getString(R.string.beans),silkBag.getNum()));
            }else if(silkBag.getId()==10001){
                imageViews[i].setImageResource(R.drawable.ic_silkbag_ex);
                countTexts[i].setText(String.format(Locale.US,ResourceManager.getInstance().getString(R.string.ex),silkBag.getNum()));
            }else{
                // Any other id is treated as a material: its avatar bitmap is loaded and its name
                // is joined to the count with an "x".
                Bitmap avatar = AvatarManager.loadMaterialAvatar(silkBag.getId());
                imageViews[i].setImageBitmap(avatar);
                countTexts[i].setText(AvatarManager.findMaterial(silkBag.getId()).getName()+"x"+silkBag.getNum());
            }

            if(silkBag.getGet()!=0){
                getTexts[i].setVisibility(View.VISIBLE);
            }else{
                getTexts[i].setVisibility(View.GONE);
            }
        }


        if (!isShowing()) {
            show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window dialogWindow = getWindow();
        // The view inflated in the constructor is set here, and the window is then sized by kind:
        // 201.3 x 278.67 dp for kind 1, otherwise 202 x 240 dp, centred with a 0.6 dim.
        dialogWindow.setContentView(dialogView);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        if(kind==1){
            lp.width = ScreenUtils.dipToPx(201.3f);
            lp.height = ScreenUtils.dipToPx(278.67f);
        }else{
            lp.width = ScreenUtils.dipToPx(202f);
            lp.height = ScreenUtils.dipToPx(240f);
        }


        lp.gravity = Gravity.CENTER;
        lp.dimAmount = 0.6f;
        dialogWindow.setAttributes(lp);
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    /**
     * Single-slot version of showBags with the same id rules, so it requires a kind other than 1.
     */
    public void showBag(SilkBag silkBag){
        if(silkBag.getId()==10000){
            iconView.setImageResource(R.drawable.ic_silkbag_bean);
            countText.setText(String.format(Locale.US,ResourceManager.getInstance().getString(R.string.beans),silkBag.getNum()));
        }else if(silkBag.getId()==10001){
            iconView.setImageResource(R.drawable.ic_silkbag_ex);
            countText.setText(String.format(Locale.US,ResourceManager.getInstance().getString(R.string.ex),silkBag.getNum()));
        }else{
            Bitmap avatar = AvatarManager.loadMaterialAvatar(silkBag.getId());
            iconView.setImageBitmap(avatar);
            countText.setText(AvatarManager.findMaterial(silkBag.getId()).getName()+"x"+silkBag.getNum());
        }

        if(silkBag.getGet()!=0){
            getText.setVisibility(View.VISIBLE);
        }else{
            getText.setVisibility(View.GONE);
        }


        if (!isShowing()) {
            show();
        }
    }



}
