/*
 * Fills a RecyclerView grid of room audience avatars from a list that setUsers replaces whole, and
 * pads the grid to at least eight cells. onBindViewHolder fills a cell from the matching user, or
 * blanks it when the position is past the list. Tapping a filled avatar refetches that user by uid
 * through KRoomJNI and hands the result to the KRoomDialogManager set with
 * setOnAudienceClickListener.
 */
package com.quavovo.hsing.adapter;

import JNI.pack.KRoomJNI;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cwj.hsing.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovo.hsing.HSingApplication;
import com.quavovo.hsing.model.KRoomUserInfo;
import com.quavovo.hsing.room.KRoomDialogManager;
import com.quavovo.hsing.views.RoundImageView;

import java.util.ArrayList;
import java.util.List;

public class AudienceAdapter extends RecyclerView.Adapter {
    
	/**
	 * Receives kickUser calls from avatar taps; while it is null, taps do nothing.
	 */
	private KRoomDialogManager listener;
    /**
     * setUsers clears and refills this list rather than keeping the caller's list, so later adds
     * or removes on that list do not reach the grid.
     */
    private ArrayList<KRoomUserInfo> users;
    private Context context;
    
    public AudienceAdapter(Context context) {
        this.context = context;
        this.users = new ArrayList<>();
    }
    
    /**
     * With 3 users this returns 8, so positions 3 to 7 bind as empty cells; with 10 users it
     * returns 10.
     */
    @Override
    public int getItemCount() {
    	//至少显示 8 个位置
    	if (users.size() < 8) {
    		return 8;
    	} else {
    		return users.size();
    	}
    }
    
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
    	
        final AudienceViewHolder holder = (AudienceViewHolder) viewHolder; 
        if (pos < users.size()) {
        	final KRoomUserInfo user = users.get(pos);
	        ImageLoader.getInstance().displayImage(
	                user.getSmallHeadImg(), holder.avatarView,
	                HSingApplication.optionsDefault);
	        holder.avatarView.setOnClickListener(new View.OnClickListener(){
	            @Override
	            public void onClick(View view) {
	                if(listener!=null && user!=null){
	                	// The tap re-reads the user through JNI by uid instead of using the bound
	                	// object, and a null result skips the kick.
	                	KRoomUserInfo info = KRoomJNI.fetchKRoomUserInfo(user.getUid());
	                	if (info != null) {
	                		listener.kickUser(info);
	                	}
	                }
	            }
	        });
	        
	        // Counts above 99999 are shortened by integer division, so 123456 shows as "123k"
	        // while 99999 shows in full.
	        int ticket = user.getPropers().getTicket();
	        if(ticket > 0){
	            holder.popularityView.setVisibility(View.VISIBLE);
	            if(ticket > 99999){
	                holder.popularityView.setText(ticket / 1000 + "k");
	            }else{
	                holder.popularityView.setText(ticket + "");
	            }
	        }else{
	            holder.popularityView.setVisibility(View.GONE);
	        }
	        
	        // The first three positions each get their own badge background, and every later
	        // position shares the fourth.
	        if(pos == 0){
	            holder.popularityView.setBackgroundResource(R.drawable.shape_bg_audience1);
	        }else if (pos == 1){
	            holder.popularityView.setBackgroundResource(R.drawable.shape_bg_audience2);
	        }else if (pos == 2) {
	            holder.popularityView.setBackgroundResource(R.drawable.shape_bg_audience3);
	        }else{
	            holder.popularityView.setBackgroundResource(R.drawable.shape_bg_audience4);
	        }
        } else {
        	// A recycled holder can still carry an earlier user's image and click listener, so
        	// both are cleared here.
        	holder.avatarView.setImageBitmap(null);
        	holder.avatarView.setOnClickListener(null);
        	holder.popularityView.setVisibility(View.GONE);
        }
        
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(
                R.layout.item_audience, viewGroup, false);
        return new AudienceViewHolder(view);
    }

    class AudienceViewHolder extends RecyclerView.ViewHolder {
        private RoundImageView avatarView;
        private TextView popularityView;

        public AudienceViewHolder(View view) {
            super(view);
            this.avatarView = (RoundImageView) view.findViewById(R.id.item_audience_img);
            this.popularityView = (TextView) view.findViewById(R.id.item_audience_poplarity);
        }
    }
    
    /**
     * This calls notifyDataSetChanged, so it belongs on the UI thread. A null userList throws from
     * addAll after the old users were already cleared.
     */
    public void setUsers(List<KRoomUserInfo> userList) {
        this.users.clear();
        this.users.addAll(userList);
        
        notifyDataSetChanged();
    }
    
    public void setOnAudienceClickListener(KRoomDialogManager listener) {
        this.listener = listener;
    }

}
