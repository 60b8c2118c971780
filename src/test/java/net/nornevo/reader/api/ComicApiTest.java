/*
 * Calls ComicApi the way the comic pages do and parses each answer with the same model classes:
 * search results and a category list, a details resource list with episode slides, and ad loading.
 * The ad test also checks that every ad download thread it started has ended.
 */
package net.nornevo.reader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.api.result.SlideInfo;
import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.main.base.RefreshableListFragment;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.ad.AdItem2;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Comic requests as the search page, the category list, the details page and the reader send
 * them, parsed the way those pages parse them.
 */
@RunWith(RobolectricTestRunner.class)
public class ComicApiTest extends ApiTestSupport {

    @Test
    public void searchAndCategoryPagesGiveComics() throws Exception {
        Answer search = new Answer();
        ComicApi.searchComics("星火", 1, search);
        JSONObject found = search.json();
        // A search answer holds page_count and a comics array; the first entry is checked by name
        // and author.
        assertTrue(found.optInt("page_count") >= 1);
        OnlineComic comic = OnlineComic.fromJson(found.optJSONArray("comics").optJSONObject(0));
        assertEquals("星火少年", comic.name);
        assertEquals("林一帆", comic.author);

        Answer category = new Answer();
        ComicApi.loadCategoryResult(RefreshableListFragment.RankType.Category, "热血", 1, category);
        // A category answer nests its comics under index, then books, then its first element, then
        // an array keyed by the category name.
        JSONArray books = category.json().optJSONObject("index").optJSONArray("books")
                .optJSONObject(0).optJSONArray("热血");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < books.length(); i++) {
            names.add(OnlineComic.fromJson(books.optJSONObject(i)).name);
        }
        assertTrue(names.toString(), names.contains("星火少年") && names.contains("深海回声"));
    }

    @Test
    public void detailResourcesAndEpisodeSlides() throws Exception {
        // The URL NetBookInfoFragment.loadResources builds.
        String url = ApiConfig.baseUrl + ApiConfig.apiPath + "/" + ApiConfig.apiVersion
                + "/comics/101/resources" + ApiConfig.buildQuery();
        Answer detail = new Answer();
        ComicApi.loadDetailJson(url, detail, "ComicDetail url", null);
        OnlineComic comic = OnlineComic.fromJson(detail.json());
        assertEquals("101", comic.comicId);
        assertEquals(2, comic.resources.size());

        Answer slides = new Answer();
        ComicApi.loadSlides(slides, 201, 3001);
        // The slides body is parsed with the app's shared ObjectMapper, as the reader does.
        SlideInfo info = ComicKongApp.getInstance().getObjectMapper().readValue(slides.body(), SlideInfo.class);
        assertEquals(3, info.getSlides().size());
    }

    @Test
    public void adLoadsLeaveNoDownloadThreadRunning() throws Exception {
        ComicApi.AdCallback ignored = new ComicApi.AdCallback() {
            @Override public void onAdsLoaded(List<AdItem2> ads) { }
            @Override public void onEmpty() { }
        };
        // Snapshot of the live threads, so only threads started after this point are counted
        // below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        for (int i = 0; i < 2; i++) {
            ComicApi.loadAds("category", 166, 222, 5.0, ignored);
        }
        // 40 passes of idle plus a 50 ms sleep, giving the loads at least 2 s of real time.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A non-empty stored ad_category shows that the loads reached the stored-ads step.
        assertTrue(ComicKongApp.getInstance().getString2("ad_category", "").length() > 0);
        int running = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Matches the thread name exactly as ComicApi spells it.
            if (thread.getName().equals("AdHnadlerThread") && !before.contains(thread)) {
                // the downloads may take a moment; a thread that outlives them never ends
                thread.join(10000);
                running += thread.isAlive() ? 1 : 0;
            }
        }
        assertEquals(0, running);
    }
}
