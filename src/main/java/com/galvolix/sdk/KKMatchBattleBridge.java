/*
 * Connects native code with a game page in a BridgeWebView. The constructor registers this object
 * as the single native handler and loads the bundled page. Native calls go to the page through
 * named JS handlers: connect or disconnect the socket, play again, or play. The page sends back
 * messages carrying a numeric type and optional data. handler dispatches on that type to the
 * listener. Codes in the 1000 range cover single-player events and codes in the 2000 range cover
 * matched two-player events. A chrome client also reports a single-player start when a version 1
 * game's page finishes loading. setCurPlayGame supplies the game for that version check.
 */
package com.galvolix.sdk;

import android.content.Context;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.galvolix.sdk.jsbridge.BridgeHandler;
import com.galvolix.sdk.jsbridge.BridgeWebView;
import com.galvolix.sdk.jsbridge.CallBackFunction;
import com.galvolix.sdk.utils.DevUtils;

import org.json.JSONObject;

public class KKMatchBattleBridge implements BridgeHandler {
    /**
     * Names of handlers on the page side, invoked from native through callHandler.
     */
    private final static String JS_NATIVE_CALL_CONNECT_SOCKET="Js.NativeCall.connectSocket";
    private final static String JS_NATIVE_CALL_DISCONNECT_SOCKET="Js.NativeCall.disconnectSocket";
    private final static String JS_NATIVE_CALL_PLAY_TRY_AGAIN="Js.NativeCall.playTryAgain";
    private final static String JS_NATIVE_CALL_PLAY_GAME="Js.NativeCall.playGame";

    /**
     * The one handler name the page uses to reach native. Each message is JSON with a "type" code
     * and an optional "data" string.
     */
    private final static String CALL_HANDLER_NATIVE_CODE="Native.onCallNativeHandler";
    private final static String CALL_HANDLER_NATIVE_TYPE="type";
    private final static String CALL_HANDLER_NATIVE_DATA="data";
    private final static String NATIVE_RETURN_MATCH_USER_CARD="Native.matchingUserCard";//android 返回用户卡片信息给H5层调用的方法名

    //本地单人游戏类型码
    private final static int TYPE_CODE_SINGLE_BASE=1000;
    /**
     * Single-player codes: 1001 means ready, 1002 means start, 1003 means over.
     */
    private final static int TYPE_CODE_SINGLE_GAME_READY=TYPE_CODE_SINGLE_BASE+1;
    private final static int TYPE_CODE_SINGLE_GAME_START=TYPE_CODE_SINGLE_BASE+2;
    private final static int TYPE_CODE_SINGLE_GAME_OVER=TYPE_CODE_SINGLE_BASE+3;

    //匹配对局游戏类型码
    private final static int TYPE_CODE_BATTLE_BASE=2000;
    /**
     * Matched-game codes run from 2000 to 2007 in the order below.
     */
    private final static int TYPE_CODE_REQ_READY=TYPE_CODE_BATTLE_BASE+0;//H5层通知native -- web 加载完成，可以进行连网操作
    private final static int TYPE_CODE_REQ_MATCH_USER_CARD=TYPE_CODE_BATTLE_BASE+1;//H5层请求 -- 获取用户信息
    private final static int TYPE_CODE_RETURN_MATCH_USER_INFO=TYPE_CODE_BATTLE_BASE+2;//匹配成功通知当前对局选手信息
    private final static int TYPE_CODE_RETURN_GAME_OVER_RESULT=TYPE_CODE_BATTLE_BASE+3;//通知 native层最终对局结果
    private final static int TYPE_CODE_RETURN_MATCH_PLAY_AGAIN=TYPE_CODE_BATTLE_BASE+4;//通知 native层再来一局的提示文案
    private final static int TYPE_CODE_RETURN_MATCH_PLAY_GAME=TYPE_CODE_BATTLE_BASE+5;//通知 native层再来一局
    private final static int TYPE_CODE_RETURN_GAME_OVER=TYPE_CODE_BATTLE_BASE+6;//通知 native层游戏已经结束
    private final static int TYPE_CODE_RETURN_BATTLE_USER_LEAVE=TYPE_CODE_BATTLE_BASE+7;//通知 native层对手离开了本次对局


    private Context mContext;
    private GalvoLix mCurGalvoLix;
    private static final String TAG=KKMatchBattleBridge.class.getSimpleName();
    private OnMatchBattleListener mOnMatchBattleListener;
    private BridgeWebView mInterface;
    /**
     * Created in the field initializer, so it already exists when the constructor attaches it to
     * the WebView.
     */
    private BridgeWebChromeClient mBridgeWebChromeClient=new BridgeWebChromeClient();
    public KKMatchBattleBridge(Context con,BridgeWebView jsInterface){
        this.mContext=con;
        this.mInterface=jsInterface;
        // The handler and the chrome client are attached before loadUrl, so messages and progress
        // from the first load reach this object.
        mInterface.setExJs("KKAndroid");
        mInterface.setWebChromeClient(mBridgeWebChromeClient);
        mInterface.registerHandler(CALL_HANDLER_NATIVE_CODE,this);
        mInterface.loadUrl("file:///android_asset/index.html");
    }

    public void release(){
        if(mInterface!=null){
            // Reloading the page makes progress drop below 100, which clears isInit so the next
            // completed load can report a start again.
            mInterface.loadUrl("file:///android_asset/index.html");
        }
    }
    public void connectSocket(String wsUrl,String uid){
        // wsUrl and uid are inserted into the JSON without escaping, so they must not contain
        // quotes or backslashes.
        mInterface.callHandler(JS_NATIVE_CALL_CONNECT_SOCKET, "{\"ws_url\":\""+wsUrl+"\",\"imei\":\""+uid+"\"}");
    }
    /**
     * 调用再来一局功能
     * @param msg ,再来一局JS接口需要的参数
     */
    public void playAgainGame(String msg){
        mInterface.callHandler(JS_NATIVE_CALL_PLAY_TRY_AGAIN, msg);
    }

    public void disconnectSocket(){
        mInterface.callHandler(JS_NATIVE_CALL_DISCONNECT_SOCKET);
    }

    public void playGame(){
        mInterface.callHandler(JS_NATIVE_CALL_PLAY_GAME);
    }

    /**
     * 返回 玩家的玩家信息给JS层（H5）
     */
    private void returnUserCard(){
        String url="http://www.qqzhi.com/uploadpic/2014-09-23/000247589.jpg";
        // The device id goes in the name field. icon, sex and play are always the same fixed
        // values.
        mInterface.callHandler(NATIVE_RETURN_MATCH_USER_CARD,
                "{\"name\":\""+DevUtils.getDevId(mContext)+"\"," +
                "\"icon\":\""+url+"\"," +
                "\"sex\":1," +
                "\"play\":1}");
    }

    @Override
    public void handler(String data, CallBackFunction function) {
        // A null message is only logged and ignored.
        if(data!=null){
            try {
                JSONObject jsonObject=new JSONObject(data);
                if (jsonObject.has(CALL_HANDLER_NATIVE_TYPE)) {
                    int type=jsonObject.getInt(CALL_HANDLER_NATIVE_TYPE);
                    // A type with no matching case is ignored. No reply is ever sent through
                    // function.
                    switch (type){
                        case TYPE_CODE_REQ_READY://h5层通知web层加载完成了，可以去进行连接游戏服了
                            if(mOnMatchBattleListener!=null){
                                mOnMatchBattleListener.onJsReady();
                            }
                            break;
                        case TYPE_CODE_REQ_MATCH_USER_CARD://h5层请求我的用户信息
                            returnUserCard();
                            break;
                        case TYPE_CODE_RETURN_MATCH_USER_INFO://匹配成功通知我当前用户的信息
                            // Cases that need data do nothing when the message has no "data"
                            // field.
                            if(jsonObject.has(CALL_HANDLER_NATIVE_DATA)){
                                matchBattleUserCard(jsonObject.getString(CALL_HANDLER_NATIVE_DATA));
                            }
                            break;
                        case TYPE_CODE_RETURN_GAME_OVER_RESULT://游戏结束通知当前用户的游戏结果
                            if(jsonObject.has(CALL_HANDLER_NATIVE_DATA)){
                                battleResult(jsonObject.getString(CALL_HANDLER_NATIVE_DATA));
                            }
                            break;
                        case TYPE_CODE_RETURN_MATCH_PLAY_AGAIN://双人游戏 提示再来一局的文案
                            if(mOnMatchBattleListener!=null){
                                // A built-in default message is used unless the data includes a
                                // "tips" field.
                                String msgTips="\u8001\u94c1\uff0c\u518d\u6765\u4e00\u5c40\uff01";
                                if(jsonObject.has(CALL_HANDLER_NATIVE_DATA)){
                                    // data arrives as a string that itself holds JSON, so it is
                                    // parsed a second time.
                                    JSONObject jsonDataObj=new JSONObject(jsonObject.getString(CALL_HANDLER_NATIVE_DATA));
                                    if(jsonDataObj.has("tips")){
                                        msgTips=jsonDataObj.getString("tips");
                                    }
                                }
                                mOnMatchBattleListener.onReqPlayAgainGame(msgTips);
                            }
                            break;
                        case TYPE_CODE_RETURN_MATCH_PLAY_GAME://双人游戏 确认再来一局
                            if(mOnMatchBattleListener!=null){
                                mOnMatchBattleListener.onAgainPlayGame();
                            }
                            break;
                        case TYPE_CODE_RETURN_GAME_OVER://双人游戏本次游戏结束
                            if(mOnMatchBattleListener!=null){
                                mOnMatchBattleListener.onGameOver();
                            }
                            break;
                        case TYPE_CODE_RETURN_BATTLE_USER_LEAVE://双人游戏对手离开本次游戏
                            if(mOnMatchBattleListener!=null){
                                mOnMatchBattleListener.onBattleUserLeave();
                            }
                            break;
                        case TYPE_CODE_SINGLE_GAME_READY://单人游戏通知native 准备就绪
                            if(mOnMatchBattleListener!=null){
                                mOnMatchBattleListener.onSingleReady();
                            }
                            break;
                        case TYPE_CODE_SINGLE_GAME_START://单人游戏开始可以游戏了
                            if(mOnMatchBattleListener!=null){
                                mOnMatchBattleListener.onSingleStart();
                            }
                            break;
                        case TYPE_CODE_SINGLE_GAME_OVER://单人游戏本局结束
                            if(jsonObject.has(CALL_HANDLER_NATIVE_DATA)){
                                JSONObject jsonDataObj=new JSONObject(jsonObject.getString(CALL_HANDLER_NATIVE_DATA));
                                if(jsonDataObj.has("score")){
                                    double s=jsonDataObj.getDouble("score");
                                    if(mOnMatchBattleListener!=null){
                                        // The score is rounded to two decimals. For example,
                                        // 12.346 becomes 1234.6, which rounds to 1235, which gives
                                        // 12.35F.
                                        mOnMatchBattleListener.onSingleOver(Math.round(s*100)/100F);
                                    }
                                }
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                // Any parse or type error here is logged and that message is dropped. Errors
                // inside battleResult and matchBattleUserCard are caught within those methods
                // instead.
                Log.e(TAG,"error:"+e.getMessage());
            }
        }else{
            Log.e(TAG,"handler data is null!");
        }
    }

    /**
     * 解析对局结果的详细 JSON字符串
     * @param json : 结果的详细 JSON字符串
     */
    private void battleResult(String json) {
        try {
            JSONObject jsonObj=new JSONObject(json);
            // A missing type or score is reported as 0.
            int type=0;
            int score=0;
            if(jsonObj.has("type")){
                type=jsonObj.getInt("type");
            }
            if(jsonObj.has("score")){
                score=jsonObj.getInt("score");
            }
            if(mOnMatchBattleListener!=null){
                mOnMatchBattleListener.onGameOverResult(type,score);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 解析对手的用户卡片
     */
    private void matchBattleUserCard(String json) {
        try {
            JSONObject jsonObj=new JSONObject(json);
            String name=null;
            String icon=null;
            // -1 marks a missing sex or age, and a missing name or icon stays null. The listener
            // is still called with whatever fields are present.
            int sex=-1;
            int age=-1;
            if(jsonObj.has("name")){
                name=jsonObj.getString("name");
            }
            if(jsonObj.has("icon")){
                icon=jsonObj.getString("icon");
            }
            if(jsonObj.has("sex")){
                sex=jsonObj.getInt("sex");
            }
            if(jsonObj.has("age")){
                age=jsonObj.getInt("age");
            }
            if(mOnMatchBattleListener!=null){
                mOnMatchBattleListener.onMatchSuccess(name, icon, sex, age);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setOnMatchBattleListener(OnMatchBattleListener l){
        this.mOnMatchBattleListener=l;
    }

    /**
     * 当前正在玩的游戏
     * @param curGame : 当前游戏
     */
    public void setCurPlayGame(GalvoLix curGame){
        // Only the chrome client reads this, to check the version. It must be set before the page
        // finishes loading for that load to report a start.
        this.mCurGalvoLix=curGame;
    }

    class BridgeWebChromeClient extends WebChromeClient {
        /**
         * Set when a load reaches 100. A new load (release, or a reload on restart) reports progress
         * below 100 first and clears it, so each load fires onSingleStart once.
         */
        boolean isInit = false;

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Logs the alert text and then leaves the alert to the default WebChromeClient
            // handling.
            Log.i("TAG", "on js alert,msg :" + message);
            return super.onJsAlert(view, url, message, result);
        }
        /**
         * 版本为 1 的游戏在网页加载完成时通知开始（每次加载只通知一次）
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // Any progress below 100 marks a new load and reopens the one-shot start notice.
            if(newProgress<100){
                isInit=false;
            }
            // Fires only for version 1 games, only when a listener and a current game are set, and
            // only on the first 100 report of each load.
            if(mOnMatchBattleListener!=null&&newProgress==100&&!isInit){
                if(mCurGalvoLix!=null){
                    if(mCurGalvoLix.getVersion()==1){
                        isInit=true;
                        mOnMatchBattleListener.onSingleStart();
                    }
                }
            }
            super.onProgressChanged(view, newProgress);
        }
    }
    /**
     * Matched-game callbacks come first. The last three are for single-player games: ready, start,
     * and final score rounded to two decimals.
     */
    public interface OnMatchBattleListener{
        public void onJsReady();//Bridge 通信通道建立,这个时间可以去连Socket
        public void onMatchSuccess(String name,String icon,int sex,int age);
        public void onGameOverResult(int resultType , int score);
        public void onReqPlayAgainGame(String tips);//再来一局的提示信息
        public void onAgainPlayGame();//再来一局，继续玩
        public void onGameOver();//本局游戏结束
        public void onBattleUserLeave();

        public void onSingleReady();
        public void onSingleStart();
        public void onSingleOver(float score);
    }

}
