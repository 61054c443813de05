/*
 * Connects an app to a game hall page: it keeps one shared manager, turns the hall's game list
 * into separate two-player and single-player lists, and starts games through the hall. Once
 * setGameHallWebView is called, the hall bridge reports back to this object through onUpdateGames
 * and OnStartGame. The manager remembers the last game passed to playGame in mTempPlayGame.
 * endGame reports a score for that game, and OnStartGame checks against it before passing the
 * entry script address and socket address to the start listener. Calls made before a hall WebView
 * is set do nothing.
 */
package com.galvolix.sdk;

import android.content.Context;

import com.galvolix.sdk.jsbridge.BridgeWebView;
import com.galvolix.sdk.utils.DevUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalvoLixManager implements GalvoLixHallBridge.OnUpdateGamesListener, GalvoLixHallBridge.OnStartGameListener {
    /**
     * Used for device id lookups and passed to the hall bridge. Because the manager is a
     * singleton, this is the context from the first getInstance call.
     */
    private Context mContext;
    private List<GalvoLix> mKKDoubleGames = new ArrayList<GalvoLix>();//所有双人游戏的缓存列表
    private List<GalvoLix> mKKSingleGames = new ArrayList<GalvoLix>();
    private GalvoLixHallBridge mGalvoLixHallBridge;
    private OnGalvoLixTopItemListener mGameTopItemListener;
    private OnGalvoLixStartListener mOnGalvoLixStartListener;
    private OnKKSingleGamesDataChangedListener mOnKKSingleGamesDataChangedListener;
    private OnKKDoubleGamesDataChangedListener mOnKKDoubleGamesDataChangedListener;
    /**
     * The game most recently started through playGame. endGame reads its id, and OnStartGame
     * matches the hall's reply against it.
     */
    private GalvoLix mTempPlayGame=null;

    /**
     * volatile together with the double null check below makes sure only one instance is built and
     * that other threads see it fully built.
     */
    private static volatile GalvoLixManager mInstance = null;
    private GalvoLixManager(Context con) {
        this.mContext=con;
    }
    /**
     * 获取 GalvoLixManager 单例
     * @param con : 上下文环境
     * @return : GalvoLixManager 单例
     */
    public static GalvoLixManager getInstance(Context con) {
        if (mInstance == null) {
            synchronized(GalvoLixManager.class){
                if (mInstance == null) {
                    // Only the first call's context is kept. Later calls ignore con.
                    mInstance = new GalvoLixManager(con);
                }
            }
        }

        return mInstance;
    }

    /**
     * 接受权限申请回复
     * @param permissionResult : 权限操作结果
     */
    public void permissionStatus(int permissionResult){
        // This and the other bridge-forwarding methods silently drop the call until
        // setGameHallWebView has run.
        if(mGalvoLixHallBridge!=null){
            mGalvoLixHallBridge.permissionStatus(permissionResult);
        }
    }

    /**
     * 设置游戏大厅WebView
     * @param hallWebView : 游戏大厅游戏列表的承载体
     */
    public void setGameHallWebView(BridgeWebView hallWebView){
        // Each call replaces any earlier bridge. The manager registers as both listeners, so the
        // new hall's list and start replies arrive at onUpdateGames and OnStartGame.
        mGalvoLixHallBridge=new GalvoLixHallBridge(mContext,hallWebView);
        mGalvoLixHallBridge.setOnStartGameListener(this);
        mGalvoLixHallBridge.setOnUpdateGamesListener(this);
    }

    /**
     * 是否已获得读取包名权限
     */
    public void isGrantedPermission(){
        if(mGalvoLixHallBridge!=null){
            mGalvoLixHallBridge.isGrantedPermission();
        }
    }

    /**
     * 刷新游戏列表
     */
    public void refreshGameList(){
        if(mGalvoLixHallBridge!=null){
            mGalvoLixHallBridge.requestVersionGameList();
        }
    }

    /**
     * 游玩指定游戏
     * @param index：     第几个单人/双人游戏
     * @param playType : 游戏模式 如: 2(双人游戏，表示点击的游戏为双人游戏), 1（单人游戏）
     */
    public GalvoLix playGame(int index,int playType){
        GalvoLix tempGame=null;
        if(mGalvoLixHallBridge!=null){
            // index refers to the split lists built in onUpdateGames. Any playType other than
            // TYPE_DOUBLE selects the single-player list. An index outside the list makes get
            // throw IndexOutOfBoundsException.
            if(playType==GalvoLix.TYPE_DOUBLE){
                mTempPlayGame=mKKDoubleGames.get(index);
            }else{
                mTempPlayGame=mKKSingleGames.get(index);
            }
            // The JSON is built by concatenation. For example, id 7 in mode 2 gives
            // {"game_id":7,"mode":2,"imei":"<device id>"}.
            mGalvoLixHallBridge.startGame("{\"game_id\":" + mTempPlayGame.getId()
                    + ",\"mode\":" + playType
                    + ",\"imei\":\"" + DevUtils.getDevId(mContext) + "\"}");
            tempGame=mTempPlayGame;
        }
        // Returns null when no hall bridge has been set yet.
        return tempGame;
    }

    /**
     * 调用结束游戏接口
     * @param score ： 本地游戏结束时的分数值
     */
    public void endGame(float score) {
        if(mGalvoLixHallBridge!=null){
            // The score is reported against the game from the latest playGame call.
            mGalvoLixHallBridge.endGame("{\"game_id\":" + mTempPlayGame.getId()
                    + ",\"score\":" + score
                    + ",\"imei\":\"" + DevUtils.getDevId(mContext) + "\"}");
        }
    }

    /**
     * 游玩指定游戏
     *
     * @param game : 传入游戏对象
     */
    public void playGame(GalvoLix game) {
        // The game is remembered even when there is no bridge, so a later endGame still refers to
        // it.
        mTempPlayGame = game;
        if(mGalvoLixHallBridge!=null){
            mGalvoLixHallBridge.startGame("{\"game_id\":" + mTempPlayGame.getId()
                    + ",\"mode\":" + game.getType()
                    + ",\"imei\":\"" + DevUtils.getDevId(mContext) + "\"}");
        }
    }

    /**
     * 游戏列表更新后的回调
     * @param retJson : 游戏列表 JSON
     */
    @Override
    public void onUpdateGames(String retJson) {
        try {
            JSONObject jsonObject = new JSONObject(retJson);
            // If the reply has no games array, the cached lists are left as they are and no
            // listener is called.
            if (jsonObject.has(GalvoLix.GAMES)) {
                JSONArray jsonArray = jsonObject.getJSONArray(GalvoLix.GAMES);
                int total = jsonArray.length();
                // The lists are cleared and refilled in place. Listeners and getDoubleGameLists
                // hold these same list objects, so they see the new contents.
                mKKDoubleGames.clear();
                mKKSingleGames.clear();
                GalvoLix game;
                for (int i = 0; i < total; i++) {
                    JSONObject obj = jsonArray.getJSONObject(i);
                    // A failure on one entry is caught here, so only that entry is skipped and the
                    // rest are still sorted.
                    try {
                        game = GalvoLix.relGame(obj);
                        //debug 版本的游戏不可游玩
                        if(!game.isDebug()){
                            if(game.isBattle()){
                                //缓存所有双人游戏
                                mKKDoubleGames.add(game);
                            }else{
                                mKKSingleGames.add(game);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (mGameTopItemListener != null) {
                    // Each flag is true when the matching list received at least one playable
                    // game.
                    mGameTopItemListener.onChangeTopItem(!mKKDoubleGames.isEmpty(), !mKKSingleGames.isEmpty());
                }
                if (mOnKKDoubleGamesDataChangedListener != null) {
                    mOnKKDoubleGamesDataChangedListener.onChangeDoubleGames(mKKDoubleGames);
                }
                if (mOnKKSingleGamesDataChangedListener != null) {
                    mOnKKSingleGamesDataChangedListener.onChangeSingleGames(mKKSingleGames);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取到WS地址后的回调
     * @param ws_address : 包含 gid 与 wsurl 的 JSON
     */
    @Override
    public void OnStartGame(String ws_address) {
        try {
            JSONObject sgJson = new JSONObject(ws_address);
            if (sgJson.has("gid") && sgJson.has("wsurl")) {
                // gid is treated as a 1-based position in the two-player list. For example, gid 3
                // reads index 2. A position out of range throws, the outer catch handles it, and
                // no callback is made.
                int gid = sgJson.getInt("gid");
                if (mTempPlayGame != null) {
                    GalvoLix temp = mKKDoubleGames.get(gid - 1);
                    // The start listener fires only when the entry at that position equals the
                    // game last passed to playGame.
                    if (mTempPlayGame.equals(temp)) {
                        String wsurl = sgJson.getString("wsurl");
                        if (mOnGalvoLixStartListener != null) {
                            mOnGalvoLixStartListener.onGameInfoLoaded(temp.getUrl(), wsurl);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<GalvoLix> getDoubleGameLists() {
        // Returns the live cached list, which the next list update will change.
        return this.mKKDoubleGames;
    }

    public void setOnKKDoubleGamesDataChangedListener(OnKKDoubleGamesDataChangedListener listener) {
        this.mOnKKDoubleGamesDataChangedListener = listener;
    }

    public void setOnKKSingleGamesDataChangedListener(OnKKSingleGamesDataChangedListener l){
        this.mOnKKSingleGamesDataChangedListener=l;
    }

    /**
     * 设置游戏开始监听器
     * @param mOnGalvoLixStartListener ：游戏开始监听
     */
    public void setOnGalvoLixStartListener(OnGalvoLixStartListener mOnGalvoLixStartListener) {
        this.mOnGalvoLixStartListener = mOnGalvoLixStartListener;
    }

    public void setOnGalvoLixTopItemListener(OnGalvoLixTopItemListener mOnGalvoLixTopItemListener) {
        this.mGameTopItemListener = mOnGalvoLixTopItemListener;
    }

    public interface OnGalvoLixTopItemListener {
        void onChangeTopItem(boolean hasDoubleGames, boolean hasSingleGames);
    }

    /**
     * 游戏开始监听
     */
    public interface OnGalvoLixStartListener {
        /**
         * 监听游戏开始的回调
         * @param jsUrl : 游戏的入口 js 的地址
         * @param ws_address ：  WebSocket地址:如:"ws://203.0.113.10:9900/ws"
         */
        public void onGameInfoLoaded(String jsUrl, String ws_address);
    }

    /**
     * 双人游戏信息改变监听
     */
    public interface OnKKDoubleGamesDataChangedListener {
        void onChangeDoubleGames(List<GalvoLix> games);
    }

    /**
     * 单人游戏信息改变监听
     */
    public interface OnKKSingleGamesDataChangedListener {
        void onChangeSingleGames(List<GalvoLix> games);
    }
}
