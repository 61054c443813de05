/*
 * Scales view sizes, paddings and margins from a 1080 by 1920 design grid to the real screen. It
 * also groups screen helpers: system-bar flags, private storage paths, the global image loader
 * setup, bitmap scaling and resource lookup by name. The display size is read into two static
 * fields by whichever of math(Context,int), doScreenAdaptation or doLayoutScreenAdaptation runs
 * first, and is reused afterward. doLayoutScreenAdaptation walks a view tree and hands each child
 * to doScreenAdaptation, which scales every length through math(int).
 */
package com.galvolix.sdk.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * 
 * <p>
 * 文件描述：页面适配
 * 
 */
public class UIUtils {

	// 设计基准分辨率 1080*1920
	public static final int DEF_WIDTH = 1080;
	public static final int DEF_HEIGHT = 1920;

	/**
	 * Display size in pixels, where 0 means not measured yet; nothing here resets these, so the
	 * first reading is kept for the life of the process.
	 */
	private static int mCurWidthPixels = 0;
	private static int mCurHeightPixels = 0;

	private static String getFileCachePath(Context context) {
		// Base for every storage path below: the app's private internal files directory, reached
		// through the application context.
		return context.getApplicationContext().getFilesDir().getAbsolutePath();
	}

	/**
	 * 隐藏虚拟按键
	 * 
	 * @param activity
	 */
	@SuppressLint("NewApi")
	public static void hideBottomUIMenu(Activity activity) {

		// 隐藏虚拟按键， 并且全屏
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // lower api
			// API 12 to 18 get only fullscreen and hide-navigation, since the immersive flag
			// starts at API 19; on API 11 and lower the method does nothing.
			activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// for new api versions．
			View decorView = activity.getWindow().getDecorView();
			// Sticky immersive mode keeps the bars hidden after a swipe shows them for a moment.
			int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN |
			        			View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
			        			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY ;
			decorView.setSystemUiVisibility(uiOptions);
		}

	}

	@SuppressLint("NewApi")
	public static void setTranslucentNavigation(Activity activity) {
		Window win = activity.getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
		// The OR keeps the window's other flags, and the change only takes effect once the
		// attributes are written back.
		winParams.flags |= bits;
		win.setAttributes(winParams);
	}

	/**
	 * 
	 * <p>
	 * 函数介绍：设置View对象的边长和边距
	 * <p>
	 * 参数说明：
	 * 
	 * @param view
	 *            View对象
	 */
	public static void doScreenAdaptation(Context context, View view) {

		if (mCurWidthPixels == 0 || mCurHeightPixels == 0) {

			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			mCurWidthPixels = metrics.widthPixels;
			mCurHeightPixels = metrics.heightPixels;
		}

		ViewGroup.LayoutParams params = view.getLayoutParams();
		int nWidth = params.width;
		int nHeight = params.height;

		// 设置边长对像
		if (nWidth != ViewGroup.LayoutParams.WRAP_CONTENT && nWidth != ViewGroup.LayoutParams.MATCH_PARENT && nWidth != 0) {

			// Only explicit pixel sizes are scaled; WRAP_CONTENT, MATCH_PARENT and 0 pass through.
			// On a 1440-wide screen a width of 300 becomes 1440*300/1080 = 400.
			params.width = (int) ((float) (mCurWidthPixels * nWidth) / DEF_WIDTH);
		}

		if (nHeight != ViewGroup.LayoutParams.WRAP_CONTENT && nHeight != ViewGroup.LayoutParams.MATCH_PARENT && nHeight != 0) {

			// When the design width equals the design height, the height reuses the width-scaled
			// value so squares stay square on any aspect ratio. Otherwise the height scales by
			// screen height, so 480 on a 2560-tall screen becomes 640.
			if (nWidth == nHeight) {
				params.height = params.width;
			} else {
				params.height = (int) ((float) (mCurHeightPixels * nHeight) / DEF_HEIGHT);
			}
		}

		view.setLayoutParams(params);

		// 设置最小宽度
		view.setMinimumWidth(math(view.getMinimumWidth()));

		// 设置最小高度
		view.setMinimumHeight(math(view.getMinimumHeight()));

		// 设置图片外部填充
		view.setPadding(math(view.getPaddingLeft()), math(view.getPaddingTop()), math(view.getPaddingRight()),
				math(view.getPaddingBottom()));

		// 设置边距
		if (params instanceof RelativeLayout.LayoutParams) {

			// Margins are scaled only under RelativeLayout and LinearLayout params; under any
			// other parent type they keep their design values.
			RelativeLayout.LayoutParams rlparams = (RelativeLayout.LayoutParams) params;
			// math(int) uses the width ratio for every length, so on a 720-wide screen a 30-pixel
			// margin becomes 720*30/1080 = 20. It returns 0 for any input until the display size
			// has been cached.
			rlparams.leftMargin = math(rlparams.leftMargin);
			rlparams.rightMargin = math(rlparams.rightMargin);
			rlparams.topMargin = math(rlparams.topMargin);
			rlparams.bottomMargin = math(rlparams.bottomMargin);

			view.setLayoutParams(rlparams);
		} else if (params instanceof LinearLayout.LayoutParams) {

			LinearLayout.LayoutParams llparams = (LinearLayout.LayoutParams) params;
			llparams.leftMargin = math(llparams.leftMargin);
			llparams.rightMargin = math(llparams.rightMargin);
			llparams.topMargin = math(llparams.topMargin);
			llparams.bottomMargin = math(llparams.bottomMargin);
			view.setLayoutParams(llparams);
		}
	}

	/**
	 * 适配底层数据，可以不用管了
	 */
	public static int math(Context context, int val) {

		// Uses the same lazy measurement as doScreenAdaptation, so this overload gives a real
		// result even before any layout has been adapted.
		if (mCurWidthPixels == 0 || mCurHeightPixels == 0) {

			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			mCurWidthPixels = metrics.widthPixels;
			mCurHeightPixels = metrics.heightPixels;
		}

		// 以宽作为标准
		return math(val);
	}

	/**
	 * 适配底层数据，可以不管了
	 */
	public static int math(int val) {

		// 以宽作为标准
		return (int) ((float) (mCurWidthPixels * val) / DEF_WIDTH);
	}

	/**
	 * 
	 * <p>
	 * 函数介绍：设置布局容器中所有控件的边长和边距
	 * <p>
	 * 参数说明：
	 * 
	 * @param viewGroup
	 *            布局容器
	 */
	public static void doLayoutScreenAdaptation(Context context, ViewGroup viewGroup) {

		if (mCurWidthPixels == 0 || mCurHeightPixels == 0) {

			DisplayMetrics metrics = new DisplayMetrics();
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
			mCurWidthPixels = metrics.widthPixels;
			mCurHeightPixels = metrics.heightPixels;
		}

		int nCount = viewGroup.getChildCount();
		for (int i = 0; i < nCount; i++) {

			View view = viewGroup.getChildAt(i);

			// 设置当前View对象的边长和边距
			doScreenAdaptation(context, view);
			// A nested group is first adapted as a view, then its own children are walked, so each
			// descendant is scaled once per call. Calling this twice on the same tree scales it
			// twice.
			if (view instanceof ViewGroup) {

				// 用递归处理父容器包含的子容器
				doLayoutScreenAdaptation(context, (ViewGroup) view);
			}
		}
	}

	public static String getGameCachePath(Context context) {
		File cacheDir = StorageUtils.getOwnCacheDirectory(context, getFileCachePath(context) + "/Cache/kk_game");
		return cacheDir.getAbsolutePath();
	}

	public static String getLocalGamePath(Context context) {
		File file = StorageUtils.getOwnCacheDirectory(context, getFileCachePath(context) + "/Local/games");
		// Creates the folder and any missing parents; the path is returned whether or not mkdirs
		// succeeds.
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath();
	}

	public static void initImageLoaderConfiguration(Context context) {

		DisplayMetrics metrics = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
		int w = metrics.widthPixels;
		int h = metrics.heightPixels;

		// The memory cache gets one eighth of the heap limit, so a 256 MB maximum heap gives 32
		// MB.
		int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory()) / 8;

		File cacheDirectory = StorageUtils.getOwnCacheDirectory(context, getFileCachePath(context) + "/images/icon/cache");
		// Decoded images in memory are capped at screen size, with one size kept per image. The
		// disk cache is limited to 50 MB and 100 files named by the MD5 of the URI. Three threads
		// load images, and LIFO serves the newest request first. This must run before ImageLoader
		// displays anything.
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
				.memoryCacheExtraOptions(w, h)
				.memoryCache(new UsingFreqLimitedMemoryCache(memoryCacheSize)) // 去除使用频率最低的图片
				.memoryCacheSize(memoryCacheSize).denyCacheImageMultipleSizesInMemory().diskCache(new UnlimitedDiskCache(cacheDirectory)) // 磁盘缓存目录
				.diskCacheSize(50 * 1024 * 1024) // 缓存容量
				.diskCacheFileCount(100) // 缓存文件数目
				.diskCacheFileNameGenerator(new Md5FileNameGenerator()) // 将保存的时候的URI名称用MD5加密
				.threadPoolSize(3) // 运行的线程池数目
				.tasksProcessingOrder(QueueProcessingType.LIFO)
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple()).imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000)) // connectTimeout 5s, readTimeout 30s
				.build();

		// 全局初始化此配置
		ImageLoader.getInstance().init(config);
	}

	public static DisplayImageOptions getDisplayImageOptions(String color) {
		// color is hex digits without the leading '#', such as FF0000; Color.parseColor throws
		// IllegalArgumentException for anything else. Images are cached on disk only and drawn
		// with 12-pixel rounded corners.
		return new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true)
				.showImageOnFail(new ColorDrawable(Color.parseColor("#"+color)))
				.displayer(new RoundedBitmapDisplayer(12)) // 圆角设置
				.build(); // 构建完成
	}

	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		// 获得图片的宽高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// 计算缩放比例
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		// Each axis is scaled on its own, so the aspect ratio is not kept: 200x100 to 100x100
		// gives factors 0.5 and 1.0. The last argument turns on filtering.
		matrix.postScale(scaleWidth, scaleHeight);
		// 得到新的图片
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	}

	public static int getId(Context ctx, String type, String name) {
		// Looks a resource up by type and name in the app's own package and returns 0 when nothing
		// matches; the helpers below only fix the type.
		return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}

	public static int getDrawableId(Context ctx, String name) {
		return getId(ctx, "drawable", name);
	}

	public static int getDimenId(Context ctx, String name) {
		return getId(ctx, "dimen", name);
	}

	public static int getStyleId(Context ctx, String name) {
		return getId(ctx, "style", name);
	}

	public static int getViewId(Context ctx, String name) {
		return getId(ctx, "id", name);
	}

	public static int getStringId(Context ctx, String name) {
		return getId(ctx, "string", name);
	}

	public static int getLayoutId(Context ctx, String name) {
		return getId(ctx, "layout", name);
	}

}
