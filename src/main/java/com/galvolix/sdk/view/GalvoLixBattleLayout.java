/*
 * In-game overlay with a back button and an exit confirmation panel, inflated and wired by
 * resource name through the base class lookups. With exit tips on, back toggles the panel, and its
 * OK button asks the listener to exit. With tips off, back calls the listener straight away.
 * setGalvoLix picks the panel texts for a battle game or a single game.
 */
package com.galvolix.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.galvolix.sdk.GalvoLix;
import com.galvolix.sdk.utils.UIUtils;
import com.galvolix.sdk.view.listen.OnGalvoLixExitListener;

public class GalvoLixBattleLayout extends KKBaseFrameLayout implements View.OnClickListener {

	private OnGalvoLixExitListener mGameExitListener;
	private boolean showExitTips = true;
	private ViewGroup mExitLayout;
	private TextView mExitTipsText;
	private Button mExitOkBtn;
	private GalvoLix mCurGalvoLix;

	public GalvoLixBattleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	public GalvoLixBattleLayout(Context context) {
		this(context, null);
	}

	public GalvoLixBattleLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void init() {
		// Inflates into this frame itself, so the name lookups below search this view's own
		// children.
		LayoutInflater.from(getContext()).inflate(UIUtils.getLayoutId(getContext(), "kk_game_battle_layout"), this);

		mExitTipsText = (TextView) findViewById("id_kk_game_text_exit_tips");
		findViewById("id_kk_game_btn_gaming_back").setOnClickListener(this);
		mExitLayout = (ViewGroup) findViewById("id_kk_game_exit_layout");
		mExitOkBtn = (Button) findViewById("id_btn_kk_game_exit_ok");
		mExitOkBtn.setOnClickListener(this);
		findViewById("id_btn_kk_game_exit_cancel").setOnClickListener(this);
	}

	public void setOnGalvoLixExitListener(OnGalvoLixExitListener listener) {
		mGameExitListener = listener;
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		// Ids are resolved by name on each click and compared with the clicked view's id. With no
		// listener set, the exit clicks do nothing.
		if (vid == findViewId("id_kk_game_btn_gaming_back")) {
			if (showExitTips) {
				if (mExitLayout.getVisibility() == View.VISIBLE) {
					mExitLayout.setVisibility(View.GONE);
				} else {
					mExitLayout.setVisibility(View.VISIBLE);
				}
			} else {
				if (mGameExitListener != null) {
					mGameExitListener.onExitGame();
				}
			}

		} else if (vid == findViewId("id_btn_kk_game_exit_ok")) {
			if (mGameExitListener != null) {
				mGameExitListener.onExitGame();
			}
		} else if (vid == findViewId("id_btn_kk_game_exit_cancel")) {
			mExitLayout.setVisibility(View.GONE);
		}
	}

	public void setGalvoLix(GalvoLix curGame) {
		mCurGalvoLix = curGame;
		// curGame must be non-null; the texts set here replace whatever the inflated layout holds.
		if (mCurGalvoLix.isBattle()) {
			mExitTipsText.setText(findStringId("kk_battle_game_exit_tips"));
			mExitOkBtn.setText(findStringId("kk_battle_game_exit_ok"));
		} else {
			mExitTipsText.setText(findStringId("kk_single_game_exit_tips"));
			mExitOkBtn.setText(findStringId("kk_single_game_exit_ok"));
		}
	}

	public void showExitTips(boolean show) {
		// This flag is read only on back-button clicks, so a panel already open stays open after
		// tips are turned off.
		showExitTips = show;
	}
}
