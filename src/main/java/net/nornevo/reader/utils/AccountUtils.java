/*
 * Static helpers for the signed-in account and its local data. Each call reloads the current user
 * through AccountHelper, and isLoggedIn and both id getters build on that lookup. The session
 * token is kept apart from the user, in app preferences under TOKEN_KEY. isSyncAllowed and
 * refreshLocalData both look at four stores (history, download tasks, downloaded comics and
 * favorites); refreshLocalData merges them into the current account on a background thread. The
 * remaining helpers build SQL owner clauses, open the login page, apply slide transitions and edit
 * comma-separated lists.
 */
package net.nornevo.reader.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import net.nornevo.reader.BaseActivity;
import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.account.AccountHelper;
import net.nornevo.reader.database.DownloadTaskDao;
import net.nornevo.reader.database.FavoriteDb;
import net.nornevo.reader.database.HistoryBookDao;
import net.nornevo.reader.database.MetaComicDao;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.favorite.FavoriteFragment;
import net.nornevo.reader.model.UserInfo;

public class AccountUtils {
    public static final String TOKEN_KEY = "token_id";

    private AccountUtils() {

    }

    /**
     * Nothing is cached, so a login or logout shows on the next call; null means no one is signed
     * in.
     */
    public static UserInfo getCurrentUser() {
        UserInfo userInfo = AccountHelper.loadUserInfo(ComicKongApp.getInstance());
        return userInfo;
    }

    public static boolean isLoggedIn() {
        return getCurrentUser() != null;
    }

    /**
     * Gives "0" when no user is signed in, otherwise the decimal id, e.g. id 42 gives "42".
     */
    public static String getUserIdString() {
        String userId = "0";
        UserInfo userInfo = getCurrentUser();

        if (userInfo != null) {
            userId = String.valueOf(userInfo.id);
            if (userId == null) {
                userId = "0";
            }
        }
        return userId;
    }

    public static int getUserId() {
        int userId = 0;
        UserInfo userInfo = getCurrentUser();

        if (userInfo != null) {
            userId = userInfo.id;
        }
        return userId;
    }

    public static void redirectToLogin(MainActivity mainActivity) {
        Bundle extras = new Bundle();
        extras.putBoolean("isRedirect", true);
        mainActivity.addPage(PageType.LOGIN.getCode(), extras);
    }

    /**
     * Appends " and people_id = ? " to a WHERE clause that already has a first condition; the
     * caller must bind one more argument.
     */
    public static void appendPeopleIdClause(StringBuilder sb) {
        sb.append(" and ");
        sb.append("people_id");
        sb.append(" = ? ");
    }
    public static void appendUserIdClause(StringBuilder sb) {
        sb.append(" and ");
        sb.append("user_id");
        sb.append(" = ? ");
    }

    /**
     * Has no leading "and", so it serves as the first or only condition.
     */
    public static String getPeopleIdClause() {
        return new StringBuilder("people_id")
                .append(" = ?").toString();
    }

    public static void saveToken(String tokenId) {
        ComicKongApp comicKongApp = ComicKongApp.getInstance();

        comicKongApp.putString2(TOKEN_KEY, tokenId);
    }

    public static String getToken() {
        ComicKongApp comicKongApp = ComicKongApp.getInstance();

        return comicKongApp.getString2(TOKEN_KEY, "");
    }

    /**
     * New content slides in from the right while the old screen leaves to the left; Android
     * applies it only when called right after startActivity or finish.
     */
    public static void applyEnterTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.transition_right_enter,
                R.anim.transition_left_exit);
    }

    public static void applyExitTransition(Activity activity) {
        activity.overridePendingTransition(R.anim.transition_left_enter,
                R.anim.transition_right_exit);
    }

    /**
     * 任一类本地数据（历史、下载任务、下载漫画、收藏）检查成立时返回 true
     */
    public static boolean isSyncAllowed(Context context) {
        // The ternary binds looser than &&, so the favorites check decides only when the first
        // three stores all report nothing. If HistoryBookDao reports unsynced comics, for example,
        // the result is true at once and the later stores are not queried.
        return !HistoryBookDao.hasUnsyncedComics(context)
                && !DownloadTaskDao.hasUnownedTasks(context)
                && !MetaComicDao.hasUnownedLocalComics(context)
                ? FavoriteDb.hasLocalOnlyFavorites(context) : true;
    }

    /**
     * 更新正式用户数据
     */
    public static void refreshLocalData(final BaseActivity activity) {
        activity.showProgress();
        // Merges run one after another off the UI thread. Each store that reports a change sends
        // its own broadcast, so only the screens showing that data reload.
        ComicKongApp.getInstance().postToBackground(new Runnable() {
            @Override
            public void run() {
                // 补相关数据
                if (HistoryBookDao.mergeLocalHistory(activity)) {
                    // 要刷新历史
                    activity.sendBroadcast(new Intent("net.nornevo.reader.ACTION_HISTORY_CHANGED"));
                }
                if (DownloadTaskDao.mergeTasksToCurrentUser(activity)) {
                    // 要刷新下载信息
                    activity.sendBroadcast(new Intent(
                            "net.nornevo.reader.ACTION_DOWNLOAD_CHANGED"));
                }
                if (MetaComicDao.mergeComicsToCurrentUser(activity)) {
                    // 要刷新下载信息
                    activity.sendBroadcast(new Intent(
                            "net.nornevo.reader.ACTION_DOWNLOAD_EPISODE_FINISHED"));
                }
                if (FavoriteDb.mergeLocalFavorites(activity)) {
                    // 要刷新收藏信息
                    activity.sendBroadcast(new Intent(
                            FavoriteFragment.ACTION_FAVORITE_CHANGED));
                }
                // Runs after the last merge and broadcast; hiding goes through the main thread
                // because view work must happen there.
                ComicKongApp.getInstance().postToMainThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.hideProgress();
                    }
                });
            }
        });
    }

    /**
     * 从字符串列表中移除指定项（忽略大小写），重新拼接其余项。 注意:字符串列表需要以 , 字符分隔
     */
    public static String removeFromList(String collection, String str) {
        String string = collection;

        if (!TextUtils.isEmpty(collection)
                && !TextUtils.isEmpty(str)) {

            // Removing "b" from "a,B,c,b" gives "a,c": every match is dropped regardless of case
            // and the rest keep their order. If every item matches, the result is an empty string.
            String[] SpliteArr = collection.split(",");
            collection = "";
            for (int nOffinSp = 0; nOffinSp < SpliteArr.length; nOffinSp++) {
                if (!str.equalsIgnoreCase(SpliteArr[nOffinSp])) {
                    // This check keeps a leading comma out, so a leading empty segment is lost:
                    // ",a" rebuilds as "a". Trailing empty segments are already dropped by split.
                    if (TextUtils.isEmpty(collection)) {
                        collection = SpliteArr[nOffinSp];
                    } else {
                        collection = collection + "," + SpliteArr[nOffinSp];
                    }
                }
            }

            string = collection;
        }

        return string;
    }



}
