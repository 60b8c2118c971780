/*
 * Keeps the logged-in account as one JSON string in AppSettings. saveUserInfo converts through
 * UserInfoJson, loadUserInfo parses the stored string back, and logout clears it by storing null.
 */
package net.nornevo.reader.account;

import android.content.Context;

import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.utils.AppSettings;

/**
 * 登录帐号信息在preference中的封装层
 */
public class AccountHelper {

    public static void logout(Context context) {
        AppSettings.getInstance().setLoginAccount(null);
    }

    public static void saveUserInfo(Context context, UserInfo userInfo) {
        final AppSettings s = AppSettings.getInstance();
        s.setLoginAccount(UserInfoJson.toJson(userInfo));
    }

    public static UserInfo loadUserInfo(Context context) {
        AppSettings s = AppSettings.getInstance();
        return UserInfoJson.fromJsonString(s.getLoginAccount());
    }

}
