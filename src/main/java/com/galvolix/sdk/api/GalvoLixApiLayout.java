/*
 * A draggable floating icon view that takes every touch itself. A press that never moves far
 * enough counts as a tap and opens the activity picked by GalvoLixSDK's cached config. A drag
 * shifts the view by changing its FrameLayout margins, and each release snaps it to the nearer
 * side edge. A tap also calls GalvoLixSDK.clickIcon, which needs GalvoLixSDK.show to have run
 * first, to clear the new-content marker.
 */
package com.galvolix.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.galvolix.sdk.activity.GalvoLixActivity;
import com.galvolix.sdk.utils.UIUtils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class GalvoLixApiLayout extends RelativeLayout {

	// 图标靠左时红点的左边距
	private static final int POINT_X = 95;

	/**
	 * Values of the config's "click_page" field; any other value makes a tap open nothing, though
	 * clickIcon still runs.
	 */
	private static final int PAGE_INDEX_LIST = 0;
	private static final int PAGE_IMAGE_GAME = 1;

	/**
	 * Raw screen coordinates of the last handled point, set to -1 after release.
	 */
	private float mX;
	private float mY;

	/**
	 * Once set, it stays true until release, so the drag keeps following the finger and the
	 * release is not taken as a tap.
	 */
	private boolean isMove = false;

	public GalvoLixApiLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GalvoLixApiLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalvoLixApiLayout(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mX = event.getRawX();
			mY = event.getRawY();
			isMove = false;
			break;
		case MotionEvent.ACTION_UP:
			// Only a touch that never crossed the drag threshold launches anything.
			if (!isMove) {
				startApp();
			}
			isMove = false;
			mY = -1;
			mX = -1;
			// Runs on every release, taps included, so the icon always ends on a side edge.
			stopAnim();
			break;
		case MotionEvent.ACTION_MOVE:
			float x = event.getRawX();
			float y = event.getRawY();
			// The drag starts only after the finger moves more than half the view's width or
			// height on one axis, e.g. more than 70px for a 140px view (integer division).
			if (isMove || Math.abs(x - mX) > getWidth() / 2 || Math.abs(y - mY) > getHeight() / 2) {
				isMove = true;
				updateUI(x, y);
				// Updated after updateUI, which moves the view by the distance from these old
				// values to the new point.
				mX = x;
				mY = y;
			}
			break;
		}
		// Always true and super is never called, so child views never get touch events.
		return true;
	}

	private void startApp() {
		
		MobclickAgent.onEvent(getContext(), "vsgame_click");
		
		// Null when no config was fetched, when the fetched one was dropped, or after an earlier
		// tap cleared it; then the home page opens.
		String cfgJson = GalvoLixSDK.getConfigJsonStr();
		if (cfgJson != null) {
			try {
				JSONObject jsonObj = new JSONObject(cfgJson);
				// Without "click_page" nothing is opened.
				if (jsonObj != null && jsonObj.has("click_page")) {
					int pageIndex = jsonObj.getInt("click_page");
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					if (pageIndex == PAGE_INDEX_LIST) {
						// 跳到首页
						intent.setClass(getContext(), GalvoLixActivity.class);
						getContext().startActivity(intent);
					} else if (pageIndex == PAGE_IMAGE_GAME) {
						// 跳到游戏大图
						if (jsonObj.has("game_info")) {
							// The nested object is passed on as a string under the same extra key
							// that GalvoLixSDK.startGame uses.
							intent.putExtra("game_info", jsonObj.getJSONObject("game_info").toString());
						}
						intent.setClass(getContext(), GalvoLixActivity.class);
						getContext().startActivity(intent);
					}
				}
			} catch (Exception e) {
				// Bad JSON is only logged, and clickIcon still runs.
				e.printStackTrace();
			}
		} else {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// 跳到首页
			intent.setClass(getContext(), GalvoLixActivity.class);
			getContext().startActivity(intent);
		}
		GalvoLixSDK.clickIcon();
	}

	private void updateUI(final float x, final float y) {
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
		// Adds the finger's movement since the last point, e.g. leftMargin 0, mX 100, x 130 gives
		// 30.
		params.leftMargin = (int) (params.leftMargin + (x - mX));
		params.topMargin = (int) (params.topMargin + (y - mY));
		setLayoutParams(params);
	}

	private void stopAnim() {
		// Assumes the view is attached; the parent's size sets the snap bounds.
		ViewGroup parent = (ViewGroup) getParent();

		FrameLayout.LayoutParams paramIcon = (FrameLayout.LayoutParams) getLayoutParams();
		int x = paramIcon.leftMargin;
		int y = paramIcon.topMargin;
		int width = parent.getWidth();
		int height = parent.getHeight();

		View pointView = findViewById(UIUtils.getViewId(getContext(), "id_kk_game_new_game_point"));
		RelativeLayout.LayoutParams paramPoint = (RelativeLayout.LayoutParams) pointView.getLayoutParams();

		// 贴边：吸附到较近的左右边缘
		if (x >= width / 2) {
			paramIcon.leftMargin = width - getWidth();
			paramPoint.leftMargin = 0;
		} else {
			paramIcon.leftMargin = 0;
			paramPoint.leftMargin = UIUtils.math(POINT_X);
		}

		// Pins the icon to the bottom if it sticks out past it. Otherwise, a top margin less than
		// the icon's height, e.g. 100 with a 150 tall icon, becomes 0.
		if (getHeight() + y > height) {
			paramIcon.topMargin = height - getHeight();
		} else if (y - getHeight() < 0) {
			paramIcon.topMargin = 0;
		}
		setLayoutParams(paramIcon);
	}

}
