/*
 * Registers the device's user with the AOD service and unregisters it, through UserApi callbacks.
 * register first stores the unique device id as the device identity. On a successful reply it
 * copies the numeric id from the JSON response into the user info and saves it with AccountHelper.
 * unregister only logs the outcome.
 */
package net.nornevo.reader.utils;

import android.content.Context;
import android.text.TextUtils;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.account.AccountHelper;
import net.nornevo.reader.api.UserApi;
import net.nornevo.reader.model.UserInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户相关
 */

public class UserRegistration {

    /**
     * 私有构造
     */
    private UserRegistration() {
    }

    /**
     * 用户注册
     */
    public static void register(Context context, final UserInfo userInfo) {
        // An empty device id stops here: nothing is stored and no request is sent.
        String userId = DeviceUtils.getUniqueDeviceId();
        if (!TextUtils.isEmpty(userId)) {
            AppSettings.getInstance().setDeviceIdentity(userId);
            //注册到AOD
            UserApi.registerAod(context, userId, userInfo, new UserApi.ResultCallback() {
                                @Override
                                public void onSuccess(String response) {
                                    Logger2.log("AOD注册", "成功 response = " + response);
                                    // A null user info or an empty response leaves the stored
                                    // account untouched.
                                    if (null == userInfo || TextUtils.isEmpty(response)) {
                                        return;
                                    }
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        // optInt returns 0 when "id" is missing or not a number,
                                        // so only a positive id replaces the current aodId. The
                                        // user info is saved either way.
                                        int aodId = jsonObject.optInt("id");
                                        if (aodId > 0) {
                                            userInfo.aodId = aodId;
                                        }
                                        //保存用户信息
                                        AccountHelper.saveUserInfo(ComicKongApp.getInstance(), userInfo);
                                    } catch (JSONException e) {
                                        // A response that is not a JSON object resets the stored
                                        // service identity, and the user info is not saved.
                                        AppSettings.getInstance().setServiceIdentity("");
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onComplete(UserApi.ApiResponse userVolleyError) {
                                    // onComplete only logs the object it receives and changes no
                                    // state.
                                    Logger2.log("AOD注册", "失败 userVolleyError = " + userVolleyError);
                                }
                            }

            );
        }
    }

    /**
     * 用户注销
     */
    public static void unregister(Context context, UserInfo userInfo) {
        //从AOD注销
        UserApi.unRegisterAod(context, userInfo, new UserApi.ResultCallback() {
            // Neither callback touches locally stored account data; both only write a log line.
            @Override
            public void onSuccess(String response) {
                Logger2.log("AOD注销", "成功 response = " + response);
            }

            @Override
            public void onComplete(UserApi.ApiResponse userVolleyError) {
                Logger2.log("AOD注销", "失败 userVolleyError = " + userVolleyError);
            }
        });
    }

}
