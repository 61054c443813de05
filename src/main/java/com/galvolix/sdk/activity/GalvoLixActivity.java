/*
 * Hosts the game list screen: onCreate sets up the status bar, image loading, portrait orientation
 * and the layout, then hands the hall web view to the shared manager and registers as its top-item
 * listener. The manager later calls onChangeTopItem, which builds the single and battle pages once
 * and binds the tab indicator to the pager. Each resume checks the two runtime permissions. If the
 * screen was started with a game_info extra, each resume also posts a delayed jump into the match
 * screen, which fires once and then clears the extra.
 */
package com.galvolix.sdk.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.galvolix.sdk.GalvoLixManager;
import com.galvolix.sdk.jsbridge.BridgeWebView;
import com.galvolix.sdk.utils.ExtUtils;
import com.galvolix.sdk.utils.NativeUtils;
import com.galvolix.sdk.utils.UIUtils;
import com.galvolix.sdk.view.KKListBattleLayout;
import com.galvolix.sdk.view.KKListSingleLayout;
import com.galvolix.sdk.view.ScaleTransitionPagerTitleView;
import com.galvolix.sdk.view.adapter.AdapterData;
import com.galvolix.sdk.view.adapter.GalvoLixMainAdapter;
import com.galvolix.sdk.view.magicindicator.MagicIndicator;
import com.galvolix.sdk.view.magicindicator.ViewPagerHelper;
import com.galvolix.sdk.view.magicindicator.buildins.commonnavigator.CommonNavigator;
import com.galvolix.sdk.view.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import com.galvolix.sdk.view.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import com.galvolix.sdk.view.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import com.galvolix.sdk.view.magicindicator.buildins.commonnavigator.indicators.BezierPagerIndicator;
import com.galvolix.sdk.view.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class GalvoLixActivity  extends BaseActivity implements GalvoLixManager.OnGalvoLixTopItemListener {

	/**
	 * Order matters: indexes 0 and 1 are checked separately below, and only the first grant result
	 * is read.
	 */
	private String[] permissions = { Manifest.permission.READ_PHONE_STATE,// 读取手机状态
			Manifest.permission.WRITE_EXTERNAL_STORAGE };// 创建和删除外部文件
	private GalvoLixManager mGameManager;
	private ViewPager mViewPager = null;
	private KKListSingleLayout mKKListSingleLayout;
	private KKListBattleLayout mKKListBattleLayout;
	private AdapterData mSingleAdapterData, mBattleAdapterData;
	private List<AdapterData> mAdapterDatas = new ArrayList<AdapterData>();
	/**
	 * Main-thread handler that carries the delayed match-screen launch.
	 */
	private Handler mH = new Handler();
    /**
     * Game JSON from the game_info extra; while non-null, a launch into the match screen is still
     * pending.
     */
    private String mGameInfo;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		NativeUtils.transStatusBar(this);
        UIUtils.initImageLoaderConfiguration(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		super.onCreate(savedInstanceState);
		UIUtils.setTranslucentNavigation(this);
		setContentView(findLayoutId("kk_game_list_layout"));
		// Pads the main container by the status bar height so its content starts below that bar.
		findViewById("id_layout_game_list_main").setPadding(0, NativeUtils.getStatusBarHeight(this), 0, 0);
		mGameManager = GalvoLixManager.getInstance(this);
		mGameManager.setGameHallWebView((BridgeWebView)findViewById("id_webview_hall"));
		mGameManager.setOnGalvoLixTopItemListener(this);
		Intent intent = getIntent();
        if (intent.hasExtra("game_info")) {
            mGameInfo = intent.getStringExtra("game_info");
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		checkSelfPermission();
		if (mGameInfo != null) {
			// Removing before posting means repeated resumes leave at most one launch queued, due
			// 1000 ms later.
			mH.removeCallbacks(mGoMatchBattleView);
			mH.postDelayed(mGoMatchBattleView, 1000);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ExtUtils.releaseExt(this);
	}

	/**
	 * Acts only on API 23 and up; on older versions nothing here runs, so isGrantedPermission is
	 * not called. If either permission is missing, any queued launch is dropped and both are
	 * requested with code 0. In onResume this runs before the launch is posted, so it drops only a
	 * launch posted by an earlier resume.
	 */
	private void checkSelfPermission() {
		try {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED
						|| ContextCompat.checkSelfPermission(this,
								permissions[1]) != PackageManager.PERMISSION_GRANTED) {
					mH.removeCallbacks(mGoMatchBattleView);
					ActivityCompat.requestPermissions(this, permissions, 0);
				} else {
	    			// 已经授权
	    			mGameManager.isGrantedPermission();
	    		}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// an interrupted request delivers empty results
		if (grantResults.length > 0) {
			// Only the first result, READ_PHONE_STATE by the array's order, is passed to the
			// manager and decides whether the game list is refreshed.
			mGameManager.permissionStatus(grantResults[0]);
			
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				mGameManager.refreshGameList();
			}
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}
	
	/**
	 * Feeds the tab strip from mAdapterDatas: one scaled title per page, gray when idle and black
	 * when selected, plus a Bezier indicator; tapping a title moves the pager to that index.
	 */
	class MainCommonNavigatorAdapter extends CommonNavigatorAdapter {

		@Override
		public int getCount() {
			return mAdapterDatas == null ? 0 : mAdapterDatas.size();
		}

		@Override
		public IPagerTitleView getTitleView(Context context, final int index) {
			SimplePagerTitleView simplePagerTitleView = new ScaleTransitionPagerTitleView(context);
			simplePagerTitleView.setText(mAdapterDatas.get(index).title);
			simplePagerTitleView.setTextSize(18);
			simplePagerTitleView.setNormalColor(Color.GRAY);
			simplePagerTitleView.setSelectedColor(Color.BLACK);
			simplePagerTitleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(index);
				}
			});
			return simplePagerTitleView;
		}

		@Override
		public IPagerIndicator getIndicator(Context context) {
			return new BezierPagerIndicator(context);
		}
	}

	@Override
	public void onChangeTopItem(boolean hasBattle, boolean hasSingle) {
		// Pages are built only while the list is empty, so only the first call that adds a page
		// takes effect; if both flags are false nothing is added and the next call builds again.
		// Example: hasSingle true and hasBattle false gives one page titled 单机; both true give
		// single first, then battle.
		if (mAdapterDatas.size() <= 0) {
			mViewPager = (ViewPager) findViewById("view_pager");
			mKKListSingleLayout = new KKListSingleLayout(this, mGameManager);
			mKKListBattleLayout = new KKListBattleLayout(this, mGameManager);
			mSingleAdapterData = new AdapterData("单机", mKKListSingleLayout);
			mBattleAdapterData = new AdapterData("对战", mKKListBattleLayout);
			if (hasSingle) {
				mAdapterDatas.add(mSingleAdapterData);
			} if (hasBattle) {
				mAdapterDatas.add(mBattleAdapterData);
			} 
			mViewPager.setAdapter(new GalvoLixMainAdapter(mAdapterDatas));
			MagicIndicator magicIndicator = (MagicIndicator) findViewById("id_kk_game_magic_indicator");
			magicIndicator.setBackgroundColor(Color.TRANSPARENT);
			CommonNavigator commonNavigator = new CommonNavigator(this);
			commonNavigator.setAdapter(new MainCommonNavigatorAdapter());
			magicIndicator.setNavigator(commonNavigator);
			// Binding keeps the indicator in step with pager swipes and the selected page.
			ViewPagerHelper.bind(magicIndicator, mViewPager);
		}
	}
	
	/**
	 * Starts the match screen with the stored game JSON, then clears it so later resumes do not
	 * launch again; SINGLE_TOP reuses a match screen already on top of its task instead of
	 * stacking another.
	 */
	private Runnable mGoMatchBattleView = new Runnable() {
		@Override
		public void run() {
			if (mGameInfo != null) {
				Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("game_info", mGameInfo);
				intent.setClass(GalvoLixActivity.this, MatchBattleActivity.class);
				startActivity(intent);
				mGameInfo = null;
			}
		}
	};
}
