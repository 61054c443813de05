/*
 * Shows a waiting screen while an opponent is matched. It inflates a named layout, labels the
 * local player with a fixed prefix plus a device id, and counts elapsed seconds. The counter runs
 * on a Handler only while the view is attached and keeps its count in a text view's tag. A cancel
 * button reports to an optional exit listener, and onMatchSuccess swaps the status text and shows
 * the opponent's name.
 */
package com.galvolix.sdk.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galvolix.sdk.utils.DevUtils;
import com.galvolix.sdk.view.listen.OnGalvoLixExitListener;

public class GalvoLixMatchingLayout extends KKBaseFrameLayout implements View.OnClickListener{

	/**
	 * Bound to the constructing thread's looper, so every counter tick runs there and touches the
	 * text views from that thread.
	 */
	private Handler mH=new Handler();
	private TextView mWaitTimeText;
	private TextView mMatchStatusTips;
	private TextView mMatchUserName;
	private TextView mMatchMyName;
	private TextView mMatchGameName;
	
	private OnGalvoLixExitListener mOnGalvoLixExitListener;
	
	public GalvoLixMatchingLayout(Context context) {
		this(context,null);
	}
	
	public GalvoLixMatchingLayout(Context context, AttributeSet attrs) {
		this(context,attrs,0);
	}
	
	public GalvoLixMatchingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	private void init(){
		LayoutInflater.from(getContext()).inflate(findLayoutId("kk_game_matching_layout"), this);
		findViewById("id_btn_cancel_match").setOnClickListener(this);
		mWaitTimeText=(TextView) findViewById("id_kk_game_write_time");
		// Elapsed seconds live in this tag as an Integer; the runnable casts it back, so it must
		// stay an Integer.
		mWaitTimeText.setTag(0);
		
		mMatchStatusTips=(TextView) findViewById("id_kk_game_matching_status");
		mMatchStatusTips.setText(findStringId("kk_game_matching"));
		
		mMatchUserName=(TextView) findViewById("id_kk_game_matching_user_name");
		mMatchUserName.setText("---");
		
		mMatchMyName=(TextView) findViewById("id_kk_game_matching_my_name");
		mMatchMyName.setText("游客"+DevUtils.getShowId(getContext()));
		
		mMatchGameName=(TextView) findViewById("id_kk_game_matching_game_name");
	}
	
	public void setGameName(String gname){
		mMatchGameName.setText(gname);
	}

	@Override
	public void onClick(View v) {
		// Only the cancel button registers this handler; with no exit listener set, the click does
		// nothing.
		if(mOnGalvoLixExitListener!=null){
			mOnGalvoLixExitListener.onCancelMatching();
		}
	}

	private Runnable mWaitTimeRunnable=new Runnable() {
		@Override
		public void run() {
			// Reads the count, adds one and formats it into the wait-time string, e.g. a tag of 4
			// displays 5.
			int time=(Integer)mWaitTimeText.getTag();
			time++;
			mWaitTimeText.setText(String.format(getResources().getString(findStringId("kk_game_write_time")), time));
			mWaitTimeText.setTag(time);
			
			// Removing before reposting keeps a single pending tick, so the count advances once
			// per second.
			mH.removeCallbacks(mWaitTimeRunnable);
			mH.postDelayed(mWaitTimeRunnable, 1000);
			
		}
	} ;
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Each attach restarts ticking from the stored tag rather than from zero.
		mH.removeCallbacks(mWaitTimeRunnable);
		mH.postDelayed(mWaitTimeRunnable, 1000);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the self-rescheduling tick so nothing fires for a detached view.
		mH.removeCallbacks(mWaitTimeRunnable);
	}
	
	public void setOnGalvoLixExitListener(OnGalvoLixExitListener l){
		mOnGalvoLixExitListener=l;
	}
	
	public void onMatchSuccess(String name,String icon,int sex,int age){
		mMatchStatusTips.setText(findStringId("kk_game_matching_success"));
		// Shows the name's last four characters behind the same prefix as the local player; a name
		// shorter than four characters makes substring throw StringIndexOutOfBoundsException.
		mMatchUserName.setText("游客"+name.substring(name.length()-4));
	}
	
}
