/*
 * Static helpers for the reader app: Joda DateTime day arithmetic, package and process queries,
 * dp/px conversion, download-directory selection, login input checks, JSON parsing into the app's
 * model types, string joining, picking the image whose aspect ratio best matches a target, toasts,
 * a disk-full notification and pull-to-refresh headers. The class keeps no state of its own.
 * getCacheDir reads and writes the download dir in AppSettings, and every JSON helper uses the app
 * singleton's shared ObjectMapper. Each JSON entry point parses and then hands off to a join or
 * select helper here: getCoverUrlFromJson to getCoverUrl, parseStaffNames to joinStaffNames, and
 * both parseStringListJoined variants to joinWithPipe. Parse errors are printed and become null or
 * "", never thrown. getCoverUrl, joinStaffNames and joinSortedWithSlash sort or filter the
 * caller's list in place.
 */
package net.nornevo.reader.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.header.StoreHouseHeader;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.api.result.AnimationOpusrankImage;
import net.nornevo.reader.api.result.ComingAnimationsWeeklyResult;
import net.nornevo.reader.api.result.ImageResult;
import net.nornevo.reader.database.DownloadTaskDao;
import net.nornevo.reader.model.animation.CatalogIcon;
import net.nornevo.reader.model.animation.Child;
import net.nornevo.reader.model.animation.Image;
import net.nornevo.reader.model.animation.Rank;
import net.nornevo.reader.model.animation.Source;
import net.nornevo.reader.model.animation.Staff;
import net.nornevo.reader.model.animation.Tag;
import net.nornevo.reader.model.banner.BannerImage;
import net.nornevo.reader.ui.RentalsSunHeaderView;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {

    private static final String EMAIL_REGEX = "[\\w!#$%&'*+/=?^_`{|}~-]+(?:\\."
            + "[\\w!#$%&'*+/=?^_`{|}~-]+)*@(?:[\\w](?:[\\w-]*[\\w])"
            + "?\\.)+[\\w](?:[\\w-]*[\\w])?";

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe, so no
     * instance is shared between threads. Output uses the device's default time zone and locale.
     */
    public static String getCurrentTime() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return simpleDateFormat.format(new Date(System.currentTimeMillis()));
    }

    /**
     * Subtracting the milliseconds elapsed since midnight gives midnight of the same calendar day
     * in the date's own zone. The day of the week is not changed.
     */
    public static DateTime getWeekStart(DateTime date) {
        int Qual = date.getMillisOfDay();
        return date.plusMillis(-Qual);
    }

    /**
     * Goes back to midnight of the given day and then adds one day, so the result is midnight of
     * the following calendar day.
     */
    public static DateTime getMondayOfWeek(DateTime date) {
        int Qual = date.getMillisOfDay();
        return date.plusMillis(-Qual).plusDays(1);
    }

    /**
     * General form of the two methods above: midnight of the given day plus offset days. Offset 0
     * gives the same result as getWeekStart and offset 1 the same as getMondayOfWeek. A negative
     * offset moves back.
     */
    public static DateTime getWeekDayOffset(int offset, DateTime date) {
        int Qual = date.getMillisOfDay();
        return date.plusMillis(-Qual).plusDays(offset);
    }

    /**
     * Throws NameNotFoundException, passed up from getPackageInfo2, rather than returning a
     * default.
     */
    public static String getAppVersionName(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = getPackageInfo2(context);
        return packageInfo.versionName;
    }


    /**
     * Looks up this app's own package. GET_META_DATA asks PackageManager to fill in the meta-data
     * bundles.
     */
    public static PackageInfo getPackageInfo2(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
        return packageInfo;
    }


    /**
     * Same lookup as getPackageInfo2, but returns ApplicationInfo. Its metaData bundle holds the
     * manifest meta-data entries because GET_META_DATA is passed.
     */
    public static ApplicationInfo getApplicationInfo2(Context context) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        ApplicationInfo info = pm.getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA);
        return info;
    }

    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();


        // Drawables with no intrinsic size, such as a plain color, report -1, so they return null
        // instead of a zero-sized bitmap.
        if (width <= 0 || height <= 0) {
            return null;
        }

        // Non-opaque drawables need ARGB_8888 to keep their alpha. Opaque ones use RGB_565, which
        // takes half the bytes per pixel.
        Bitmap bitmap = Bitmap.createBitmap(width, height, drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888
                : Bitmap.Config.RGB_565);

        if (bitmap == null) {
            return null;
        }

        Canvas canvas = new Canvas(bitmap);

        // This overwrites the drawable's current bounds, and they are not restored afterwards. A
        // caller that shares this drawable with a view will see the new bounds.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Get ExtraFee state and handle it.
     *
     * @return true if no network is available.
     */
    public static boolean handleLoginState(Activity context, DialogUtils2.ExtraFeeListener extraFeeListener, boolean isShowDialog) {

        //check network,
        //If there is no network connection,stop all the downloading episode.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            if (extraFeeListener != null) {
                extraFeeListener.onSuspend();
            }
            // If there is no network connection,stop all the downloading episode.
            DownloadTaskDao.stopAllActiveEpisodes(context);
            return true;
        } else {
            // On Wi-Fi the listener is told to continue at once with no prompt.
            if (NetworkUtils.isWifiConnected(context)) {
                if (extraFeeListener != null) {
                    extraFeeListener.onContinue();
                }
            } else if (NetworkUtils.isMobileConnected(context)) {
                // On mobile data the user is asked first. isShowDialog picks which of the two
                // DialogUtils2 prompts appears, and the listener is passed on even when it is
                // null.
                if (isShowDialog) {
                    //Show extra fee Dialog,and prompt whether continue action.
                    DialogUtils2.showExtraFeeDialog(context, extraFeeListener);
                } else {
                    //Show extra fee confirm dialog.
                    DialogUtils2.showExtraFeeConfirm(context, extraFeeListener);
                }
            }
            // Also reached when the network is up but neither Wi-Fi nor mobile. In that case no
            // listener method is called and no dialog is shown.
            return false;
        }
    }


    //Check whether the service is working
    public static boolean isServiceRunning(Context context, String className) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 100 running services are checked.
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = activityManager
                .getRunningServices(100);
        if (!(runningServiceInfos.size() > 0)) {
            return isRunning;
        }
        for (int i = 0; i < runningServiceInfos.size(); i++) {
            // This is a substring match on the service's full class name. A short className can
            // therefore match several services, and the first hit ends the search.
            if (runningServiceInfos.get(i).service.getClassName().contains(className)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * The "null" and "N/A" comparisons ignore case, so "NULL" and "n/a" also count as not
     * available. A null argument is caught by TextUtils.isEmpty before the later calls could
     * dereference it.
     */
    public static boolean isNullOrNotAvailable(String string) {
        return (TextUtils.isEmpty(string) ||
                "null".equalsIgnoreCase(string) ||
                string.equalsIgnoreCase("N/A"));
    }



    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel for non-negative input. For
     * example, density 1.5 and dp 3 give 4.5 + 0.5 = 5. Negative values truncate toward zero
     * instead.
     */
    public static int dpToPx(Context context, float dp) {
        return (int)(context.getResources().getDisplayMetrics().density * dp + 0.5f);
    }


    /**
     * The inverse of dpToPx with the same rounding. For example, 5 px at density 1.5 gives 3.33 +
     * 0.5, which truncates to 3.
     */
    public static int pxToDp(Context context, float px) {
        return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getTextWidth(TextView tv) {

        // Measures the fixed sample "Hello World" with the view's paint, not the view's own text.
        // The result reflects the text size and typeface, not the content.
        String testTxt = "Hello World";
        Rect bounds = new Rect();
        TextPaint paint = tv.getPaint();

        paint.getTextBounds(testTxt, 0, testTxt.length(), bounds);

        return bounds.width();
    }

    public static String getBaseUrl(String fullUrl) {
        if (TextUtils.isEmpty(fullUrl)) {
            return null;
        }
        int divider = 0;
        for (int i = 0; i < fullUrl.length(); i++) {
            if ('/' == fullUrl.charAt(i)) {
                divider++;
            }
            if (divider == 3) {
                return fullUrl.substring(0, i + 1);
            }
        }
        return fullUrl + "/";
    }

    /**
     * Tries the saved download dir first, then "nornevo" on external storage, then "nornevo" under
     * the download cache dir. Each candidate counts only if ensureDirectory succeeds. The outcome,
     * even "", is saved back as the download dir.
     */
    public static String getCacheDir(Context context) {
        String cacheDir = AppSettings.getInstance().getDownloadDir();
        if (!ensureDirectory(cacheDir)) {
            cacheDir = "";
        }
        // On most devices, returned value is the path to the external storage.
        // Third party applications can use this space to store caches.
        if (TextUtils.isEmpty(cacheDir) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // Runs only if the saved dir was empty or could not be created, and only while
            // external storage is mounted.
            cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "nornevo";
        }
        if (!ensureDirectory(cacheDir)) {
            cacheDir = "";
        }
        // Fall back to the download cache directory.
        if (TextUtils.isEmpty(cacheDir) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // The second fallback applies the same mounted check, even though this path is not on
            // external storage.
            cacheDir = Environment.getDownloadCacheDirectory() + File.separator + "nornevo";
        }
        if (!ensureDirectory(cacheDir)) {
            cacheDir = "";
        }
        // Saving the result means the next call tries this path first. If every candidate failed,
        // "" is saved.
        AppSettings.getInstance().setDownloadDir(cacheDir);
        return cacheDir;
    }

    /**
     * mkdirs also creates any missing parent directories.
     */
    public static boolean ensureDirectory(String dirPath) {
        File dir = new File(dirPath);
        // exists() is also true for a plain file, so an existing file at this path counts as
        // success.
        if (dir.exists()) {
            return true;
        }
        if (dir.mkdirs()) {
            return true;
        }
        return false;
    }

    /**
     * Reads the isTablet boolean resource.
     *
     * @return true for tablet, false for phone.
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getBoolean(R.bool.isTablet);
    }

    public static boolean isValidEmail(String email) {
        // The pattern is compiled again on every call. A null email throws from Pattern.matcher,
        // so callers such as checkLoginInput test for empty first.
        Pattern pattern = Pattern.compile(EMAIL_REGEX);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    /**
     * Checks run in a fixed order: email present, email format, then password present. Only the
     * first failure shows a toast. With showToast false the method validates silently, and it
     * returns true only when all three checks pass.
     */
    public static boolean checkLoginInput(Context context, String email, String pwd, boolean showToast) {
        boolean ret = false;
        if (TextUtils.isEmpty(email)) {
            if (showToast) {
                Toast.makeText(context, R.string.email_null, Toast.LENGTH_SHORT).show();
            }
        } else if (!isValidEmail(email)) {
            if (showToast) {
                Toast.makeText(context, R.string.email_err, Toast.LENGTH_LONG).show();
            }
        } else if (TextUtils.isEmpty(pwd)) {
            if (showToast) {
                Toast.makeText(context, R.string.user_pwd_null, Toast.LENGTH_SHORT).show();
            }
        } else {
            ret = true;
        }
        return ret;
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts, so read-only media returns false here but true from
        // isExternalStorageReadable.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public static boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)
                || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * 用于隐藏输入法
     */
    public static void hideKeyboard(Activity activity) {
        View v = activity.getCurrentFocus();

        // With no focused view there is no window token to pass, so the keyboard is left as it is.
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    public static boolean isNumeric(String str) {
        int i = str.length();
        // Scans from the last character to the first and stops at the first non-digit. An empty
        // string never enters the loop and returns true, and a null string throws.
        // Character.isDigit also accepts non-ASCII Unicode digits, and "-1" or "1.5" return false.
        while (--i >= 0) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Empty and null elements are kept: ["a","","b"] gives "a||b", and a null element is appended
     * as "null". A null or empty list gives "".
     */
    public static String joinWithPipe(List<String> strings) {
        if (strings == null || strings.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < strings.size(); i++) {
            sb.append(strings.get(i));
            // Logs every element at error level under the tag "joinString".
            Logger2.logError("joinString", strings.get(i));

            if (i < strings.size() - 1) {
                sb.append("|");
            }
        }
        return sb.toString();
    }

    public static String trimTrailingPipe(String source) {
        if (source == null || source.isEmpty() ) {
            return "";
        }
        String target = source;
        if (source.contains("|")
                && source.endsWith("|")) {
            // Removes only one trailing pipe. "a|b||" becomes "a|b|", and "|" alone becomes "".
            target = source.substring(0, source.lastIndexOf("|"));
        }
        return target.toString();
    }

    public static String getCoverUrl(List<Image> images) {
        String url = null;
        if (images == null || images.isEmpty()) {
            return url;
        }
        // CollectionUtils.filter removes the non-COVER images from the caller's list itself. After
        // this call the list passed in holds only covers, in sorted order.
        CollectionUtils.filter(images, new Predicate<Image>() {
            @Override
            public boolean evaluate(Image image) {
                return "COVER".equalsIgnoreCase(image.getType());
            }
        });
        if (images != null && !images.isEmpty()) {
            // Sorting uses Image's natural ordering, and the first cover after sorting supplies
            // the URL. If no image has type COVER, the list is empty and null is returned.
            Collections.sort(images);
            url = images.get(0).getUrl();
        }
        return url;
    }

    /**
     * Entry point to get cover url.
     */
    public static String getCoverUrlFromJson(String imagesJson) {
        String url = null;
        if (TextUtils.isEmpty(imagesJson)) {
            return url;
        }
        ObjectMapper mapper = ComicKongApp.getInstance().getObjectMapper();
        List<Image> images = null;
        try {
            images = mapper.readValue(imagesJson,
                    mapper.getTypeFactory().constructCollectionType(List.class, Image.class));
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // If parsing failed, images is still null, and getCoverUrl then returns null.
        url = getCoverUrl(images);
        return url;
    }

    public static String joinStaffNames(List<Staff> staffs) {
        if (staffs == null || staffs.isEmpty()) {
            return null;
        }
        // Sorts the caller's list in place by Staff's natural ordering before joining.
        Collections.sort(staffs);
        StringBuilder sb = new StringBuilder();
        // Staff with empty names are skipped without a separator, so ["A","","B"] gives "A/B". If
        // every name is empty the result is "" rather than null.
        for (Staff staff : staffs) {
            String name = staff.getName();
            if (!TextUtils.isEmpty(name)) {
                if (sb.length() > 0) {
                    sb.append("/");
                }
                sb.append(name);
            }
        }
        return sb.toString();
    }

    /**
     * Unlike joinWithPipe, this returns null for a null or empty list and leaves out empty or null
     * elements. ["a",null,"b"] gives "a|b", and a list of only empty strings gives "".
     */
    public static String joinNonEmptyWithPipe(List<String> strings) {
        if (strings == null || strings.isEmpty()) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (String string : strings) {
            if (!TextUtils.isEmpty(string)) {
                if (sb.length() > 0) {
                    sb.append("|");
                }
                sb.append(string);
            }
        }
        return sb.toString();
    }

    public static String joinSortedWithSlash(List<String> strings) {
        if (strings == null || strings.isEmpty()) {
            return null;
        }
        // Sorts the caller's list in place by natural string order, so ["b","a"] gives "a/b". Null
        // elements are not allowed here, because the natural-order comparison throws on them.
        Collections.sort(strings);
        StringBuilder sb = new StringBuilder();
        for (String string : strings) {
            if (!TextUtils.isEmpty(string)) {
                if (sb.length() > 0) {
                    sb.append("/");
                }
                sb.append(string);
            }
        }
        return sb.toString();
    }

    /**
     * Entry point to get formatted staff names.
     */
    public static String parseStaffNames(String staffsJson) {
        String names = null;
        if (TextUtils.isEmpty(staffsJson)) {
            return names;
        }
        ObjectMapper mapper = ComicKongApp.getInstance().getObjectMapper();
        List<Staff> staffs = null;
        try {
            staffs = mapper.readValue(staffsJson,
                    mapper.getTypeFactory().constructCollectionType(List.class, Staff.class));
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On a parse failure staffs is still null, so the result is null, the same as for empty
        // input.
        names = joinStaffNames(staffs);
        return names;
    }

    /**
     * Entry point to get childrens.
     */
    public static List<Child> parseChildren(String childrenJson) {
        // Returns null both for empty input and when parsing fails, so callers cannot tell the two
        // cases apart.
        List<Child> childrenList = null;
        if (TextUtils.isEmpty(childrenJson)) {
            return childrenList;
        }
        ObjectMapper mapper = ComicKongApp.getInstance().getObjectMapper();
        try {
            childrenList = mapper.readValue(childrenJson,
                    mapper.getTypeFactory().constructCollectionType(List.class, Child.class));
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return childrenList;
    }

    /**
     * Entry point to get values from json string.
     */
    public static String parseStringListJoined(String valuesJson) {
        String values = "";
        if (TextUtils.isEmpty(valuesJson)) {
            return values;
        }
        ObjectMapper mapper = ComicKongApp.getInstance().getObjectMapper();
        List<String> valueList = null;
        try {
            valueList = mapper.readValue(valuesJson,
                    mapper.getTypeFactory().constructCollectionType(List.class, String.class));
        } catch (JsonParseException e) {
            e.printStackTrace();
            // Each parse failure returns "" at once. For example, the JSON array ["x","y"] gives
            // "x|y".
            return values;
        } catch (JsonMappingException e) {
            e.printStackTrace();
            return values;
        } catch (IOException e) {
            e.printStackTrace();
            return values;
        }
        values = joinWithPipe(valueList);
        return values;
    }

    /**
     * Entry point to get tags.
     * When no tags are parsed, returns null.
     */
    public static List<String> parseTags(String tagsJson) {
        if (TextUtils.isEmpty(tagsJson)) {
            return null;
        }
        ObjectMapper mapper = ComicKongApp.getInstance().getObjectMapper();
        List<Tag> tags = null;
        try {
            tags = mapper.readValue(tagsJson,
                    mapper.getTypeFactory().constructCollectionType(List.class, Tag.class));
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (tags == null || tags.size() <= 0) {
            return null;
        }
        // If tags were parsed but every one is null or fails StringUtils.isEmptyValue, the result
        // is an empty list, not null.
        List<String> strings = new ArrayList<String>();
        for (Tag tag : tags) {
            if (tag != null && !StringUtils.isEmptyValue(tag.getTag())) {

                strings.add(tag.getTag());
            }
        }
        return strings;
    }

    public static List<Rank> parseRanks(String ranksJson) {
        // Null for empty input or a parse failure. Otherwise it is the list exactly as Jackson
        // built it.
        List<Rank> ranks = null;
        if (TextUtils.isEmpty(ranksJson)) {
            return ranks;
        }
        ObjectMapper mapper = ComicKongApp.getInstance().getObjectMapper();
        try {
            ranks = mapper.readValue(ranksJson,
                    mapper.getTypeFactory().constructCollectionType(List.class, Rank.class));
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ranks;
    }

    public static List<Source> parseSources(String sourcesJson) {
        // Null for empty input or a parse failure. No filtering is applied to the parsed sources.
        List<Source> sources = null;
        if (TextUtils.isEmpty(sourcesJson)) {
            return sources;
        }
        ObjectMapper mapper = ComicKongApp.getInstance().getObjectMapper();
        try {
            sources = mapper.readValue(sourcesJson,
                    mapper.getTypeFactory().constructCollectionType(List.class, Source.class));
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (JsonMappingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sources;
    }

    /**
     * Entry point to get values from json string.
     */
    public static String parseStringListJoinedAlt(String valuesJson) {
        // Takes the same steps and gives the same results as parseStringListJoined: "" on empty
        // input or a parse failure, otherwise a pipe-joined list.
        String values = "";
        if (TextUtils.isEmpty(valuesJson)) {
            return values;
        }
        ObjectMapper mapper = ComicKongApp.getInstance().getObjectMapper();
        List<String> valueList = null;
        try {
            valueList = mapper.readValue(valuesJson,
                    mapper.getTypeFactory().constructCollectionType(List.class, String.class));
        } catch (JsonParseException e) {
            e.printStackTrace();
            return values;
        } catch (JsonMappingException e) {
            e.printStackTrace();
            return values;
        } catch (IOException e) {
            e.printStackTrace();
            return values;
        }
        values = joinWithPipe(valueList);
        return values;
    }

    /**
     * The outer JSON object maps day keys "1" to "7" to arrays. Day "7" is stored under key 0 and
     * the others under their own number, so keys range from 0 to 6. For example, {"1":[…],"7":[…]}
     * gives keys 1 and 0. The map stays null until some day yields a non-empty list, and malformed
     * outer JSON also leaves it null.
     */
    public static HashMap<Integer, List<ComingAnimationsWeeklyResult>> parseWeeklySchedule(
            String comingJson) {
        HashMap<Integer, List<ComingAnimationsWeeklyResult>> weeklyMap = null;
        if (TextUtils.isEmpty(comingJson)) {
            return weeklyMap;
        }
        final String[] weekList = new String[]{"1", "2", "3", "4", "5", "6", "7"};
        String value = null;
        try {
            JSONObject jsonObj = new JSONObject(comingJson);
            for (String weekEn : weekList) {
                // optString turns an array value back into JSON text, which Jackson then parses
                // again. A missing day gives an empty string that does not parse into a list, so
                // that day gets no entry.
                value = jsonObj.optString(weekEn);
                if (value == null) {
                    continue;
                }
                ObjectMapper mapper = ComicKongApp.getInstance().getObjectMapper();
                List<ComingAnimationsWeeklyResult> comingList = null;
                try {
                    comingList = mapper.readValue(value,
                            mapper.getTypeFactory().constructCollectionType(List.class,
                                    ComingAnimationsWeeklyResult.class));
                    if (comingList != null && comingList.size() > 0) {
                        if (weeklyMap == null) {
                            weeklyMap = new HashMap<Integer, List<ComingAnimationsWeeklyResult>>();
                        }
                        if ("7".equals(weekEn)) {
                            weeklyMap.put(0, comingList);
                        } else {
                            weeklyMap.put(Integer.valueOf(weekEn), comingList);
                        }
                    }
                } catch (JsonParseException e) {
                    // A failure on one day is printed and only that day is skipped. The other days
                    // are still read.
                    e.printStackTrace();
                } catch (JsonMappingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return weeklyMap;
    }

    public static int[] getWeekIconIds(Context context) {
        TypedArray array = context.getResources().obtainTypedArray(R.array.week);
        int[] icons = new int[array.length()];
        for (int i = 0; i < icons.length; i++) {
            // Entries that are not resource references become -1. The array length follows the
            // R.array.week resource.
            icons[i] = array.getResourceId(i, -1);
        }
        // The TypedArray must be recycled so it is returned to the resource pool. Reading from it
        // after this point is not allowed.
        array.recycle();
        return icons;
    }

    /**
     * Each icon's height/width ratio is compared with aimRatio, and the smallest absolute
     * difference wins. For example, with aimRatio 0.5, icons of 200x100 (diff 0) and 100x100 (diff
     * 0.5) select the first.
     */
    public static String findClosestCatalogIconUrl(float aimRatio, List<CatalogIcon> icons) {
        String url = null;
        if (icons == null || icons.isEmpty()) {
            return url;
        }
        TreeMap<Float, Integer> diffMap = new TreeMap<Float, Integer>();
        for (int i = 0; i < icons.size(); i++) {
            CatalogIcon icon = icons.get(i);

            // Icons with a zero dimension get difference 100. They win only if every other icon is
            // further away, or if all icons are zero-sized.
            if (icon.getWidth() == 0
                    || icon.getHeight() == 0) {
                diffMap.put(100f, i);
                continue;
            }
            float ratio = (float)icon.getHeight() / (float)icon.getWidth();
            // Equal differences share one TreeMap key, and put replaces the stored index. Among
            // ties, the later icon in the list is chosen.
            diffMap.put(Math.abs(aimRatio - ratio), i);
        }
        // The map cannot be empty here because the list was checked as non-empty and every index
        // adds a key.
        int index = diffMap.firstEntry().getValue();

        url = icons.get(index).getUrl();
        return url;
    }

    /**
     * Uses the same ratio matching and tie rule as findClosestCatalogIconUrl, but returns the
     * matching BannerImage itself instead of its URL.
     */
    public static BannerImage findClosestBannerImage(float aimRatio, List<BannerImage> banners) {
        BannerImage banner = null;
        if (banners == null || banners.isEmpty()) {
            return banner;
        }
        TreeMap<Float, Integer> diffMap = new TreeMap<Float, Integer>();
        for (int i = 0; i < banners.size(); i++) {
            BannerImage b = banners.get(i);

            if (b.getWidth() == 0
                    || b.getHeight() == 0) {
                diffMap.put(100f, i);
                continue;
            }
            float ratio = (float)b.getHeight() / (float)b.getWidth();
            diffMap.put(Math.abs(aimRatio - ratio), i);
        }
        int index = diffMap.firstEntry().getValue();

        banner = banners.get(index);
        return banner;
    }
    public static String findClosestRankImageUrl(float aimRatio, List<AnimationOpusrankImage> ranks) {
        String url = null;
        if (ranks == null || ranks.isEmpty()) {
            return url;
        }
        // Null entries and entries without an image also rank at difference 100. If one is
        // picked, the method returns null.
        TreeMap<Float, Integer> diffMap = new TreeMap<Float, Integer>();
        for (int i = 0; i < ranks.size(); i++) {
            AnimationOpusrankImage d = ranks.get(i);
            if (d == null) {
                diffMap.put(100f, i);
                continue;
            }
            ImageResult img = d.getImage();

            if (img == null || img.getWidth() == 0
                    || img.getHeight() == 0) {
                diffMap.put(100f, i);
                continue;
            }
            // Ratio is height over width. For aimRatio 1.0, a 300x600 image (ratio 2.0, diff 1.0)
            // loses to a 300x300 one (diff 0).
            float ratio = (float)img.getHeight() / (float)img.getWidth();
            diffMap.put(Math.abs(aimRatio - ratio), i);
        }
        // As in the other two matchers, the later index wins among equal differences, because each
        // put replaces the value at that key.
        int index = diffMap.firstEntry().getValue();

        AnimationOpusrankImage d = ranks.get(index);
        if (d == null || d.getImage() == null) {
            return url;
        }
        url = d.getImage().getUrl();
        return url;
    }

    public static void showShortToastById(final int stringId) {

        // Posting to the main looper lets this be called from any thread. The toast uses the
        // application context, so it does not depend on an Activity.
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {

            @Override
            public void run() {
                Toast.makeText(ComicKongApp.getInstance(), stringId, Toast.LENGTH_SHORT).show();
            }
        });
    }
    /**
     * Same main-thread posting as showShortToastById, but for a literal message at long duration.
     */
    public static void showLongToast(final String msg) {
        Handler mainThread = new Handler(Looper.getMainLooper());
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ComicKongApp.getInstance(), msg, Toast.LENGTH_LONG).show();
            }
        });
    }


    public static boolean isPackageInstalled(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;
        try {
            // GET_UNINSTALLED_PACKAGES also finds packages that were uninstalled but kept their
            // data. Only the NameNotFoundException path returns false.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);

            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppInForeground(Context context) {
        boolean ret = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(context.ACTIVITY_SERVICE);

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                Logger2.logDebug(context.getPackageName(), "此appimportace ="
                        + appProcess.importance
                        + ",context.getClass().getName()=" + context.getClass().getName());
                // Returns true when this app's process is found with any importance other than
                // IMPORTANCE_FOREGROUND, and false when it is foreground. If no process name
                // equals the package name, ret stays false.
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Logger2.logError("devuser", "处于后台"
                            + appProcess.processName);
                    ret = true;
                } else {
                    Logger2.logError("devuser", "处于前台"
                            + appProcess.processName);
                    ret = false;
                }
                break;
            }
        }
        return ret;
    }

    /**
     * The status bar icon and the large image both switch on isGoogleVersion. The body is the
     * downnotification layout holding the disk-full text.
     */
    public static void showDiskFullNotification(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notify = new Notification();
        // Notification 状态栏图标
        if(!isGoogleVersion(context)){
            notify.icon = R.drawable.notifyicon36;
        }
        else {
            notify.icon = R.drawable.notifyicongoogle36;
        }
        // 状态栏文字
        notify.tickerText = context.getString(R.string.prompt_disk_full);
        notify.when = System.currentTimeMillis();
        // FLAG_AUTO_CANCEL removes the notification when the user taps it.
        notify.flags = Notification.FLAG_AUTO_CANCEL;
        RemoteViews remoteViews ;
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.downnotification);
        ImageView imageNotify = new ImageView(context);
        if(!isGoogleVersion(context)){
            Bitmap appIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.nornevo_icon2);
            remoteViews.setImageViewBitmap(R.id.img_content, appIcon);
        }
        else {
            Bitmap appIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_google);
            remoteViews.setImageViewBitmap(R.id.img_content, appIcon);
        }
        remoteViews.setTextViewText(R.id.text_content, context.getString(R.string.prompt_disk_full));
        notify.contentView = remoteViews;
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1, new Intent(Intent.ACTION_MAIN), 1);
        notify.contentIntent = contentIntent;
        //把Notification传递给 NotificationManager
        int Nid = 100001;
        // A fixed id means repeated calls replace one notification instead of stacking new ones.
        notificationManager.notify(Nid, notify);
    }

    public static boolean isGoogleVersion(Context context){
        boolean result = false;
        try{
            String packName = context.getPackageName();
            String versionName = (context.getPackageManager().getPackageInfo(packName, 0)).versionName;
            if(!TextUtils.isEmpty(versionName)){
                // True only when the installed versionName contains the substring "view". A failed
                // lookup is logged and returns false.
                result = (versionName.contains("view"));
            }
        }
        catch (Exception e){
            StorageUtils.logInfo("juageGoogleVersion method error");
        }
        return result;
    }



    /**
     * Builds a StoreHouseHeader that draws the string "Nornevo" in red, with 10dp of padding above
     * and below.
     */
    public static StoreHouseHeader createRefreshHeader(Context context) {
        // header
        final StoreHouseHeader header = new StoreHouseHeader(context);
        header.setPadding(0, AppUtils.dpToPx(context,10), 0, AppUtils.dpToPx(context,10));
        header.initWithString("Nornevo");
        header.setTextColor(context.getResources().getColor(android.R.color.holo_red_light));
        return header;
    }

    public static RentalsSunHeaderView createSunHeaderView(Context context, PtrFrameLayout frame) {
        final RentalsSunHeaderView header = new RentalsSunHeaderView(context);
        // -1 and -2 are the MATCH_PARENT and WRAP_CONTENT constants, so the header spans the full
        // width at its own height.
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(-1, -2));
        header.attachToPtrFrame(frame);

        return header;
    }

    public static boolean isMainProcessRunning(Context context) {

        ActivityManager mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infoList = mActivityManager.getRunningAppProcesses();
        String packageName = context.getPackageName();
        boolean isAppRunning = false;
        int currPid  = android.os.Process.myPid();

        for(ActivityManager.RunningAppProcessInfo info : infoList) {
            // Only the entry for the calling process's pid is examined.
            if(info.pid != currPid) {
                continue;
            }
            // Matches only when the calling process is the app's default process, whose name
            // equals the package name. A call from a secondary process named, for example,
            // "package:remote" returns false.
            if(packageName.equals(info.processName)){

                isAppRunning = true;
                break;
            }
        }
        return isAppRunning;
    }

}
