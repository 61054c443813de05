/*
 * Runs one game in a bridged web view, in single-player or matched-battle mode. onCreate finds the
 * game from a game_info JSON extra or from list position and openMode extras, closing if none is
 * found. initView wires the bridge, the matching, battle and result layouts and the single-player
 * overlays. Single mode loads the game URL at once. Battle mode gets page and socket URLs through
 * onGameInfoLoaded, connects after the page reports ready, and bridge callbacks switch views.
 * Single rounds keep daily and all-time bests per game id in private preferences.
 */
package com.galvolix.sdk.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvolix.sdk.GalvoLix;
import com.galvolix.sdk.GalvoLixManager;
import com.galvolix.sdk.KKMatchBattleBridge;
import com.galvolix.sdk.jsbridge.BridgeWebView;
import com.galvolix.sdk.utils.DevUtils;
import com.galvolix.sdk.utils.ExtUtils;
import com.galvolix.sdk.utils.KKComm;
import com.galvolix.sdk.utils.UIUtils;
import com.galvolix.sdk.view.GalvoLixBattleLayout;
import com.galvolix.sdk.view.GalvoLixBattleResultLayout;
import com.galvolix.sdk.view.GalvoLixMatchingLayout;
import com.galvolix.sdk.view.listen.OnGalvoLixExitListener;
import com.umeng.analytics.MobclickAgent;

import java.util.Calendar;

import org.json.JSONObject;

public class MatchBattleActivity extends BaseActivity implements GalvoLixManager.OnGalvoLixStartListener, OnGalvoLixExitListener,
		KKMatchBattleBridge.OnMatchBattleListener, GalvoLixBattleResultLayout.OnClickTryAgainListener,
		View.OnTouchListener, View.OnClickListener {
	/**
	 * Preference keys are these prefixes plus the game id; a separate day stamp per game tells
	 * when the daily best must be reset.
	 */
	private static final String DAY_KEY= "day_";
	private static final String DAY_BEST_SCORE_KEY= "day_base_score_";
	private static final String HISTORY_BEST_SCORE_KEY= "history_base_score_";
	private static final String SP_NAME= "user_score";
	/**
	 * Flipped by each onJsReady call; onGameInfoLoaded reads it to decide whether to connect at
	 * once.
	 */
	private boolean isReady = false;
	private String mWSURL;
	private BridgeWebView mBattleView;
	private ViewGroup mSingleLoadingView, mSingleLoadResultView, mSingleResultView;
	private GalvoLixMatchingLayout mGameMatchLayout;
	private GalvoLixBattleLayout mGameBattleLayout;
	private GalvoLixBattleResultLayout mGameBattleResultLayout;
	private KKMatchBattleBridge mMatchBattleBridge;
	private GalvoLixManager mGalvoLixManager;
	private Handler mH = new Handler();
	private GalvoLix mCurPlayGame;
	private SharedPreferences mSharedPreferences;
	private ImageView mNewBestView;
	/**
	 * Game type to play; stays -1 when nothing supplied a mode, and onResume then closes the
	 * screen.
	 */
	private int openMode = -1;
	/**
	 * True when opened through a game_info extra; finish then also starts the game list.
	 */
	private boolean isIconClickOpen = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		UIUtils.hideBottomUIMenu(this);
		setContentView(findLayoutId("kk_game_match_battle_layout"));
		mGalvoLixManager = GalvoLixManager.getInstance(this);
		mGalvoLixManager.setOnGalvoLixStartListener(this);
		Intent intent = getIntent();
		if (intent.hasExtra("game_info")) {
			try {
				// Any parse or play failure closes the screen; isIconClickOpen is set only after
				// the game has started, so that close does not start the list screen.
				mCurPlayGame = GalvoLix.relGame(new JSONObject(intent.getStringExtra("game_info")));
				openMode = mCurPlayGame.getType();
				mGalvoLixManager.playGame(mCurPlayGame);
				isIconClickOpen = true;
			} catch (Exception e) {
				finish();
			}
		} else {
			// Without game_info the game comes from its list position and mode, both -1 when
			// absent.
			openMode = intent.getIntExtra("openMode", -1);
			int position = intent.getIntExtra("position", -1);
			try {
				mCurPlayGame = mGalvoLixManager.playGame(position, openMode);
			} catch (IndexOutOfBoundsException e) {
				// no game at that position: the screen closes below
			}
		}
		MobclickAgent.onEvent(this, "vsgame_start");
		// Stops before initView when no game was found, so fields set there, such as the bridge,
		// stay null.
		if (mCurPlayGame == null) {
			finish();
			return;
		} else {
			MobclickAgent.onEvent(this, "vsgame_start_" + mCurPlayGame.getId());
		}
		
		mSharedPreferences = getSharedPreferences(SP_NAME,  MODE_PRIVATE);
		// The game's own open type sets the screen orientation.
		setRequestedOrientation(mCurPlayGame.getOpenType());
		initView();
	}
	
	@Override
	public void finish() {
		// When opened through game_info, finishing also starts the list screen, reusing it if it
		// is on top of its task.
		if (isIconClickOpen) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.setClass(this, GalvoLixActivity.class);
			startActivity(intent);
		}
		super.finish();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		if (openMode == -1) {
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void initView() {
		mBattleView = (BridgeWebView) findViewById("id_webview_js");
		mSingleLoadingView = (ViewGroup) findViewById("id_kk_game_loading");
		mSingleResultView = (ViewGroup) findViewById("id_kk_game_single_result");
		mSingleLoadResultView = (ViewGroup) findViewById("id_kk_game_single_load_result_bg");
		mNewBestView = (ImageView) findViewById("id_kk_game_image_new_score");
		mSingleLoadResultView.setOnTouchListener(this);
		// Battle games hide the single-player loading and result overlays from the start.
		if (mCurPlayGame.isBattle()) {
			mSingleLoadingView.setVisibility(View.GONE);
			mSingleLoadResultView.setVisibility(View.GONE);
		}
		mMatchBattleBridge = new KKMatchBattleBridge(this, mBattleView);
		mMatchBattleBridge.setOnMatchBattleListener(this);
		mMatchBattleBridge.setCurPlayGame(mCurPlayGame);
		mGameMatchLayout = (GalvoLixMatchingLayout) findViewById("id_kk_game_layout_matching");
		mGameMatchLayout.setOnGalvoLixExitListener(this);
		mGameMatchLayout.setGameName(mCurPlayGame.getLabel());
		mGameBattleLayout = (GalvoLixBattleLayout) findViewById("id_kk_game_layout_battling");
		mGameBattleLayout.setOnGalvoLixExitListener(this);
		mGameBattleLayout.setGalvoLix(mCurPlayGame);
		mGameBattleLayout.showExitTips(mCurPlayGame.isBattle());
		
		mGameBattleResultLayout = (GalvoLixBattleResultLayout) findViewById("id_kk_game_layout_result");
		mGameBattleResultLayout.setOnGalvoLixExitListener(this);
		mGameBattleResultLayout.setOnClickTryAgainListener(this);
		// Single mode skips matching and loads the game URL now; other modes wait for
		// onGameInfoLoaded to load it.
		if (openMode == GalvoLix.TYPE_SINGLE) {
			mGameMatchLayout.setVisibility(View.GONE);
			mGameBattleLayout.setVisibility(View.VISIBLE);
			mGameBattleResultLayout.setVisibility(View.GONE);
			ExtUtils.extGameLoading(mH, (ViewGroup) mSingleLoadingView.findViewById(UIUtils.getViewId(this, "id_kk_game_loading_layout_ext")));
			ExtUtils.extGameResult(mH, (ViewGroup) findViewById("id_kk_game_result_layout_ext"));
			mBattleView.loadUrl(mCurPlayGame.getUrl());
		}
		findViewById("id_kk_game_btn_change_game").setOnClickListener(this);
		findViewById("id_kk_game_btn_restart").setOnClickListener(this);
	}
	

	@Override
	protected void onDestroy() {
		// The bridge exists only if initView ran. The socket is closed and the bridge released
		// before the web view is emptied and destroyed.
		if (mMatchBattleBridge != null) {
			mMatchBattleBridge.disconnectSocket();
			mMatchBattleBridge.release();
			mBattleView.removeAllViews();
			mBattleView.destroy();
		}
		super.onDestroy();
		ExtUtils.releaseExt(this);
	}

	@Override
	public void onGameInfoLoaded(String gameurl, String wsurl) {
		if (mCurPlayGame != null) {
			mBattleView.loadUrl(gameurl);
		}
		mWSURL = wsurl;
		if (isReady) {
			onJsReady();
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Every back key event, down and up, is consumed, so back never leaves this screen;
		// leaving goes through the exit listeners or the change-game button.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	public void onCancelMatching() {
		finish();
	}

	@Override
	public void onExitGame() {
		finish();
	}

	@Override
	public void onJsReady() {
		// Toggles rather than sets: the first call leaves isReady true, and the call made from
		// onGameInfoLoaded turns it back to false. Each call connects with whatever mWSURL holds
		// at that moment, plus the device id.
		isReady = !isReady;
		mMatchBattleBridge.connectSocket(mWSURL, DevUtils.getDevId(this));
	}
	

	@Override
	public void onGameOver() {
	}

	@Override
	public void onBattleUserLeave() {
		mGameMatchLayout.setVisibility(View.GONE);
		mGameBattleLayout.setVisibility(View.GONE);
		mGameBattleResultLayout.setVisibility(View.VISIBLE);
		mGameBattleResultLayout.battleUserLeave();
	}

	private Runnable mStartGameRunnable = new Runnable() {
		@Override
		public void run() {
			mGameMatchLayout.setVisibility(View.GONE);
			mGameBattleLayout.setVisibility(View.VISIBLE);
			mGameBattleResultLayout.setVisibility(View.GONE);
		}
	};

	@Override
	public void onMatchSuccess(String name, String icon, int sex, int age) {
		// The result screen names both players by the short form of their ids.
		mGameBattleResultLayout.setBattleUserName(DevUtils.getShowId(DevUtils.getDevId(this)), DevUtils.getShowId(name));
		mGameMatchLayout.onMatchSuccess(name, icon, sex, age);
		// Removing first leaves one pending switch; two seconds after the match, the battle layout
		// replaces the matching one.
		mH.removeCallbacks(mStartGameRunnable);
		mH.postDelayed(mStartGameRunnable, 2 * 1000);
	}

	@Override
	public void onClickTryAgain() {
		mMatchBattleBridge.playAgainGame(DevUtils.getDevId(this));
	}

	@Override
	public void onReqPlayAgainGame(String tips) {
		mGameBattleResultLayout.requestPlayAgainGame(tips);
	}

	@Override
	public void onAgainPlayGame() {
		mMatchBattleBridge.playGame();
		mGameMatchLayout.setVisibility(View.GONE);
		mGameBattleLayout.setVisibility(View.VISIBLE);
		mGameBattleResultLayout.setVisibility(View.GONE);
		mGameBattleResultLayout.playAgainGame();
	}

	@Override
	public void onGameOverResult(int resultType, int score) {
		mGameMatchLayout.setVisibility(View.GONE);
		mGameBattleLayout.setVisibility(View.GONE);
		mGameBattleResultLayout.setVisibility(View.VISIBLE);
		if (resultType == KKComm.GAME_RESULT_WIN) {
			mGameBattleResultLayout.winGame();
		} else if (resultType == KKComm.GAME_RESULT_LOSE) {
			mGameBattleResultLayout.loseGame();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Consumes every touch on the load/result overlay so none passes on to views behind it.
		return true;
	}

	@Override
	public void onSingleReady() {}

	@Override
	public void onSingleStart() {
		mGameBattleLayout.showExitTips(true);
		mSingleLoadingView.setVisibility(View.GONE);
		mSingleLoadResultView.setVisibility(View.GONE);
	}

	@Override
	public void onSingleOver(float score) {
		mGameBattleLayout.showExitTips(false);
		TextView curScore = (TextView) findViewById("id_kk_game_single_cur_score");
		curScore.setText(score + mCurPlayGame.getScoreUnit());
		
		Calendar calendar = Calendar.getInstance();
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		// The day stamp is year, zero-based month and day of month as digits, e.g. 2026, 11 and 3
		// give 20261103, so no two dates share one.
		int today = calendar.get(Calendar.YEAR) * 10000 + month * 100 + day;
		// A missing stamp reads as 0, so the first round for a game, like the first round of each
		// new day, overwrites the daily best with this score.
		int savedDay = mSharedPreferences.getInt(DAY_KEY + mCurPlayGame.getId(), 0);
		if (today != savedDay) {
			mSharedPreferences.edit().putFloat(DAY_BEST_SCORE_KEY + mCurPlayGame.getId(), score).commit();
			mSharedPreferences.edit().putInt(DAY_KEY + mCurPlayGame.getId(), today).commit();
		}
		
		// After a reset the stored best equals the score, and the strict comparisons below then
		// show no new-best badge. Example with rank 1: stored 40 and score 55 give a new best of
		// 55 with the badge; score 30 keeps 40.
		float dayBestScore = mSharedPreferences.getFloat(DAY_BEST_SCORE_KEY + mCurPlayGame.getId(), score);
		mNewBestView.setVisibility(View.GONE);
		if ((mCurPlayGame.getScoreRank() == 1 && dayBestScore < score) ||
				(mCurPlayGame.getScoreRank() == 0 && dayBestScore > score)) {
			dayBestScore = score;
			mNewBestView.setRotation(-30);
			mNewBestView.setVisibility(View.VISIBLE);
			mSharedPreferences.edit().putFloat(DAY_BEST_SCORE_KEY + mCurPlayGame.getId(), dayBestScore).commit();
		}
		TextView dayScore = (TextView) findViewById("id_kk_game_single_day_bast_score");
		dayScore.setText(dayBestScore + mCurPlayGame.getScoreUnit());
		
		// With no all-time best stored yet, it starts from this round's score.
		float historyBestScore = mSharedPreferences.getFloat(HISTORY_BEST_SCORE_KEY + mCurPlayGame.getId(), score);
		// The all-time best is compared with the daily best, not the raw score. It is stored every
		// round, so it outlasts the day on which it was made.
		if ((mCurPlayGame.getScoreRank() == 1 && historyBestScore < dayBestScore) ||
				(mCurPlayGame.getScoreRank() == 0 && historyBestScore > dayBestScore)) {
			historyBestScore = dayBestScore;
		}
		mSharedPreferences.edit().putFloat(HISTORY_BEST_SCORE_KEY + mCurPlayGame.getId(), historyBestScore).commit();
		TextView historyScore = (TextView) findViewById("id_kk_game_history_score");
		historyScore.setText(historyBestScore + mCurPlayGame.getScoreUnit());
		
		mSingleLoadingView.setVisibility(View.GONE);
		mSingleLoadResultView.setVisibility(View.VISIBLE);
		mSingleResultView.setVisibility(View.VISIBLE);
		if (mGalvoLixManager != null) {
			// The manager receives the raw round score, not either best.
			mGalvoLixManager.endGame(score);
		}
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		// Ids are resolved by name on each click. Restart hides the badge, shows the loading
		// overlay with the result panel hidden, and reloads the page for a new round.
		if (vid == findViewId("id_kk_game_btn_restart")) {
			mNewBestView.setVisibility(View.GONE);
			mSingleLoadingView.setVisibility(View.VISIBLE);
			mSingleLoadResultView.setVisibility(View.VISIBLE);
			mSingleResultView.setVisibility(View.GONE);
			mBattleView.reload();
		} else if (vid == findViewId("id_kk_game_btn_change_game")) {
			finish();
		}
	}
}
