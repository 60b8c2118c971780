/*
 * Holds a user's profile, token and remembered login choice as a serializable bean. The string
 * constants name the JSON keys that fromJson reads, and fromJson fills the matching public fields
 * from them. Fields it doesn't read, such as userLevel, aodName, isRememberPwd and password, keep
 * their defaults until other code sets them.
 */
package net.nornevo.reader.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 用户信息
 */
public class UserInfo implements Serializable {
    
    private static final long serialVersionUID = 8161263558304342041L;
    
    /**
     * 用户id
     */
    public static final String ID = "id";
    /**
     * 用户昵称
     */
    public static final String NICK_NAME = "nick_name";
    /**
     * 邮箱地址
     */
    public static final String EMAIL = "email";
    /**
     * 是否激活
     */
    public static final String IS_ACTIVE = "is_active";
    /**
     * 性别
     */
    public static final String GENDER = "gender";
    /**
     * 邮箱是否有效
     */
    public static final String IS_VALID_EMAIL = "is_valid_email";
    /**
     * 头像
     */
    public static final String AVATAR = "avatar";
    /**
     * 头像路径
     */
    public static final String AVATAR_PATH = "avatar_path";
    /**
     * 简介
     */
    public static final String INTRODUCTION = "introduction";
    /**
     * 最后一次登录
     */
    public static final String LAST_LOGIN = "last_login";
    /**
     * 手机
     */
    public static final String MOBILE = "mobile";
    /**
     * 认证令牌
     */
    public static final String TOKEN = "token";
    
    /**
     * Key read into aodId by fromJson.
     */
    public static final String AOD_ID = "aod_id";
    
    /**
     * 用户id
     */
    public int id;
    /**
     * 用户昵称
     */
    public String nickName;
    /**
     * 邮箱地址
     */
    public String email;
    /**
     * 是否激活
     */
    public int isActive;
    /**
     * 性别
     */
    public String gender;
    /**
     * 邮箱是否有效
     */
    public int isValidEmail;
    /**
     * 头像
     */
    public String avatar;
    /**
     * 头像路径
     */
    public String avatarPath;
    /**
     * 简介
     */
    public String introduction;
    /**
     * 最后一次登录
     */
    public String lastLogin;
    /**
     * 手机
     */
    public String mobile;
    /**
     * 认证令牌
     */
    public String token;
    
    public int aodId;
    
    public int userLevel;
    
    public String aodName;

    /**
     * 是否记住密码，1 记住
     */
    public int isRememberPwd;

    /**
     * 记住的密码
     */
    public String password;

    /**
     * 从JSON中解析
     */
    public static UserInfo fromJson(JSONObject json){
        UserInfo result = null;
        // A null object gives null rather than an empty user.
        if( json != null ){
            result = new UserInfo();
            // Missing keys yield 0 for ints and an empty string for strings, so emptiness checks
            // should test for the empty string as well as null.
            result.id = json.optInt(ID);
            result.nickName = json.optString(NICK_NAME);
            result.email = json.optString(EMAIL);
            // Stored as 1 or 0 from a JSON boolean; a missing key gives 0.
            result.isActive = json.optBoolean(IS_ACTIVE) ? 1 : 0;
            result.gender = json.optString(GENDER);
            result.isValidEmail = json.optInt(IS_VALID_EMAIL);
            result.avatar = json.optString(AVATAR);
            result.avatarPath = json.optString(AVATAR_PATH);
            result.introduction = json.optString(INTRODUCTION);
            result.lastLogin = json.optString(LAST_LOGIN);
            result.mobile = json.optString(MOBILE);
            result.token = json.optString(TOKEN);
            result.aodId = json.optInt(AOD_ID);
        }
        return result;
    }
}
