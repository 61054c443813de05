/*
 * End-of-match panel showing both player names, a result line and two buttons. winGame and
 * loseGame set the result only while isOverResult is false, so the first of them in a round
 * decides it; playAgainGame and battleUserLeave clear the flag. The try-again button moves between
 * states. It is enabled at start, disabled with a waiting text after a tap, highlighted with the
 * opponent's tips by requestPlayAgainGame, disabled by battleUserLeave, and reset by
 * playAgainGame.
 */
package com.galvolix.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.galvolix.sdk.view.listen.OnGalvoLixExitListener;

public class GalvoLixBattleResultLayout extends KKBaseFrameLayout implements View.OnClickListener {

	private TextView mResultText;
	private Button mBtnTryAgain, mBtnGoHome;
	private OnGalvoLixExitListener mOnGalvoLixExitListener;
	private TextView mResultMyName, mResultUserName;
	private OnClickTryAgainListener mClickTryAgainListener;
	/** 游戏结果已确定 */
	private boolean isOverResult = false;

	public GalvoLixBattleResultLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public GalvoLixBattleResultLayout(Context context) {
		this(context, null);
	}

	public GalvoLixBattleResultLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init() {
		isOverResult = false;
		LayoutInflater.from(getContext()).inflate(findLayoutId("kk_game_battle_result_layout"), this);

		mResultMyName = (TextView) findViewById("id_kk_game_result_my_name");
		mResultUserName = (TextView) findViewById("id_kk_game_result_user_name");
		mBtnTryAgain = (Button) findViewById("id_kk_game_battle_result_try_again");
		mBtnGoHome = (Button) findViewById("id_kk_game_battle_result_go_home");
		mResultText = (TextView) findViewById("id_kk_game_text_result_state");

		mBtnTryAgain.setOnClickListener(this);
		mBtnGoHome.setOnClickListener(this);
	}

	public void setBattleUserName(String myName,String userName){
		mResultMyName.setText(myName);
		mResultUserName.setText(userName);
	}
	public void setOnGalvoLixExitListener(OnGalvoLixExitListener listener) {
		mOnGalvoLixExitListener = listener;
	}

	public void battleUserLeave() {
		// 对方已经退出
		isOverResult = false;
		mBtnTryAgain.setBackgroundResource(findDrawableId("kk_game_result_btn_try_again_e"));
		mBtnTryAgain.setText(findStringId("kk_game_user_leave"));
		mBtnTryAgain.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == findViewId("id_kk_game_battle_result_try_again")) {

			if (mClickTryAgainListener != null) {
				// The listener runs before the button is disabled, so a second tap cannot send the
				// request again until playAgainGame enables it.
				mClickTryAgainListener.onClickTryAgain();
			}
			mBtnTryAgain.setBackgroundResource(findDrawableId("kk_game_result_btn_try_again_e"));
			mBtnTryAgain.setText(findStringId("kk_game_writing_try_again"));
			mBtnTryAgain.setEnabled(false);

		} else if (vid == findViewId("id_kk_game_battle_result_go_home")) {
			if (mOnGalvoLixExitListener != null) {
				mOnGalvoLixExitListener.onExitGame();
			}
		}
	}

	/** 赢了 */
	public void winGame() {
		if (!isOverResult) {
			mResultText.setText(findStringId("kk_game_win_game"));
			// The color string is ARGB, and its first pair gives a partly transparent alpha.
			mResultText.setTextColor(Color.parseColor("#AAFF0000"));
			isOverResult = true;
		}
	}

	/** 输了 */
	public void loseGame() {
		if (!isOverResult) {
			mResultText.setText(findStringId("kk_game_lose_game"));
			mResultText.setTextColor(Color.parseColor("#AA000000"));
			isOverResult = true;
		}
	}

	/** 对方请求再来一次 */
	public void requestPlayAgainGame(String tips) {
		// Only the background and text change; the enabled state is left as it is, so after this
		// player's own tap the button stays disabled.
		mBtnTryAgain.setBackgroundResource(findDrawableId("kk_game_result_btn_try_again_s"));
		mBtnTryAgain.setText(tips);
	}

	public interface OnClickTryAgainListener {
		void onClickTryAgain();
	}

	/** 再来一次的监听 */
	public void setOnClickTryAgainListener(OnClickTryAgainListener listener) {
		mClickTryAgainListener = listener;
	}

	/** 重置为可再来一次 */
	public void playAgainGame() {
		// Starts a new round, so the next winGame or loseGame call sets the result again.
		isOverResult = false;
		mBtnTryAgain.setBackgroundResource(findDrawableId("kk_game_result_btn_try_again"));
		mBtnTryAgain.setText(findStringId("kk_game_try_again_text"));
		mBtnTryAgain.setEnabled(true);
	}
}
