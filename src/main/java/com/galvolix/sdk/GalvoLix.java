/*
 * Holds the settings of one game entry and builds them from a JSON object. relGame starts from an
 * empty instance and copies each key found in the JSON through the matching setter, so an absent
 * key keeps the field default: zero, null, false, an empty score unit and a score rank of 1.
 * equals and hashCode cover the same twelve fields and ignore scoreUnit, scoreRank, playCount and
 * the debug flag; toString lists those same twelve.
 */
package com.galvolix.sdk;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalvoLix {

    /**
     * 游戏展示视图ID
     */
    public static final int VIEW_ID = -1;

    /**
     * 更多游戏ID
     */
    public static final int MORE_ID = 0;

    /**
     * 单独游戏类型
     */
    public static final int TYPE_SINGLE = 1;
    /**
     * 对战游戏类型
     */
    public static final int TYPE_DOUBLE = 2;

    /**
     * Defaults to false; relGame sets it from the "debug" key and the full constructor from its
     * last argument.
     */
    private boolean isDebug = false;
    public boolean isDebug(){
        return isDebug;
    }

    public void setDebug(boolean b){
        this.isDebug = b;
    }

    private long id;
    private String name;
    private String label;
    private String url;
    private int openType;
    private String icon;
    /**
     * relGame fills this from the JSON key "playMode", not "type"; isBattle compares it with
     * TYPE_DOUBLE.
     */
    private int type;
    /**
     * hasUpgrade reads this and treats null or blank text as having no upgrade.
     */
    private String upgrade;
    private String md5;
    private String color;
    private int version;
    private boolean auto;

    /**
     * 分数单位
     */
    private String scoreUnit = "";

    /**
     * 分数排序方式
     */
    private int scoreRank = 1;

    /**
     * 游玩人数
     */
    private long playCount = 0;

    /**
     * Leaves every field at its default, which relGame relies on so that missing keys keep those
     * defaults.
     */
    public GalvoLix(){

    }

    /**
     * Sets every field except playCount, which stays 0 because no argument carries it.
     */
    public GalvoLix(long id, String name, String label, String url, int openType, String icon, int type, String upgrade, String md5, String color, int version, boolean auto,String scoreUnit,int scoreRank,boolean isDebug) {
        super();
        this.id = id;
        this.name = name;
        this.label = label;
        this.url = url;
        this.openType = openType;
        this.icon = icon;
        this.type = type;
        this.upgrade = upgrade;
        this.md5 = md5;
        this.color = color;
        this.version = version;
        this.auto = auto;
        this.scoreUnit = scoreUnit;
        this.scoreRank = scoreRank;
        this.isDebug = isDebug;
    }

    private static final String GAME_ID = "id";
    private static final String GAME_NAME = "name";
    private static final String GAME_LABEL = "label";
    private static final String GAME_URL = "url";
    private static final String GAME_OPEN_TYPE = "openType";
    private static final String GAME_ICON = "icon";
    private static final String GAME_TYPE = "playMode";
    private static final String GAME_UPGRADE = "upgrade";
    private static final String GAME_UPGRADE_MD5 = "md5";
    private static final String GAME_COLOR = "color";
    private static final String GAME_VERSION = "version";
    private static final String GAME_AUTO_DOWNLOAD = "autoDownload";

    private static final String GAME_DEBUG = "debug";

    private static final String GAME_SCOREUNIT = "scoreUnit";
    private static final String GAME_SCORERANK = "scoreRank";

    private static final String GAME_PLAY_COUNT = "playCount";

    public static final String GAMES = "games";

    /**
     * Parses a game from one JSON object and never throws: any exception, including a
     * NullPointerException from a null jo, is printed, and the game built so far is returned.
     */
    public static GalvoLix relGame(JSONObject jo) {
        GalvoLix game = new GalvoLix();
        // Keys are read in this fixed order, so a bad value stops parsing at that key. For
        // example, with id 5, openType "x" and version 3, id becomes 5, getInt fails on openType,
        // and version stays 0.
        try {
            if (jo.has(GAME_ID)) {
                game.setId(jo.getLong(GAME_ID));
            }
            if (jo.has(GAME_URL)) {
                // A string url is stored as is, and a nested object or array is stored as its JSON
                // text. Any other value, such as a number, leaves url unset.
                Object urlobj = jo.get(GAME_URL);
                if (urlobj instanceof String) {
                    game.setUrl(jo.getString(GAME_URL));
                } else if (urlobj instanceof JSONObject) {
                    game.setUrl(jo.getJSONObject(GAME_URL).toString());
                } else if (urlobj instanceof JSONArray) {
                    game.setUrl(jo.getJSONArray(GAME_URL).toString());
                }
            }
            if (jo.has(GAME_NAME)) {
                game.setName(jo.getString(GAME_NAME));
            }
            if (jo.has(GAME_ICON)) {
                game.setIcon(jo.getString(GAME_ICON));
            }
            if (jo.has(GAME_LABEL)) {
                game.setLabel(jo.getString(GAME_LABEL));
            }
            if (jo.has(GAME_OPEN_TYPE)) {
                game.setOpenType(jo.getInt(GAME_OPEN_TYPE));
            }
            if (jo.has(GAME_TYPE)) {
                game.setType(jo.getInt(GAME_TYPE));
            }
            if (jo.has(GAME_UPGRADE)) {
                game.setUpgrade(jo.getString(GAME_UPGRADE));
            }
            if (jo.has(GAME_UPGRADE_MD5)) {
                game.setMd5(jo.getString(GAME_UPGRADE_MD5));
            }
            if (jo.has(GAME_COLOR)) {
                game.setColor(jo.getString(GAME_COLOR));
            }
            if(jo.has(GAME_VERSION)){
                game.setVersion(jo.getInt(GAME_VERSION));
            }
            if(jo.has(GAME_AUTO_DOWNLOAD)){
                game.setAuto(jo.getBoolean(GAME_AUTO_DOWNLOAD));
            }
            if(jo.has(GAME_DEBUG)){
                game.setDebug(jo.getBoolean(GAME_DEBUG));
            }

            if(jo.has(GAME_SCOREUNIT)){
                game.setScoreUnit(jo.getString(GAME_SCOREUNIT));
            }

            if(jo.has(GAME_SCORERANK)){
                game.setScoreRank(jo.getInt(GAME_SCORERANK));
            }

            // This key and setPlayCount are the only ways playCount changes from 0.
            if(jo.has(GAME_PLAY_COUNT)){
                game.setPlayCount(jo.getLong(GAME_PLAY_COUNT));
            }

        } catch (Exception e) {
            // The caller gets a partly filled object and cannot tell it apart from JSON that
            // simply lacked the later keys.
            e.printStackTrace();
        }
        return game;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public int getOpenType() {
        return openType;
    }

    public void setOpenType(int openType) {
        this.openType = openType;
    }

    public String getUpgrade() {
        return upgrade;
    }

    /**
     * True only for a non-null value that has a non-whitespace character: "  " gives false and " a
     * " gives true.
     */
    public boolean hasUpgrade() {
        return upgrade != null && upgrade.trim().length() > 0;
    }

    public void setUpgrade(String upgrade) {
        this.upgrade = upgrade;
    }

    public String getMd5() {
        return md5;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isAuto() {
        return auto;
    }

    public void setAuto(boolean auto) {
        this.auto = auto;
    }

    public String getScoreUnit() {
        return scoreUnit;
    }

    public void setScoreUnit(String scoreUnit) {
        this.scoreUnit = scoreUnit;
    }

    public int getScoreRank() {
        return scoreRank;
    }

    public void setScoreRank(int scoreRank) {
        this.scoreRank = scoreRank;
    }

    public long getPlayCount() {
        return playCount;
    }

    public void setPlayCount(long playCount) {
        this.playCount = playCount;
    }

    /**
     * Mixes the twelve fields that equals compares with the usual multiply-by-31 scheme, so equal
     * objects hash alike. 1231 and 1237 are the values Boolean.hashCode gives for true and false.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (auto ? 1231 : 1237);
        result = prime * result + ((color == null) ? 0 : color.hashCode());
        result = prime * result + ((icon == null) ? 0 : icon.hashCode());
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, as Long.hashCode
        // does; id 1 contributes 1.
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + ((label == null) ? 0 : label.hashCode());
        result = prime * result + ((md5 == null) ? 0 : md5.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + openType;
        result = prime * result + type;
        result = prime * result + ((upgrade == null) ? 0 : upgrade.hashCode());
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        result = prime * result + version;
        return result;
    }

    /**
     * Compares the twelve fields one by one and treats two null strings as equal. scoreUnit,
     * scoreRank, playCount and isDebug are not compared, so two games that differ only in those
     * are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // getClass rather than instanceof, so a subclass instance never equals a GalvoLix.
        if (getClass() != obj.getClass())
            return false;
        GalvoLix other = (GalvoLix) obj;
        if (auto != other.auto)
            return false;
        if (color == null) {
            if (other.color != null)
                return false;
        } else if (!color.equals(other.color))
            return false;
        if (icon == null) {
            if (other.icon != null)
                return false;
        } else if (!icon.equals(other.icon))
            return false;
        if (id != other.id)
            return false;
        if (label == null) {
            if (other.label != null)
                return false;
        } else if (!label.equals(other.label))
            return false;
        if (md5 == null) {
            if (other.md5 != null)
                return false;
        } else if (!md5.equals(other.md5))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (openType != other.openType)
            return false;
        if (type != other.type)
            return false;
        if (upgrade == null) {
            if (other.upgrade != null)
                return false;
        } else if (!upgrade.equals(other.upgrade))
            return false;
        if (url == null) {
            if (other.url != null)
                return false;
        } else if (!url.equals(other.url))
            return false;
        if (version != other.version)
            return false;
        return true;
    }

    /**
     * Omits scoreUnit, scoreRank, playCount and the debug flag, the same fields equals leaves out.
     */
    @Override
    public String toString() {
        return "GalvoLix [id=" + id + ", name=" + name + ", label=" + label + ", url=" + url + ", openType=" + openType
                + ", icon=" + icon + ", type=" + type + ", upgrade=" + upgrade + ", md5=" + md5 + ", color=" + color
                + ", version=" + version + ", auto=" + auto + "]";
    }

    /**
     * 是否为对战游戏
     * @return true 表示对战游戏
     */
    public boolean isBattle() {
        // Any other value, including TYPE_SINGLE and the default 0 of a game with no "playMode"
        // key, gives false.
        return type == TYPE_DOUBLE;
    }
}
