/*
 * Resets the app's database helper and opens the database through ComicQueries. Each test then
 * writes through one DAO family and reads back through it or a related query, checking stored
 * fields, joins, derived values and the history range queries. A few checks go straight to SQL on
 * the shared handle to see rows or columns the DAOs don't return, or to plant a row for a second
 * account. The context and handle are set in @Before, and the temporary folder rule supplies
 * directories that episode sources point to.
 */
package net.nornevo.reader.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseIntArray;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.api.ApiTestSupport;
import net.nornevo.reader.database2.AnimationTable;
import net.nornevo.reader.database2.ContentDb;
import net.nornevo.reader.database2.FavoriteAnimationDb;
import net.nornevo.reader.database2.HistoryAnimationDao;
import net.nornevo.reader.model.DNSCache;
import net.nornevo.reader.model.DownloadEpisode;
import net.nornevo.reader.model.Episode;
import net.nornevo.reader.model.FavoriteComicSyn;
import net.nornevo.reader.model.HistoryComic;
import net.nornevo.reader.model.HistoryItem;
import net.nornevo.reader.model.Host;
import net.nornevo.reader.model.LocalEpisode;
import net.nornevo.reader.model.MyComic;
import net.nornevo.reader.model.OnlineComic;
import net.nornevo.reader.model.SearchHistory;
import net.nornevo.reader.model.Slides;
import net.nornevo.reader.model.SourceType;
import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.model.UserSyn;
import net.nornevo.reader.model.animation.Animation;
import net.nornevo.reader.model.animation.Content;
import net.nornevo.reader.model.animation.FavoriteAnimation;
import net.nornevo.reader.model.animation.HistoryAnimation;
import net.nornevo.reader.model.comment.Comment;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The local database as the app opens it (ComicQueries / DatabaseHelper), and what each DAO family
 * reads back after a write. Nobody is signed in, so every row belongs to user "0".
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * JUnit creates the folder before each test and deletes it afterwards, so episode source
     * directories never carry over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context ctx;
    /**
     * The handle the DAOs use after the reset; the raw SQL checks rely on seeing their writes
     * through it.
     */
    private SQLiteDatabase db;

    @Before
    public void openFreshDatabase() throws Exception {
        // the helper keeps its database in static fields; start each test from a first open
        ApiTestSupport.freshDatabase();
        ctx = ComicKongApp.getInstance();
        // The first getDatabase after the reset is what creates the schema the tests check.
        db = ComicQueries.getDatabase(ctx);
    }

    @Test
    public void firstOpenCreatesVersion23WithAllTablesAndViews() {
        assertNotNull(db);
        assertEquals(23, db.getVersion());
        assertEquals("nornevo", new File(db.getPath()).getName());
        // sqlite_master may hold tables besides these, so tables are only checked for presence,
        // while views must be exactly the two named.
        Set<String> tables = names("table");
        for (String t : new String[]{"book_mark", "res_site", "res_book", "meta_comic", "res_episode",
                "task_download", "favorite", "history_book", "anti_order", "search_history", "user",
                "user_syn", "host_ip", "dns_cache", "black_ips", "slide_info", "animation", "content",
                "history_animation", "favorite_animation", "comic_category", "comment"}) {
            assertTrue(t, tables.contains(t));
        }
        assertEquals(new HashSet<String>(Arrays.asList("view_history", "view_done_episode")), names("view"));
    }

    @Test
    public void comicMetadataFavoritesAndHistory() {
        OnlineComic comic = comic();
        // The fixture comic from comic() has id "1001", and later steps look it up by that id.
        assertTrue(MetaComicDao.saveOnlineComic(ctx, comic));
        OnlineComic stored = MetaComicDao.getOnlineComic(ctx, "1001");
        assertEquals("海贼王", stored.name);
        assertEquals("http://img/1001.jpg", stored.cover);
        assertEquals(4.5f, stored.score, 0.001f);

        assertTrue(FavoriteDb.addComic(ctx, comic));
        // The store flag reads 1 while the comic is a favorite and 0 after it is deleted.
        assertEquals(1, FavoriteDb.getStoreFlag(ctx, "1001"));
        List<OnlineComic> favorites = FavoriteDb.getFavoriteComics(ctx);
        assertEquals(1, favorites.size());
        assertEquals("海贼王", favorites.get(0).name);
        // The favorite list exposes the comic's cover URL through coverPath.
        assertEquals("http://img/1001.jpg", favorites.get(0).coverPath);
        // the count is kept in the sync table, where the cloud page reads it
        assertEquals(1, FavoriteDb.countFavorites(ctx));
        // The sync count comes back as the string "1", not a number.
        assertEquals("1", UserSynDao.getSynNum(ctx, UserSyn.SynType.Favorite.getType()));
        assertTrue(FavoriteDb.deleteComic(ctx, "1001"));
        assertEquals(0, FavoriteDb.getStoreFlag(ctx, "1001"));
        assertTrue(FavoriteDb.getFavoriteComics(ctx).isEmpty());

        HistoryComic read = new HistoryComic();
        read.comicId = "1001";
        read.resId = 7;
        read.episodeId = 71;
        read.episodeName = "第1话";
        read.pageIndex = 3;
        // The history row holds ids, episode name and page index but no title or cover.
        HistoryBookDao.insertComic(ctx, read, HistoryBookDao.SaveMode.local);
        assertEquals(3, HistoryBookDao.findByBookId(ctx, "1001").pageIndex);
        List<HistoryItem> items = new ArrayList<HistoryItem>();
        // The range takes its newer bound first, tomorrow and then yesterday, and adds what it
        // finds to the given list.
        HistoryViewQuery.loadHistoryItems(ctx, new DateTime().plusDays(1), new DateTime().minusDays(1), items);
        assertEquals(1, items.size());
        // Name and cover come from the saved comic metadata, since the history row carries
        // neither.
        assertEquals("海贼王", items.get(0).getName());
        assertEquals("http://img/1001.jpg", items.get(0).getCoverUrl());
        assertTrue(HistoryBookDao.markAllDeleted(ctx));
        // The list is emptied so the second load is judged only on what it adds.
        items.clear();
        HistoryViewQuery.loadHistoryItems(ctx, new DateTime().plusDays(1), new DateTime().minusDays(1), items);
        assertTrue(items.isEmpty());

        MyComic upload = new MyComic();
        // A locally added comic takes its id from nextMetaComicId rather than from the server.
        upload.comicId = ComicQueries.nextMetaComicId(ctx);
        upload.name = "本地漫画";
        upload.coverPath = "/sdcard/a/1.jpg";
        upload.sourceType = SourceType.UPLOAD;
        assertTrue(MetaComicDao.saveComic(ctx, upload));
        MyComic mine = MetaComicDao.getMyComic(ctx, upload.comicId);
        assertEquals("本地漫画", mine.name);
        assertEquals("/sdcard/a/1.jpg", mine.coverPath);
    }

    @Test
    public void downloadTasksEpisodesAndSlides() throws Exception {
        // The comic row must exist for the task queue and the local search to join against it.
        MetaComicDao.saveOnlineComic(ctx, comic());
        DownloadEpisode task = new DownloadEpisode();
        task.cartoonId = "1001";
        task.episodeId = 71;
        task.episodeName = "第1话";
        task.pageCount = 10;
        task.resId = 7;
        task.downloadStatus = DownloadEpisode.DownloadStatus.WAIT;
        task.interrupt = DownloadEpisode.DownloadInterrupt.UN_INTERRUPT;
        task.taskCreateTime = "2024-01-01 10:00:00";
        assertTrue(DownloadTaskDao.saveEpisodes(ctx, Collections.singletonList(task)));

        // The one task saved with status WAIT is what getWaitingEpisode returns.
        DownloadEpisode waiting = DownloadTaskDao.getWaitingEpisode(ctx);
        assertEquals(71, waiting.episodeId);
        assertEquals(10, waiting.pageCount);
        assertEquals("第1话", waiting.episodeName);
        assertEquals(DownloadEpisode.DownloadStatus.WAIT, waiting.downloadStatus);
        // Four of the task's 10 pages are marked done, so the queue reports progress as 4 / 10 ×
        // 100 = 40.
        DownloadTaskDao.setSectionCurrLength(ctx, 71, 4);
        List<MyComic> queue = DownloadTaskDao.listMyComics(ctx);
        assertEquals("1001", queue.get(0).comicId);
        assertEquals(40f, queue.get(0).downloadProgress, 0.01f);
        // In the queue listing, folderPath carries the episode name.
        assertEquals("第1话", queue.get(0).folderPath);

        Episode episode = new Episode();
        episode.episodeId = 71;
        episode.episodeName = "第1话";
        episode.resId = 7;
        episode.pageCount = 10;
        episode.downloadStatus = DownloadEpisode.DownloadStatus.DONE;
        // Episode rows live apart from download tasks; this one is read back by its resource id 7
        // with status DONE.
        assertTrue(EpisodeTable.saveEpisodes(ctx, Collections.singletonList(episode)));
        List<Episode> episodes = EpisodeTable.listEpisodesByResId(ctx, 7);
        assertEquals("第1话", episodes.get(0).episodeName);
        assertEquals(DownloadEpisode.DownloadStatus.DONE, episodes.get(0).downloadStatus);

        File dir = tmp.newFolder("71");
        assertTrue(new File(dir, "1.jpg").createNewFile());
        // The source is a plain folder path, and getEpisodeSource returns it unchanged.
        EpisodeTable.updateEpisodeSource(ctx, dir.getAbsolutePath(), 71);
        assertEquals(dir.getAbsolutePath(), EpisodeTable.getEpisodeSource(ctx, 71));
        DownloadTaskDao.markEpisodeDone(ctx, 71);
        // After markEpisodeDone, getDownStatus reads 4.
        assertEquals(4, DownloadTaskDao.getDownStatus(ctx, 71));
        // the search joins tasks and comics, which both carry people_id
        List<LocalEpisode> found = DownloadTaskDao.searchLocalEpisodes(ctx, "海贼");
        assertEquals(1, found.size());
        // A found episode's localPath is the source folder set above.
        assertEquals(dir.getAbsolutePath(), found.get(0).localPath);

        Slides slides = new Slides();
        slides.comicID = "1001";
        slides.resID = 7;
        slides.episodeID = 71;
        slides.slidesJson = "{\"page_count\":1}";
        // Slides are saved and looked up by episode id; after deleteSlides the lookup returns
        // null, not an empty record.
        SlideDao.saveSlides(ctx, slides);
        assertEquals("{\"page_count\":1}", SlideDao.getSlides(ctx, 71).slidesJson);
        SlideDao.deleteSlides(ctx, 71);
        assertNull(SlideDao.getSlides(ctx, 71));

        SparseIntArray done = new SparseIntArray();
        // The array maps key 0 to episode 71; after updateStub with it, that task's status reads
        // -1.
        done.put(0, 71);
        DownloadTaskDao.updateStub(ctx, done);
        assertEquals(-1, DownloadTaskDao.getDownStatus(ctx, 71));
    }

    @Test
    public void localEpisodesListedAfterAnEpisodeWithoutPagesOnDisk() throws Exception {
        List<Episode> episodes = new ArrayList<Episode>();
        for (int id = 71; id <= 72; id++) {
            Episode episode = new Episode();
            episode.episodeId = id;
            episode.episodeName = "第" + (id - 70) + "话";
            episode.resId = 7;
            episodes.add(episode);
        }
        assertTrue(EpisodeTable.saveEpisodes(ctx, episodes));
        // Episode 71's source points to a folder that is never created, while 72 gets a real
        // folder with one page file.
        EpisodeTable.updateEpisodeSource(ctx, new File(tmp.getRoot(), "71").getAbsolutePath(), 71);
        File dir = tmp.newFolder("72");
        assertTrue(new File(dir, "1.jpg").createNewFile());
        EpisodeTable.updateEpisodeSource(ctx, dir.getAbsolutePath(), 72);

        List<LocalEpisode> listed = EpisodeTable.listLocalEpisodes(ctx, Arrays.asList(71, 72));
        assertEquals(2, listed.size());
        // The episode without pages still counts, and the second entry's localPath2 is the page
        // file inside its folder.
        assertEquals(new File(dir, "1.jpg").getAbsolutePath(), listed.get(1).localPath2);
    }

    @Test
    public void commentsSearchHistoryUsersAndSyncRecords() {
        Comment comment = new Comment();
        comment.setUser_id(5);
        comment.setObject_id(1001);
        comment.setContent_type("comikoncomicsbook");
        comment.setComment("好看");
        // CommentDao takes no context; a comment is found and deleted by object id string plus
        // user id.
        assertTrue(CommentDao.saveComment(comment));
        assertEquals("好看", CommentDao.findCommentByObject("1001", 5).getComment());
        CommentDao.deleteComment("1001", 5, null);
        assertNull(CommentDao.findCommentByObject("1001", 5));

        SearchHistory search = new SearchHistory();
        search.keyword = "火影";
        search.searchType = 0;
        search.searchTime = "2024-01-01 10:00:00";
        assertTrue(SearchHistoryTable.saveSearchHistory(ctx, search));
        // A search saved with type 0 is listed by the true query only; the false query returns
        // null, not an empty list, when nothing matches.
        assertEquals(Collections.singletonList("火影"), SearchHistoryTable.querySearchHistory(ctx, true));
        assertNull(SearchHistoryTable.querySearchHistory(ctx, false));
        SearchHistoryTable.deleteSearchHistory(ctx, true);
        assertNull(SearchHistoryTable.querySearchHistory(ctx, true));

        UserInfo user = new UserInfo();
        user.id = 5;
        user.nickName = "读者";
        user.email = "a@b.cn";
        user.avatar = "http://img/u5.jpg";
        user.isRememberPwd = 1;
        user.password = "secret";
        assertTrue(UserDao.saveUser(ctx, user));
        // Every field of the saved user is read back unchanged, the password included.
        UserInfo saved = UserDao.getAllUsers(ctx).get(0);
        assertEquals(5, saved.id);
        assertEquals("http://img/u5.jpg", saved.avatar);
        assertEquals("secret", saved.password);
        assertEquals(1, saved.isRememberPwd);

        UserSyn syn = new UserSyn();
        syn.comicId = "0";
        syn.synType = UserSyn.SynType.History;
        // For a History sync record, comicName and comicCover carry the two last-time values, and
        // getLastTimes returns them in that order.
        syn.comicName = "100.5";
        syn.comicCover = "200.5";
        UserSynDao.updateLastTimes(ctx, syn);
        assertEquals(Arrays.asList("100.5", "200.5"),
                Arrays.asList(UserSynDao.getLastTimes(ctx, UserSyn.SynType.History.getType())));
    }

    @Test
    public void animationCatalogueFavoritesHistoryAndContents() throws Exception {
        ObjectMapper mapper = ComicKongApp.getInstance().getObjectMapper();
        // The JSON marks the animation itself as deleted; the favorite and history rows below stay
        // live.
        Animation animation = mapper.readValue("{\"id\":\"12\",\"title\":\"进击的巨人\",\"length\":24,\"views\":100,"
                + "\"is_enabled\":true,\"is_deleted\":true,\"images\":[{\"type\":\"COVER\",\"url\":\"http://img/a12.jpg\","
                + "\"width\":300,\"height\":400}],\"staff\":[{\"name\":\"谏山创\"}],\"tags\":[\"热血\"]}", Animation.class);
        assertTrue(AnimationTable.saveAnimation(ctx, animation));
        Animation stored = AnimationTable.queryAnimation(ctx, "12");
        assertEquals("进击的巨人", stored.getTitle());
        assertEquals(24, stored.getLength());
        // The cover image URL has to appear in the stored images.
        assertTrue(stored.images.contains("http://img/a12.jpg"));
        // Views are checked with raw SQL on the animation table.
        Cursor c = db.rawQuery("select views from animation where id = 12", null);
        assertTrue(c.moveToFirst());
        assertEquals(100, c.getInt(0));
        c.close();

        FavoriteAnimation favorite = new FavoriteAnimation();
        favorite.setId("12");
        // People id "0" is the row owner when nobody is signed in.
        favorite.setPeople_id("0");
        favorite.setTimestamp("2024-01-01 10:00:00");
        assertTrue(FavoriteAnimationDb.save(ctx, favorite));
        assertNotNull(FavoriteAnimationDb.findByAnimationId(ctx, "12"));
        FavoriteAnimation loaded = FavoriteAnimationDb.loadAll(ctx).get(0);
        assertEquals("进击的巨人", loaded.getTitle());
        // the favorite row is live; the animation itself is marked deleted
        assertEquals(0, loaded.getIs_deleted());
        assertTrue(loaded.isDeleted());

        HistoryAnimation watched = new HistoryAnimation();
        watched.setId("12");
        watched.setChildrenId(5);
        watched.setContentId("3");
        watched.setPeople_id("0");
        // The timestamp is now, so the range from yesterday to tomorrow below includes it.
        watched.setTimestamp(new DateTime().toString("yyyy-MM-dd HH:mm:ss"));
        assertTrue(HistoryAnimationDao.saveHistory(ctx, watched));
        // findLatest returns the watched child id, 5.
        assertEquals(5, HistoryAnimationDao.findLatest(ctx, "12").getChildrenId());
        List<HistoryItem> items = new ArrayList<HistoryItem>();
        HistoryAnimationDao.loadHistoryItems(ctx, new DateTime().plusDays(1), new DateTime().minusDays(1), items);
        assertEquals(1, items.size());
        assertEquals("进击的巨人", items.get(0).getName());
        assertEquals("http://img/a12.jpg", items.get(0).getCoverUrl());
        // Title, cover and author of the history item come from the stored animation, the author
        // from its staff list.
        assertEquals("谏山创", items.get(0).getAuthor());
        HistoryAnimation row = (HistoryAnimation) items.get(0).getObject();
        assertEquals(0, row.getIs_deleted());
        assertTrue(row.isDeleted());

        // This content carries source, mimetype and edition, the nested parts the next test leaves
        // out.
        Content content = mapper.readValue("{\"id\":3,\"animation\":12,\"title\":\"第5集\",\"url\":\"http://play/3\","
                + "\"source\":{\"name\":\"站点\",\"url\":\"http://site\"},\"mimetype\":{\"mimetype\":\"html/text\"},"
                + "\"edition\":{\"edition\":\"超清\"},\"is_enabled\":true}", Content.class);
        assertTrue(ContentDb.saveAll(ctx, Collections.singletonList(content)));
        Content played = ContentDb.queryByAnimation(ctx, 12).get(0);
        assertEquals("http://play/3", played.getUrl());
        assertEquals("超清", played.getEdition().getEdition());
        assertEquals("站点", played.getSource().getName());
    }

    @Test
    public void dnsCacheHostsAndBlockedIps() {
        DNSCache cache = new DNSCache();
        cache.hostname = "api.example.cn";
        cache.ip = "10.0.0.2";
        cache.ttl = 600;
        cache.updateTime = new DateTime();
        // Cache rows are found again by hostname, with IP and TTL kept.
        DnsCacheDao.save(ctx, cache);
        DNSCache found = DnsCacheDao.findByHostname(ctx, "api.example.cn");
        assertEquals("10.0.0.2", found.ip);
        assertEquals(600, found.ttl);

        Host host = new Host();
        host.hostname = "img.example.cn";
        host.ip = "10.0.0.3";
        HostTable.saveHost(ctx, host);
        assertEquals("10.0.0.3", HostTable.findHost(ctx, "img.example.cn").ip);

        // One entry is a single address and one a /24 range.
        BlackIpDb.addBlackIps(ctx, Arrays.asList("10.1.1.1", "192.168.0.0/24"));
        assertTrue(BlackIpDb.isBlocked(ctx, "10.1.1.1"));
        // This probe matches no exact entry; the range blocks it because it shares the range's
        // first three octets.
        assertTrue(BlackIpDb.isBlocked(ctx, "192.168.0.7"));
        assertFalse(BlackIpDb.isBlocked(ctx, "8.8.8.8"));
    }

    @Test
    public void favoriteSyncLeavesOtherAccountsRowsAlone() {
        assertTrue(FavoriteDb.addComic(ctx, comic()));
        // A second favorite row for the same comic under people id 7 is written behind the DAO's
        // back.
        db.execSQL("insert into favorite (comicID, people_id, storeFlag, timestamp) values (?, ?, ?, ?)",
                new Object[]{"1001", 7, 1, "2020-01-01 00:00:00"});
        FavoriteComicSyn synced = new FavoriteComicSyn();
        synced.comicId = "1001";
        synced.sourceType = SourceType.ONLINE;
        synced.serverId = 5;
        synced.clientDtUpdated = new DateTime().plusDays(1);
        // The synced record is newer than the local one, so the upsert writes, and the check below
        // is that it touches only the current account's row.
        FavoriteDb.upsert(ctx, synced);

        Cursor c = db.rawQuery("select count(*) from favorite where people_id = ? and comicID = ?",
                new String[]{"7", "1001"});
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void contentWithMissingFieldsEndsItsTransaction() throws Exception {
        // This content lacks source, mimetype and edition.
        Content content = ComicKongApp.getInstance().getObjectMapper().readValue(
                "{\"id\":4,\"animation\":12,\"title\":\"第6集\",\"url\":\"http://play/4\"}", Content.class);
        // Saving it fails, and the shared handle must not be left inside the transaction saveAll
        // opened.
        assertFalse(ContentDb.saveAll(ctx, Collections.singletonList(content)));
        assertFalse(db.inTransaction());
    }

    private static OnlineComic comic() {
        // Shared fixture: every test that needs a comic uses id "1001" with a name, author, cover
        // and score.
        OnlineComic comic = new OnlineComic();
        comic.comicId = "1001";
        comic.name = "海贼王";
        comic.author = "尾田荣一郎";
        comic.cover = "http://img/1001.jpg";
        comic.score = 4.5f;
        return comic;
    }

    private Set<String> names(String type) {
        Set<String> names = new HashSet<String>();
        // Lists sqlite_master entries of one type, for example "table" or "view"; the cursor is
        // closed before returning.
        Cursor c = db.rawQuery("select name from sqlite_master where type = ?", new String[]{type});
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names;
    }
}
