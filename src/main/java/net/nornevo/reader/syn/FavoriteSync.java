package net.nornevo.reader.syn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import net.nornevo.reader.api.RecordSyncClient;
import net.nornevo.reader.model.FavoriteComicSyn;
import net.nornevo.reader.utils.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends favorite comics to the server through the RecordSyncClient hooks. Inserts and updates turn
 * each record into JSON through FavoriteComicSyn.toJson. Deletes send only server ids. A single
 * record is turned into a URL-encoded key=value body. getId and the delete array both read
 * serverId.
 */
public class FavoriteSync extends RecordSyncClient<FavoriteComicSyn> {

    public static final String TAG = "SynFavoriteBook";

    public FavoriteSync(SyncType syncType) {
        // The argument is stored, but getSyncType below returns a fixed value.
        this.syncType = syncType;
    }

    @Override
    protected SyncType getSyncType() {
        // Always returns the favorites sync type, whatever value the constructor received.
        return SyncType.Synchrodata_favoritebook;
    }

    @Override
    protected JSONArray toJsonArray(List<FavoriteComicSyn> comics) {
        // The method returns null for a null or empty list. If a JSONException occurs, it returns
        // the array filled up to that point.
        JSONArray array = null;

        if (comics != null && comics.size() > 0) {

            try {
                array = new JSONArray();

                for (int i = 0; i < comics.size(); i++) {
                    array.put(i, FavoriteComicSyn.toJson(comics.get(i)));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return array;
    }

    @Override
    protected JSONArray toDeleteJsonArray(List<FavoriteComicSyn> comics) {
        // As in toJsonArray: null for a null or empty list, and a partly filled array after a
        // JSONException.
        JSONArray array = null;

        if (comics != null && comics.size() > 0) {

            try {
                array = new JSONArray();

                for (int i = 0; i < comics.size(); i++) {
                    // Deletions send only serverId values.
                    array.put(i, comics.get(i).serverId);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return array;
    }

    @Override
    protected String serialize(FavoriteComicSyn favoriteComicSyn) {
        // Builds key=value pairs joined by "&". Values are appended as optString returns them,
        // URL-encoded as UTF-8, and a null value gives "key=".
        StringBuilder qs = new StringBuilder();
        // For example, fields {a: "x y", b: null} give "a=x+y&b=". URLEncoder turns the space into
        // "+".
        JSONObject obj = FavoriteComicSyn.toJson(favoriteComicSyn);

        Iterator<String> iterator = obj.keys();

        String key;
        while (iterator.hasNext()) {

            key = iterator.next();

            qs.append(key);
            qs.append("=");

            if (!obj.isNull(key)) {
                try {
                    qs.append(URLEncoder.encode(obj.optString(key), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // The separator is added only when another key follows, so the body never ends with
            // "&".
            if (iterator.hasNext()) {
                qs.append("&");
            }
        }


        // The whole body, with encoded values, goes to the log before it is returned.
        Logger2.log("----" + getEntityName() + " body = ", qs.toString());

        return qs.toString();
    }

    @Override
    protected int getId(FavoriteComicSyn comic) {
        // The server id identifies a record in server requests.
        return comic.serverId;
    }

    @Override
    public String getEntityName() {
        return TAG;
    }

    @Override
    protected DataKind getDataKind() {
        return DataKind.Favorites;
    }
}
