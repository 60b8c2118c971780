package net.nornevo.reader.syn;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;

import net.nornevo.reader.api.RecordSyncClient;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.utils.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends reading-history records to the server through the RecordSyncClient hooks. Inserts and
 * updates turn each record into JSON through HistoryComic.toJson. Deletes send only server ids. A
 * single record becomes a URL-encoded key=value body. getId and the delete array both read
 * serverId.
 */
public class HistorySync extends RecordSyncClient<HistoryComic> {

    public static final String TAG = "SynHistoryBook";

    public HistorySync(SyncType syncType) {
        this.syncType = syncType;
    }

    @Override
    protected SyncType getSyncType() {
        // Returns the sync type passed to the constructor.
        return syncType;
    }

    @Override
    protected JSONArray toJsonArray(List<HistoryComic> comics) {

        // The method returns null for a null or empty list. If a JSONException occurs, it returns
        // the array filled up to that point.
        JSONArray array = null;

        if (comics != null && comics.size() > 0) {

            try {
                array = new JSONArray();

                for (int i = 0; i < comics.size(); i++) {
                    array.put(i, HistoryComic.toJson(comics.get(i)));
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return array;
    }

    @Override
    protected JSONArray toDeleteJsonArray(List<HistoryComic> comics) {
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
    protected String serialize(HistoryComic historyComic) {

        // Builds key=value pairs joined by "&". Values are URL-encoded as UTF-8,
        // and a null value gives "key=".
        StringBuilder qs = new StringBuilder();
        // For example, fields {page: "3", title: null} give "page=3&title=". Each key is written
        // as it is, and only the value is encoded.
        JSONObject obj = HistoryComic.toJson(historyComic);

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
    protected int getId(HistoryComic comic) {
        // The server id identifies a record in server requests.
        return comic.serverId;
    }

    @Override
    public String getEntityName() {
        return TAG;
    }

    @Override
    protected DataKind getDataKind() {
        return DataKind.Records;
    }
}
