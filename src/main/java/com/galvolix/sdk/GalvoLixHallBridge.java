/*
 * Connects native Android code to a JavaScript game hall page loaded in a BridgeWebView. Outgoing
 * calls send JSON text to named JavaScript handlers through callHandler. Incoming messages reach
 * handler, which reads the integer "type" key and then replies with a user id, device info or a
 * game list request, or passes the "data" string to a listener or the log. Permission state is
 * shared between the permission methods and handler: on Android 6.0 and later the user id goes out
 * only after one of those methods has run, and permissionStatus sends it immediately.
 */
package com.galvolix.sdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;
import android.webkit.WebChromeClient;

import com.galvolix.sdk.api.Version;
import com.galvolix.sdk.jsbridge.BridgeHandler;
import com.galvolix.sdk.jsbridge.BridgeWebView;
import com.galvolix.sdk.jsbridge.CallBackFunction;
import com.galvolix.sdk.utils.DevUtils;

import org.json.JSONObject;

public class GalvoLixHallBridge implements BridgeHandler {

    private static final String TAG = GalvoLixHallBridge.class.getSimpleName();

    private static final String HALL_ADDRESS = "gamehall.example:8010/kk_game_hall";//娱乐大厅地址
    private Context mContext;

    private BridgeWebView mInterface;

    /**
     * grantedPermission chooses between the device id and null; isCheckSelfPermission marks that a
     * permission result is known, which handler checks on API 23 and later.
     */
    private boolean grantedPermission = false;
    private boolean isCheckSelfPermission = false;

    /**
     * Records permission as granted without sending anything; the id goes out on the page's next
     * type-1 message.
     */
    public void isGrantedPermission(){
        grantedPermission = true;
        isCheckSelfPermission = true;
    }

    /**
     * Stores whether status equals PERMISSION_GRANTED and sends the user id at once: the device id
     * if granted, null otherwise.
     */
    public void permissionStatus(int status){
        grantedPermission = (status == PackageManager.PERMISSION_GRANTED);
        isCheckSelfPermission = true;
        sendCurUserId(grantedPermission?DevUtils.getDevId(mContext):null);
    }

    public interface OnUpdateGamesListener {
        void onUpdateGames(String data);
    }

    public interface OnStartGameListener{
        void OnStartGame(String gameInfo);
    }

    private OnUpdateGamesListener mOnUpdateGamesListener;
    private OnStartGameListener mOnStartGameListener;

    /**
     * The page is loaded and this object is registered under Native.onCallNativeHandler before any
     * listener is set. Game data that arrives before setOnUpdateGamesListener or
     * setOnStartGameListener is called meets a null listener and is dropped.
     */
    public GalvoLixHallBridge(Context context, BridgeWebView webView) {
        mContext = context;
        mInterface = webView;
        mInterface.setExJs("GalvoLix");
        mInterface.setWebChromeClient(new WebChromeClient());
        mInterface.loadUrl("file:///android_asset/index.html");
        mInterface.registerHandler(CALL_HANDLER_NATIVE_CODE, this);
    }

    /**
     * Builds the JSON by string concatenation. user_id, game_pkgname, game_version,
     * system_version, system_model and device_brand are quoted, while version is written without
     * quotes.
     */
    public void requestVersionGameList() {
        mInterface.callHandler(
                JS_NATIVE_CALL_GET_GAME_LIST,
                "{\"user_id\":\"" + DevUtils.getDevId(mContext) + "\",\"version\":" + Version.VID + ",\"game_pkgname\":\"" + mContext.getPackageName()
                        + "\",\"game_version\":\"" + DevUtils.getAppVersion(mContext) + "\",\"system_version\":\"" + DevUtils.getSystemVersion()
                        + "\",\"system_model\":\"" + DevUtils.getSystemModel() + "\",\"device_brand\":\"" + DevUtils.getDeviceBrand() + "\"}");
    }

    public void loginIn(String login_info) {
        mInterface.callHandler(JS_NATIVE_CALL_LOGININ, login_info);
    }

    public void loginOut(String out_info) {
        mInterface.callHandler(JS_NATIVE_CALL_LOGINOUT, out_info);
    }

    public void startGame(String game_info) {
        mInterface.callHandler(JS_NATIVE_CALL_START_GAME, game_info);
    }

    public void endGame(String game_result) {
        mInterface.callHandler(JS_NATIVE_CALL_END_GAME, game_result);
    }

    public void updateUser(String user_card) {
        mInterface.callHandler(JS_NATIVE_CALL_UPDATE_USER_CARD, user_card);
    }

    /**
     * A null data becomes the text null inside quotes, so the page receives "imei":"null" rather
     * than a JSON null.
     */
    private void sendCurUserId(String data) {
        mInterface.callHandler(
                NATIVE_RETURN_USER_ID,
                "{\"imei\":\"" + data + "\",\"wsurl\":\"" + "ws://" + HALL_ADDRESS + "\"}");
    }

    /**
     * Sends a fixed imei value and reads no device data.
     */
    private void sendUserDevInfo() {
        mInterface.callHandler(
                NATIVE_RETURN_DEV_INFO,
                "{\"imei\":\"SanFe\"}");
    }

    /**
     * Replies never go through the function argument; every answer is a separate callHandler call.
     * A null data logs an error. A parse error or a non-integer type is caught and logged. A
     * missing type key or an unknown type code is ignored without a log.
     */
    @Override
    public void handler(String data, CallBackFunction function) {
        if (null != data) {
            try {
                JSONObject dataJson = new JSONObject(data);
                if (dataJson.has(CALL_HANDLER_NATIVE_TYPE)) {
                    int type = dataJson.getInt(CALL_HANDLER_NATIVE_TYPE);
                    switch (type) {
                        case TYPE_CODE_GET_CUR_USER_ID:
                            // 6.0 以上未完成权限检查时不发送用户ID
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || isCheckSelfPermission) {
                                String devId = grantedPermission? DevUtils.getDevId(mContext):null;
                                sendCurUserId(devId);
                            }
                            // The game list is requested on every type-1 message, even when the id
                            // is held back, so the page can get game data before permission is
                            // settled.
                            requestVersionGameList();
                            break;
                        case TYPE_CODE_GET_USER_DEV_INFO:
                            sendUserDevInfo();
                            break;
                        // Codes 1001 and 1005 are handled the same way: both forward the data
                        // string to the update listener.
                        case TYPE_CODE_RETURN_GAME_LIST:
                            if (dataJson.has(CALL_HANDLER_NATIVE_DATA)) {
                                String game_list = dataJson.getString(CALL_HANDLER_NATIVE_DATA);
                                if (null != mOnUpdateGamesListener) {
                                    mOnUpdateGamesListener.onUpdateGames(game_list);
                                }
                            }
                            break;
                        case TYPE_CODE_RETURN_LOGIN_IN:
                            if (dataJson.has(CALL_HANDLER_NATIVE_DATA)) {
                                String userInfo = dataJson.getString(CALL_HANDLER_NATIVE_DATA);
                                Log.i(TAG, "user info:" + userInfo);
                            }
                            break;
                        case TYPE_CODE_RETURN_UPDATE_USER:
                            if (dataJson.has(CALL_HANDLER_NATIVE_DATA)) {
                                dataJson.getString(CALL_HANDLER_NATIVE_DATA);
                            }
                            break;
                        // Forwards the page's game info to the start listener; without a listener
                        // or a "data" key, nothing happens.
                        case TYPE_CODE_RETURN_START_GAME:
                            if (dataJson.has(CALL_HANDLER_NATIVE_DATA)) {
                                String game_info = dataJson.getString(CALL_HANDLER_NATIVE_DATA);
                                if (null != mOnStartGameListener) {
                                    mOnStartGameListener.OnStartGame(game_info);
                                }
                            }

                            break;
                        case TYPE_CODE_RETURN_UPDATE_GAME_LIST:
                            if (dataJson.has(CALL_HANDLER_NATIVE_DATA)) {
                                String game_list = dataJson.getString(CALL_HANDLER_NATIVE_DATA);
                                if (null != mOnUpdateGamesListener) {
                                    mOnUpdateGamesListener.onUpdateGames(game_list);
                                }
                            }
                            break;
                        case TYPE_CODE_RETURN_SOCKET_CLOSE:
                            if (dataJson.has(CALL_HANDLER_NATIVE_DATA)) {
                                String socketCloseInfo = dataJson.getString(CALL_HANDLER_NATIVE_DATA);
                                Log.i(TAG, "socket close info:" + socketCloseInfo);
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "error:" + e.getMessage());
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "handler data is null!");
        }
    }

    /**
     * js / native 调用的 handler key
     */
    private static final String CALL_HANDLER_NATIVE_CODE = "Native.onCallNativeHandler";

    /**
     * js / native 调用 Json 数据中的类型Key
     */
    private static final String CALL_HANDLER_NATIVE_TYPE = "type";

    /**
     * js / native 调用 Json 数据中的信息Key
     */
    private static final String CALL_HANDLER_NATIVE_DATA = "data";

    /**
     * 向 Js 返回用户ID类型码
     */
    private static final int TYPE_CODE_GET_CUR_USER_ID = 1;
    private static final String NATIVE_RETURN_USER_ID = "Native.UserId"; //Native返回标识符

    /**
     * 向 Js 发送用户dev设备信息类型码
     */
    private static final int TYPE_CODE_GET_USER_DEV_INFO = 2;
    private static final String NATIVE_RETURN_DEV_INFO = "Native.DevInfo"; //Native返回标识符

    //Js通知设备端方法标注
    /**
     * native调用loginIn返回类型码
     */
    private static final String JS_NATIVE_CALL_LOGININ = "Js.NativeCall.LoginIn";
    private static final int TYPE_CODE_RETURN_LOGIN_IN = 1002;

    /**
     * native调用loginOut返回类型码
     */
    private static final String JS_NATIVE_CALL_LOGINOUT = "Js.NativeCall.LoginOut";

    /**
     * native调用updateUserCard 返回类型码
     */
    private static final String JS_NATIVE_CALL_UPDATE_USER_CARD = "Js.NativeCall.updateUserCard";
    private static final int TYPE_CODE_RETURN_UPDATE_USER = 1003;

    /**
     * native调用startGame 返回类型码
     */
    private static final String JS_NATIVE_CALL_START_GAME = "Js.NativeCall.gameStart";
    private static final int TYPE_CODE_RETURN_START_GAME = 1004;

    /**
     * native调用endGame 返回类型码
     */
    private static final String JS_NATIVE_CALL_END_GAME = "Js.NativeCall.gameEnd";

    /**
     * native调用getGameList 返回类型码
     */
    private static final String JS_NATIVE_CALL_GET_GAME_LIST = "Js.NativeCall.getGameList";
    /**
     * By the layout of these constants, getGameList pairs with 1001, loginIn with 1002,
     * updateUserCard with 1003 and gameStart with 1004. loginOut and gameEnd have no return code,
     * and 1005 and 1101 come with no matching call.
     */
    private static final int TYPE_CODE_RETURN_GAME_LIST = 1001;
    private static final int TYPE_CODE_RETURN_UPDATE_GAME_LIST = 1005;

    private static final int TYPE_CODE_RETURN_SOCKET_CLOSE = 1101;

    /**
     * Replaces any earlier listener; passing null turns forwarding off, since handler checks for
     * null.
     */
    public void setOnUpdateGamesListener(OnUpdateGamesListener listener) {
        this.mOnUpdateGamesListener = listener;
    }

    public void setOnStartGameListener(OnStartGameListener listener) {
        this.mOnStartGameListener = listener;
    }
}
