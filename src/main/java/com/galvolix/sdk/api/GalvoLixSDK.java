/*
 * Static entry point that puts the floating icon into a host FrameLayout, fetches a JSON config
 * with OkHttp and records in SharedPreferences whether the current config was clicked. show must
 * be called first: it sets the context, preferences, handler and HTTP client that both callbacks
 * and clickIcon use. The network callbacks run off the UI thread and send UI work as messages to
 * ApiHandler, which swaps the icon bitmap and shows or hides the red point. The fetched string
 * waits in CONFIG_JSON_STR for the icon's tap logic until clickIcon clears it.
 */
package com.galvolix.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import com.galvolix.sdk.activity.GalvoLixActivity;
import com.galvolix.sdk.utils.UIUtils;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class GalvoLixSDK {

	private static final String TAG = GalvoLixSDK.class.getSimpleName();
	/**
	 * Preferences file name, then keys for the stored config, the clicked flag and the config
	 * version.
	 */
	private static final String KK_GAME_CONFIG = "icon_cfg";
	private static final String KK_GAME_CONFIG_KEY = "icon_cfg_key";
	private static final String KK_GAME_CONFIG_CLICK_KEY = "is_click";
	private static final String KK_GAME_CONFIG_VERSION_KEY = "version";
	private static final String ICON_CONFIG_URL = "https://config.example/static-data/config/icon_cfg.json";
	/**
	 * Applied only as the read timeout, in seconds.
	 */
	private static final long TIME_OUT = 5;

	private static GalvoLixApiLayout mGalvoLixApiLayout;
	private static Context mAppContext;
	private static ApiHandler mH = null;
	private static SharedPreferences mSharedPreferences;
	private static OkHttpClient mHttpClient;
	/**
	 * Null means no pending config: nothing fetched yet, the fetch matched an already clicked
	 * config, or a tap cleared it.
	 */
	private static String CONFIG_JSON_STR = null;
	private static Callback mConfigCallback = new Callback() {

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			try {
				CONFIG_JSON_STR = response.body().string();
				String cfg = mSharedPreferences.getString(KK_GAME_CONFIG_KEY, null);
				boolean isClick = mSharedPreferences.getBoolean(KK_GAME_CONFIG_CLICK_KEY, false);
				// Kept only if the user never clicked or the content differs from the stored copy.
				// Otherwise it is cleared, so a tap opens the home page.
				if (CONFIG_JSON_STR != null && (!isClick || !CONFIG_JSON_STR.equals(cfg))) {
					mSharedPreferences.edit().putString(KK_GAME_CONFIG_KEY, CONFIG_JSON_STR).commit();
					JSONObject jsonObj = new JSONObject(CONFIG_JSON_STR);
					if (jsonObj != null && jsonObj.has(KK_GAME_CONFIG_VERSION_KEY)) {
						int cfgVersion = mSharedPreferences.getInt(KK_GAME_CONFIG_VERSION_KEY, -1);
						int version = jsonObj.getInt(KK_GAME_CONFIG_VERSION_KEY);
						// A past click still counts only if its stored version equals the new one,
						// e.g. clicked at version 3 and fetched version 4 turns isClick false and
						// the point shows again.
						if(isClick){
							if(version == cfgVersion){
								isClick = true;
							}else{
								isClick = false;
							}
						}
						if (jsonObj.has("icon_path") && !isClick) {
							// Saves the new version and resets the clicked flag before the icon
							// download.
							mSharedPreferences.edit().putInt(KK_GAME_CONFIG_VERSION_KEY, version).commit();
							mSharedPreferences.edit().putBoolean(KK_GAME_CONFIG_CLICK_KEY, false).commit();
							String iconPath = jsonObj.getString("icon_path");
							if (iconPath != null && iconPath.trim().length() > 0) {
								Request request = new Request.Builder().url(iconPath).get().build();
								mHttpClient.newCall(request).enqueue(mIconCallback);
								// Sent right after the download is queued, so the point can show
								// before the new icon arrives.
								mH.sendEmptyMessage(ApiHandler.WHAT_SHOW_RED_POINT);
							}
						}
					}
				} else {
					CONFIG_JSON_STR = null;
				}

			} catch (Exception e) {
				// A parse error leaves CONFIG_JSON_STR holding the raw string just read.
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(Call call, IOException e) {

		}
	};

	private static Callback mIconCallback = new Callback() {

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			// Unsuccessful responses are dropped; the raw bytes go to the handler for decoding.
			if (mH != null && response.isSuccessful()) {
				Message msg = Message.obtain();
				msg.what = ApiHandler.WHAT_UPDATE_ICON;
				msg.obj = response.body().bytes();
				mH.sendMessage(msg);
			}
		}

		@Override
		public void onFailure(Call call, IOException e) {

		}
	};

	/**
	 * Only static members; no instances.
	 */
	private GalvoLixSDK() {
	}

	public static final void show(FrameLayout layout) {

		// Does nothing below API 17.
		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return;
		}

		if (layout == null) {
			Log.e(TAG, "call show ,the layout is null!!");
			return;
		}
		
		mAppContext = layout.getContext();
		mSharedPreferences = mAppContext.getSharedPreferences(KK_GAME_CONFIG, Context.MODE_PRIVATE);

		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) mAppContext.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);

		// The inflated layout's root must be a GalvoLixApiLayout or the cast throws.
		mGalvoLixApiLayout = (GalvoLixApiLayout) LayoutInflater.from(mAppContext)
				.inflate(UIUtils.getLayoutId(mAppContext, "kk_game_other_icon_layout"), null);
		UIUtils.doLayoutScreenAdaptation(mAppContext, mGalvoLixApiLayout);
		
		// A square side of 140 scaled by screen width over UIUtils.DEF_WIDTH, e.g. on a screen 1.5
		// times DEF_WIDTH wide it becomes 210px.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (1.0f * dm.widthPixels * 140 / UIUtils.DEF_WIDTH), (int) (1.0f * dm.widthPixels * 140 / UIUtils.DEF_WIDTH));
		// The top margin is half the screen width, not its height.
		params.topMargin = dm.widthPixels/2;
		// Clears the host first, so repeated calls leave a single icon.
		layout.removeAllViews();
		layout.addView(mGalvoLixApiLayout, params);

		// Must follow addView because the handler looks up the icon and point views inside the
		// host. It runs on the looper of the thread calling show.
		mH = new ApiHandler(layout);

		mHttpClient = new OkHttpClient.Builder().readTimeout(TIME_OUT, TimeUnit.SECONDS).build();
		Request request = new Request.Builder().url(ICON_CONFIG_URL).get().build();
		mHttpClient.newCall(request).enqueue(mConfigCallback);
	}

	/**
	 * The string is parsed only to check it; the original text is passed on, and null or invalid
	 * input opens nothing.
	 */
	public static final void startGame(Context context, String jsonGameInfo) {
		if (jsonGameInfo != null) {
			try {
				JSONObject object = new JSONObject(jsonGameInfo);
				if (object != null) {
					Intent intent = new Intent();
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					intent.putExtra("game_info", jsonGameInfo);
					intent.setClass(context, GalvoLixActivity.class);
					context.startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	static String getConfigJsonStr() {
		return CONFIG_JSON_STR;
	}

	/**
	 * Clears the config so the next tap opens the home page and stores the clicked flag so the
	 * same version won't bring the point back.
	 */
	static void clickIcon() {
		CONFIG_JSON_STR = null;
		mSharedPreferences.edit().putBoolean(KK_GAME_CONFIG_CLICK_KEY, true).commit();
		mH.sendEmptyMessage(ApiHandler.WHAT_HIDE_RED_POINT);
	}

	static class ApiHandler extends Handler {

		public static final int WHAT_UPDATE_ICON = 0;
		public static final int WHAT_SHOW_RED_POINT = 1;
		public static final int WHAT_HIDE_RED_POINT = 2;
		private ViewGroup mRootViewGroup;
		private View mViewIcon;
		private View mViewPoint;

		public ApiHandler(ViewGroup root) {
			mRootViewGroup = root;
			mViewIcon = mRootViewGroup.findViewById(UIUtils.getViewId(mAppContext, "id_kk_game_icon"));
			mViewPoint = mRootViewGroup.findViewById(UIUtils.getViewId(mAppContext, "id_kk_game_new_game_point"));
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_UPDATE_ICON:
				if (msg.obj instanceof byte[]) {
					byte[] arr = (byte[]) msg.obj;
					// BitmapFactory returns null for bytes it cannot decode.
					Bitmap bitmap = BitmapFactory.decodeByteArray(arr, 0, arr.length);
					mViewIcon.setBackground(new BitmapDrawable(mAppContext.getResources(), bitmap));
				}
				break;
			case WHAT_SHOW_RED_POINT:
				mViewPoint.setVisibility(View.VISIBLE);
				break;
			case WHAT_HIDE_RED_POINT:
				// Puts back the default icon drawable that the downloaded one replaced.
				mViewIcon.setBackgroundResource(UIUtils.getDrawableId(mAppContext, "galvolix_icon"));
				mViewPoint.setVisibility(View.GONE);
				break;
			}
			super.handleMessage(msg);
		}

	}
}
