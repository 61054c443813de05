/*
 * Fills host layouts with remotely configured images and, on click, opens a store page, a web page
 * or an installed app chosen for this device. A caller registers a layout under a slot key through
 * one of the ext* methods. If no config is cached, a fetch starts and its callback checks every
 * registered slot; otherwise only the new slot is checked. For each slot whose config entry has
 * "show" true, the "img" URL is downloaded on OkHttp's threads and the bytes are posted to the
 * slot's Handler, which sets the background, size and click listener. State shared across calls is
 * the cached config string EXT_CONFIG, set back to null when it cannot be used so the next
 * registration fetches again, and the slot map, which releaseExt prunes per screen.
 */
package com.galvolix.sdk.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExtUtils {
    /**
     * Config is one JSON object whose top-level fields are slot keys, each holding show, img,
     * height, width, click and exts.
     */
    private final static String EXT_LIST_TOP_BAR_CONFIG = "https://ext-config.example/static-data/config/exts_cfg.json";
    
    /**
     * Read timeout in seconds, used for the config request and for each image request.
     */
    private static final long TIME_OUT = 5;
    /**
     * Rebuilt on every refreshExtConfig call; only the config request goes through it.
     */
    private static OkHttpClient mHttpClient;
    /**
     * Raw config body. Null means not loaded yet or found unusable, and extUnit then starts a
     * fetch instead of filling from cache. It is written on the network callback thread and read
     * on each slot's handler thread.
     */
    private static String EXT_CONFIG = null;
    /**
     * One slot per key, so registering the same key again replaces the earlier layout.
     * ConcurrentHashMap lets the network callback iterate it while screens register or release
     * slots.
     */
    private static Map<String, RefreshLayout> mRefreshLayouts = new ConcurrentHashMap<String, RefreshLayout>();
    
    private ExtUtils() {
    }
    
    /**
     * Parses a JSON array of store entries into a map keyed by phoneType. Absent fields stay null,
     * and startMode stays 0, which is START_MODE_AUTO. A later entry with the same phoneType
     * replaces an earlier one, and an entry without phoneType goes under a null key. A parse error
     * midway returns the entries read so far; input that is not an array gives an empty map.
     */
    private static Map<String, GalvoLixStore> analysisGameStore(String configJson) {
        Map<String,GalvoLixStore> gameStores = new HashMap<String, GalvoLixStore>();
        try
        {
            JSONArray jsonStores = new JSONArray(configJson);
            int len = jsonStores.length();
            if (len>0) {
                for(int i =0;i<len;i++)        //遍历JSONArray
                {
                    JSONObject jsonStore = jsonStores.getJSONObject(i);
                    GalvoLixStore store = new GalvoLixStore();
                    if (jsonStore.has("phoneType")) {
                        store.phoneType = jsonStore.getString("phoneType");
                    }
                    if (jsonStore.has("appId")) {
                        store.appId = jsonStore.getString("appId");
                    }
                    if (jsonStore.has("appUrl")) {
                        store.appUrl = jsonStore.getString("appUrl");
                    }
                    if (jsonStore.has("startMode")) {
                        store.startMode = jsonStore.getInt("startMode");
                    }
                    if (jsonStore.has("packageName")) {
                        store.packageName = jsonStore.getString("packageName");
                    }
                    gameStores.put(store.phoneType,store);
                }
            }
        
        } catch(Exception e){
            e.printStackTrace();
        }
        
        return gameStores;
    }
    
    /**
     * Opens the market details page for appId; any failure, such as no app handling the URI, is
     * only logged.
     */
    private static void openMarket(Context context,String appId) {
        try
        {
            Uri uri = Uri.parse("market://details?id=" + appId);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            context.startActivity(it);
            
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Hands appUrl to whatever app handles ACTION_VIEW for it; errors are logged, not thrown.
     */
    private static void openBrowser(Context context,String appUrl) {
        try
        {
            Uri content_url = Uri.parse(appUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, content_url);
            context.startActivity(intent);
            
        } catch(Exception e){
            e.printStackTrace();
        }
    }
    
    /**
     * Reads the channel string from the app's manifest meta-data. It gives null when the entry is
     * absent, and also when the meta-data bundle is missing, because the resulting exception is
     * caught.
     */
    private static String getChannel(Context context){
        String channel = null;
        try
        {
            channel = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("UMENG_CHANNEL");
            
        } catch(Exception e){
           e.printStackTrace();
        }    
        return channel;
    }
    
    /**
     * Picks the store entry for this install and launches it, returning false for a null context,
     * blank input or no matching entry. Lookup order is manifest channel, else device brand, then
     * the "other" entry. Example: channel null, brand "X", entries "X" and "other" gives "X"; with
     * only "other" present, "other" is used.
     */
    public static boolean invokeExt(Context context,String extJsonStr) {
        
        if (context!=null && extJsonStr!=null && extJsonStr.trim().length()>0) {
            
            Map<String,GalvoLixStore> gameStores = analysisGameStore(extJsonStr);
            String phoneType = getChannel(context);
            // The device brand is used only when no channel is configured.
            if (phoneType==null) {
                phoneType = DevUtils.getDeviceBrand();
            }
            if (gameStores.containsKey(phoneType)) {
                GalvoLixStore store = gameStores.get(phoneType);
                return invokeExt(context, store);
            }
            else {
                // "other" is the default entry when neither the channel nor the brand has its own.
                if (gameStores.containsKey("other")) {
                    
                    GalvoLixStore store = gameStores.get("other");

                    if (store!=null) {
                        return invokeExt(context, store);
                    }
                }
            }
        }
        
        return false;
    }
    
    /**
     * Dispatches on startMode. AUTO tries, in order, a real appId (non-null and not APP_ID_DEF),
     * then a non-blank appUrl, then a non-blank packageName, and returns false if none applies.
     * Any unknown mode returns false.
     */
    private static boolean invokeExt(Context context,GalvoLixStore store) {
        if (store.startMode == GalvoLixStore.START_MODE_AUTO) {
            if (store.appId != null && !GalvoLixStore.APP_ID_DEF.equals(store.appId)) {
                openMarket(context, store.appId);
            }
            else {
                if (store.appUrl!=null&&store.appUrl.trim().length()>0) {
                    openBrowser(context, store.appUrl);
                }
                else if (store.packageName!=null && store.packageName.trim().length()>0) {
                    openAppView(context, store.packageName);
                }
                else {
                    return false;
                }
            }
        }
        else if (store.startMode == GalvoLixStore.START_MODE_APPID) {
            // Explicit modes launch their one field without checking it for null or blank.
            openMarket(context, store.appId);
        }
        else if (store.startMode == GalvoLixStore.START_MODE_APPURL) {
            openBrowser(context, store.appUrl);
        }
        else if (store.startMode == GalvoLixStore.START_MODE_RUNAPP) {
            openAppView(context, store.packageName);
        }
        else {
            return false;
        }
        // True means a launch was attempted; the open helpers only log their errors, so it does
        // not prove anything opened.
        return true;
    }
    
    /**
     * Shared by every config fetch: it caches the body, then fills all registered slots. A failed
     * request changes nothing, so EXT_CONFIG keeps its previous value; when that is null, the next
     * extUnit call fetches again.
     */
    private static Callback mExtListCallback = new Callback() {
        
        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // The body is stored before it is validated; refreshCurLayout sets it back to null if
            // it is not a JSON object.
            EXT_CONFIG = response.body().string();
            try {
				refreshCurLayout();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        @Override
        public void onFailure(Call call, IOException e) {
        }
    };
    
    /**单机落地*/
    public static void extSingleGameListTop(Handler handler,FrameLayout frameLayout) {
        extUnit("single_list", handler, frameLayout);
    }
    /**对战落地*/
    public static void extBattleGameListTop(Handler handler,FrameLayout frameLayout) {
        extUnit("battle_list", handler, frameLayout);
    }
    /**游戏loading*/
    public static void extGameLoading(Handler handler,ViewGroup layout) {
        extUnit("game_loading", handler, layout);
    }
    /**游戏结算*/
    public static void extGameResult(Handler handler,ViewGroup layout) {
        extUnit("game_result", handler, layout);
    }
    
    /**
     * Registers the slot, replacing any earlier one with the same key, then either fills it from
     * the cached config or starts a fetch. Two registrations before the first response each start
     * a fetch, and each response refills every registered slot. The key must match a top-level
     * field of the config for anything to show.
     */
    private static void extUnit(String key,Handler handler,ViewGroup layout) {
        RefreshLayout refreshLayout = new RefreshLayout(key,handler,layout);
        mRefreshLayouts.put(key, refreshLayout);
        if (EXT_CONFIG == null) {
            refreshExtConfig();
        }
        else {
            refreshLayout(key, refreshLayout);
        }
    }
    /** Drops the slots of a destroyed screen, so the map keeps none of its views. */
    public static void releaseExt(Context context) {
        // Contexts are compared by identity, so pass the same Activity that owns the views. An
        // image request already in flight still holds its slot and still posts the update to that
        // slot's handler.
        Iterator<RefreshLayout> it = mRefreshLayouts.values().iterator();
        while (it.hasNext()) {
            if (it.next().layout.getContext() == context) {
                it.remove();
            }
        }
    }
    /**刷新ext模块配置信息*/
    public static void refreshExtConfig() {
        // The request runs on OkHttp's dispatcher, so mExtListCallback runs off the main thread.
        mHttpClient = new OkHttpClient.Builder().readTimeout(TIME_OUT, TimeUnit.SECONDS).build();
        Request request = new Request.Builder().url(EXT_LIST_TOP_BAR_CONFIG).get().build();
        mHttpClient.newCall(request).enqueue(mExtListCallback);
    }
    
    /**
     * Runs on the network thread after a config fetch. For each registered key with a config entry
     * whose "show" is true, it starts that slot's image download. A body that is not a JSON object
     * clears EXT_CONFIG. An entry that is not an object throws out of the loop, leaving later
     * slots unfilled.
     */
    private static void refreshCurLayout() throws JSONException {
    	if (isJson(EXT_CONFIG)) {
			JSONObject extJson = new JSONObject(EXT_CONFIG);
			for (String key : mRefreshLayouts.keySet()) {
				// The key is checked again because releaseExt can remove it while this loop runs.
				if (mRefreshLayouts.containsKey(key)) {
					if (extJson.has(key)) {
						JSONObject json = extJson.getJSONObject(key);
						if (json.has("show") && json.getBoolean("show")) {
		    				fillImgReqExt(json,mRefreshLayouts.get(key));
						}
					}
				}
			}
		}
    	else {
    		EXT_CONFIG = null;
		}
	}
    
    /**
     * Same filtering as refreshCurLayout for a single slot, used when a config is already cached.
     * Any error while reading the entry also clears EXT_CONFIG, so the next extUnit call fetches
     * it again.
     */
    private static void refreshLayout(String key,RefreshLayout layout) {
    	try {
			if (isJson(EXT_CONFIG)) {
				JSONObject extJson = new JSONObject(EXT_CONFIG);
				if (extJson.has(key)) {
					JSONObject json = extJson.getJSONObject(key);
					if (json.has("show") && json.getBoolean("show")) {
	    				fillImgReqExt(json,layout);
					}
				}
			}
			else {
	    		EXT_CONFIG = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			EXT_CONFIG = null;
		}
    }
    
    /**
     * Starts an asynchronous download of the entry's "img" URL with its own client; an entry
     * without "img" leaves the slot untouched. The slot is bound into the callback now, so the
     * image lands in this layout even if the key is later registered again.
     */
    private static void fillImgReqExt(JSONObject json,RefreshLayout refreshLayout)throws JSONException {
        if (json.has("img")) {
            String imgUrl = json.getString("img");
            OkHttpClient client = new OkHttpClient.Builder().readTimeout(TIME_OUT, TimeUnit.SECONDS).build();
            Request request = new Request.Builder().url(imgUrl).get().build();
            client.newCall(request).enqueue(new GetExtCallback(refreshLayout));
        }
    }
    
    /**
     * Reads the whole image body on the network thread, then posts the bytes to the slot's Handler
     * so the view changes run on that handler's thread. A failed download is ignored and the slot
     * stays as it was.
     */
    static class GetExtCallback implements Callback {
        public RefreshLayout refreshLayout;
        public GetExtCallback(RefreshLayout refreshLayout) {
            this.refreshLayout = refreshLayout;
        }
        public void onFailure(Call call, IOException e) {
        }
        
        public void onResponse(Call call, Response response) throws IOException {
            if (refreshLayout!=null && refreshLayout.handler!=null && refreshLayout.layout != null) {
                refreshLayout.handler.post(new FillExtRunnable(response.body().bytes(),refreshLayout));
            }
        }
    }
    
    /**
     * Applies a downloaded image to one layout as its background. It then reads size, visibility
     * and click handling from EXT_CONFIG as it is when this runs, not as it was when the download
     * started.
     */
    static class FillExtRunnable implements Runnable {
        public byte[] imgBytes ;
        public RefreshLayout refreshLayout;
        public FillExtRunnable(byte[] bytes,RefreshLayout layout) {
            this.imgBytes = bytes;
            this.refreshLayout = layout;
        }
        
        public void run() {
            if (refreshLayout!=null && refreshLayout.layout != null && imgBytes!=null) {
                // decodeByteArray returns null for bytes it cannot decode, and that null is passed
                // on to the drawable unchanged.
                Bitmap extBitmap = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                refreshLayout.layout.setBackground(new BitmapDrawable(refreshLayout.layout.getResources(), extBitmap));
                if (EXT_CONFIG!=null) {
                    try
                    {
                        final JSONObject extJson = new JSONObject(EXT_CONFIG);
                        if (refreshLayout.layout != null && extJson.has(refreshLayout.key)) {
                            final JSONObject json = extJson.getJSONObject(refreshLayout.key);
                            // Without "height" only the background changes: the layout keeps its
                            // size and visibility and gets no click listener.
                            if (json.has("height")) {
                                int height = json.getInt("height");
                                // Height and, when present, width are passed through UIUtils.math
                                // with the layout's context before they are applied.
                                height = UIUtils.math(refreshLayout.layout.getContext(), height);
                                ViewGroup.LayoutParams params = refreshLayout.layout.getLayoutParams();
                                params.height = height;
                                if (json.has("width")) {
                                    int width = json.getInt("width");
                                    params.width = UIUtils.math(refreshLayout.layout.getContext(), width);
                                }
                                refreshLayout.layout.setLayoutParams(params);
                                refreshLayout.layout.setVisibility(View.VISIBLE);

                                // Clicks default to on; "click": false leaves whatever listener
                                // the layout already had.
                                boolean click = true;
                                if (json.has("click")) {
                                    click = json.getBoolean("click");    
                                }
                                if (click) {
                                    refreshLayout.layout.setOnClickListener(new View.OnClickListener() {
                                        
                                        // Passes the entry's "exts" array back to invokeExt as a
                                        // string, which picks the store entry for this device and
                                        // launches it.
                                        public void onClick(View view) {
                                            if (json.has("exts")) {
                                                try
                                                {
                                                    String extsJson = json.getJSONArray("exts").toString();
                                                    invokeExt(view.getContext(), extsJson);
                                                } catch(Exception e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    
                    } catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }
            
        }
    
    }
    
    /**
     * One launch target from an "exts" array, keyed by channel name or device brand.
     */
    static class GalvoLixStore {
        
        /**
         * An appId equal to this is treated by AUTO mode as no store id, so it moves on to appUrl.
         */
        public static final String APP_ID_DEF = "000000";
        /**
         * Also the mode an entry gets when its JSON omits startMode.
         */
        public static final int START_MODE_AUTO = 0;
        
        public static final int START_MODE_APPID = 1;
        
        public static final int START_MODE_APPURL = 2;
        
        public static final int START_MODE_RUNAPP = 3;
        
        public String phoneType; // 渠道名或手机品牌，"other"为默认
        public String appId;   //商店应用ID
        public String appUrl;    //应用跳转链接(浏览器)
        public int startMode;
        public String packageName;
    }
    
    /**
     * A display slot: the view to decorate, the Handler that runs changes to it, and the config
     * key that selects its entry. equals and hashCode compare all three fields.
     */
    static class RefreshLayout {
        public Handler handler;
        public ViewGroup layout;
        public String key;
        
        public RefreshLayout(String key,Handler handler,ViewGroup layout) {
            this.handler = handler;
            this.layout = layout;
            this.key = key;
        }
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((handler == null) ? 0 : handler.hashCode());
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            return prime * result + ((layout == null) ? 0 : layout.hashCode());
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            RefreshLayout other = (RefreshLayout) obj;
            if (handler == null) {
                if (other.handler != null)
                    return false;
            } else if (!handler.equals(other.handler))
                return false;
            if (key == null) {
                if (other.key != null)
                    return false;
            } else if (!key.equals(other.key))
                return false;
            if (layout == null) {
                if (other.layout != null)
                    return false;
            } else if (!layout.equals(other.layout))
                return false;
            return true;
        }
    }
    
    /** 启动已安装应用的入口Activity */
    public static void openAppView(Context context,String appname) {
        PackageInfo packageinfo = null;
        try {
            packageinfo = context.getPackageManager().getPackageInfo(appname, 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        // A package that is not installed ends the call without launching anything.
        if(packageinfo==null){
            return;
        }
        try {
            
            // First looks for the package's launcher activity; if there is none, it falls back to
            // any ACTION_MAIN activity in that package, launched without the launcher category.
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(packageinfo.packageName);
            
            List<ResolveInfo> resolveinfoList = context.getPackageManager().queryIntentActivities(resolveIntent, 0);
            
            ResolveInfo resolveinfo = resolveinfoList.isEmpty() ? null : resolveinfoList.get(0);
            Intent intent2 = new Intent(Intent.ACTION_MAIN);
            // NEW_TASK lets the launch start from a context that is not an Activity.
            intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            String packageName="";
            String className = "";
            if (resolveinfo != null) {
                packageName  = resolveinfo.activityInfo.packageName;
                className  = resolveinfo.activityInfo.name;
                intent2.addCategory(Intent.CATEGORY_LAUNCHER);
            }else{
                Intent resolveIntent2 = new Intent(Intent.ACTION_MAIN, null);
                resolveIntent2.setPackage(packageinfo.packageName);
                List<ResolveInfo> resolveinfoList2 = context.getPackageManager().queryIntentActivities(resolveIntent2, 0);
                
                // An empty result makes next() throw NoSuchElementException, which the outer catch
                // swallows, so nothing is launched.
                ResolveInfo resolveinfo2 = resolveinfoList2.iterator().next();
                if (resolveinfo2 != null) {
                    packageName  = resolveinfo2.activityInfo.packageName;
                    className  = resolveinfo2.activityInfo.name;
                }else{
                    return;
                }
            }
            ComponentName cn = new ComponentName(packageName, className);
            
            intent2.setComponent(cn);
            context.startActivity(intent2);
            
        } catch (Exception e) {
        }
    } 
    
    /**
     * True only for a non-blank string that parses as a JSON object; a JSON array such as "[]" or
     * any parse failure gives false.
     */
    public static boolean isJson(String str) {
    	boolean valid = false;
    	if (str!=null && str.trim().length()>0) {
    		try {
				JSONObject jsonStr = new JSONObject(str);
				if (jsonStr != null) {
					valid = true;
				}
			} catch (Exception e) {
			}
		}
    	return valid;
	}
}
