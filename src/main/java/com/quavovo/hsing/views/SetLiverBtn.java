/*
 * A RelativeLayout that inflates its own children and switches between two looks: an orange
 * outline with an add icon, or a light background with a remove icon. Callers choose the look
 * through the two state setters. These setters need the child lookups to have run first, either in
 * the code-only constructor or after XML inflation.
 */
package com.quavovo.hsing.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.cwj.hsing.R;

/**
 * 加为主播按钮
 */

public class SetLiverBtn extends RelativeLayout implements View.OnClickListener {
  public SetLiverBtn(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SetLiverBtn(Context context) {
    super(context);
    initViews();
  }

  private RelativeLayout totalLayout;
  private ImageView centerImage;

  private void initViews() {
    // Inflating with this view as root attaches the layout's children directly to it, so the
    // lookups below search those children.
    View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_set_liver, this);
    totalLayout = (RelativeLayout) view.findViewById(R.id.set_liver_total_rl);
    centerImage = (ImageView) view.findViewById(R.id.center_image);


  }
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // The XML constructor does no setup, so the child lookups run here once inflation has added
    // the children.
    initViews();
  }

  public void setAddedState(){
    totalLayout.setBackgroundResource(R.drawable.shape_12px_round_orange_stroke);
    centerImage.setImageResource(R.drawable.add_liver);
  }

  public void setRemovedState(){
    totalLayout.setBackgroundResource(R.drawable.shape_12px_round_light_bg);
    centerImage.setImageResource(R.drawable.remove_liver);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()){

    }
  }
}
