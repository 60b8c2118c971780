/*
 * Stands for: the comic server's catalogue side — comic lists, categories, ranks, search, comic
 * details, episodes and slides (ComicApi, EpisodeListFragment, Reader, DownloadService), the
 * animation "opus"/"billboard" API, recommend banners and image groups, ads with their payload zips,
 * the app config, hot search keys, server time (utc), the static page/cover images, and the 易查漫画
 * site (site 23: its chapter lists and reader page, ReaderWebViewActivity). Every answer is computed
 * from the data set (StubData) and the request.
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import stubserver.StubServer.Handler;
import stubserver.StubServer.Req;

import static stubserver.StubServer.arr;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.obj;

final class CatalogRoutes {

    /** 易查漫画: its resources list their chapters in 易查's own format, and its reader page is 易查's. */
    private static final int YICHA_SITE = 23;

    private final StubServer srv;
    private final StubData data;

    CatalogRoutes(StubServer srv) {
        this.srv = srv;
        this.data = srv.data;
    }

    void register() {
        // ---- server time, config, ads
        srv.route("GET", "utc", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { utc(r); }
        });
        srv.route("GET", "app/([^/]+)/config", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { config(r); }
        });
        srv.route("GET", "ad_position/([^/]+)/ads", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { ads(r, m.group(1)); }
        });
        // ---- comics
        srv.route("GET", "index/(cat|selected|rank)/list", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { categoryList(r, m.group(1)); }
        });
        srv.route("GET", "index/(cat|rank)/([^/]+)/page/(-?\\d+)", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { comicList(r, m.group(1), m.group(2), Integer.parseInt(m.group(3))); }
        });
        srv.route("GET", "search/autocomplete", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { autocomplete(r); }
        });
        srv.route("GET", "search", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { search(r); }
        });
        srv.route("GET", "recommend/comic/([^/]+)", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { recommendComics(r, m.group(1)); }
        });
        srv.route("GET", "comics/([^/]+)(?:/resources)?", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { comicDetail(r, m.group(1)); }
        });
        srv.route("GET", "resources/(\\d+)/episodes", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { episodes(r, Integer.parseInt(m.group(1))); }
        });
        srv.route("GET", "resources/(\\d+)/episodes/(\\d+)/slides", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { slides(r, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))); }
        });
        // ---- animations
        srv.route("GET", "opus/animation", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { animationList(r); }
        });
        srv.route("GET", "opus/animation/(\\d+)", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { animation(r, Integer.parseInt(m.group(1))); }
        });
        srv.route("GET", "opus/animation/(\\d+)/recommend", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { animationRecommend(r, Integer.parseInt(m.group(1))); }
        });
        srv.route("GET", "opus/animation/(\\d+)/content(?:/(\\d+))?", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { contents(r, Integer.parseInt(m.group(1)), m.group(2)); }
        });
        srv.route("GET", "opus/animation_category", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { animationCategories(r); }
        });
        srv.route("GET", "opus/animation_schedule/weekly_aggregation", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { weekly(r); }
        });
        srv.route("GET", "opus/animation_search_complete/([^/]+)", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { animationComplete(r, m.group(1)); }
        });
        srv.route("GET", "billboard/animation_opusrank/latest", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { opusrank(r); }
        });
        srv.route("GET", "billboard/(comic|animation)_hot_search/latest", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { hotSearch(r, m.group(1)); }
        });
        // ---- recommend host
        srv.route("GET", "banner", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { banners(r); }
        });
        srv.route("GET", "imagegroup/(\\d+)", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { imageGroup(r, Integer.parseInt(m.group(1))); }
        });
        // ---- files and pages
        srv.routeExact("GET", "^/static/ads/([^/]+)\\.zip$", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { adZip(r, m.group(1)); }
        });
        srv.routeExact("GET", "^/static/(?!avatars/)(.+)$", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { image(r, m.group(1)); }
        });
        srv.routeExact("GET", "^/play/(\\d+)/(\\d+)$", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { playPage(r, Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))); }
        });
        srv.routeExact("GET", "^/web/resources/(\\d+)$", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { resourcePage(r, Integer.parseInt(m.group(1))); }
        });
        srv.routeExact("GET", "^/web/episodes/(\\d+)$", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { episodePage(r, Integer.parseInt(m.group(1))); }
        });
        srv.routeExact("GET", "^/yicha/resources/(\\d+)$", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { yichaChapters(r, Integer.parseInt(m.group(1))); }
        });
        srv.routeExact("GET", "^/union/u\\.jsp$", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { yichaPage(r); }
        });
        srv.routeExact("GET", "^/?$", new Handler() {
            public void handle(Req r, Matcher m) throws Exception {
                r.text(200, "text/html; charset=utf-8", "<html><body><h1>stub comic server</h1><p>"
                        + data.comics.size() + " comics, " + data.animations.size() + " animations</p></body></html>");
            }
        });
    }

    // ================================================================ time, config, ads

    private void utc(Req r) throws Exception {
        long now = System.currentTimeMillis();
        String text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT).format(new Date(now))
                + String.format(Locale.ROOT, "%03d", (System.nanoTime() / 1000) % 1000);
        ObjectNode o = obj();
        o.put("X-Time", text);
        o.put("timestamp", now / 1000.0);
        r.ex.getResponseHeaders().set("X-Time", text);
        r.json(o);
    }

    private void config(Req r) throws Exception {
        JsonNode c = data.configDoc;
        ArrayNode out = arr();
        out.add(obj().put("key", "dns_ttl").put("value", String.valueOf(c.path("dns_ttl").asInt(600))));
        out.add(obj().put("key", "dns_result_black_list").put("value", StubServer.JSON.writeValueAsString(c.path("dns_result_black_list"))));
        // the hosts table maps the host name the client used to reach this server to its address
        String host = r.base().substring("http://".length());
        String name = host.contains(":") ? host.substring(0, host.lastIndexOf(':')) : host;
        String ip = r.ex.getLocalAddress().getAddress().getHostAddress();
        ArrayNode hosts = arr();
        hosts.add(obj().put("host", name).put("ip", ip));
        out.add(obj().put("key", "hosts").put("value", StubServer.JSON.writeValueAsString(hosts)));
        r.json(out);
    }

    private void ads(Req r, String position) throws Exception {
        ArrayNode out = arr();
        double inch = r.doubleParam("inch", 0);
        for (JsonNode ad : data.adsDoc.path("ads")) {
            if (!StubData.texts(ad.path("positions")).contains(position)) {
                continue;
            }
            ObjectNode o = obj();
            o.put("id", ad.path("id").asText());
            o.put("name", ad.path("name").asText());
            o.put("desc", ad.path("desc").asText());
            o.put("dt_created", ad.path("dt_created").asText());
            o.put("policy", ad.path("policy").asText());
            ArrayNode controls = o.putArray("control");
            for (JsonNode c : ad.path("control")) {
                ObjectNode co = controls.addObject();
                co.put("id", c.path("id").asText());
                co.put("dt_start", c.path("dt_start").asText());
                co.put("dt_end", c.path("dt_end").asText());
                co.put("is_enabled", c.path("is_enabled").asInt());
                ArrayNode payloads = co.putArray("payload");
                for (JsonNode p : c.path("payload")) {
                    // a payload made for other screen sizes is left out
                    if (inch > 0 && p.has("inch") && !fitsInch(p.path("inch"), inch)) {
                        continue;
                    }
                    byte[] zip = data.adZip(p.path("dir").asText());
                    if (zip == null) {
                        continue;
                    }
                    ObjectNode po = payloads.addObject();
                    po.put("id", p.path("id").asText());
                    po.put("type", p.path("type").asText("zip"));
                    po.put("size", (long) zip.length);
                    po.put("file", r.base() + "/static/ads/" + p.path("dir").asText() + ".zip");
                    po.set("inch", p.path("inch"));
                }
            }
            out.add(o);
        }
        r.json(out);
    }

    private static boolean fitsInch(JsonNode inches, double inch) {
        double min = Double.MAX_VALUE;
        double max = 0;
        for (JsonNode i : inches) {
            double v = i.asDouble();
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        return inches.size() == 0 || (inch >= min - 1.0 && inch <= max + 1.0);
    }

    private void adZip(Req r, String name) throws Exception {
        byte[] zip = data.adZip(name);
        if (zip == null) {
            throw fail(404, "no ad payload " + name);
        }
        r.send(200, "application/zip", zip);
    }

    // ================================================================ comics

    private List<JsonNode> comicsIn(String category) {
        List<JsonNode> list = new ArrayList<JsonNode>();
        for (JsonNode c : data.comics) {
            if (category == null || StubData.texts(c.path("categories")).contains(category)) {
                list.add(c);
            }
        }
        return list;
    }

    private JsonNode named(JsonNode array, String name) {
        for (JsonNode n : array) {
            if (n.path("name").asText().equals(name)) {
                return n;
            }
        }
        return null;
    }

    double score(JsonNode comic) {
        int[] g = srv.state.gradeTotals(comic.path("comic_id").asText());
        double base = comic.path("comic_score").asDouble();
        int n = comic.path("score_count").asInt(1);
        return Math.round((base * n + g[0]) / (n + g[1]) * 10) / 10.0;
    }

    private Comparator<JsonNode> comicOrder(final String field, boolean desc) {
        final String f = field == null ? "" : field;
        Comparator<JsonNode> c = new Comparator<JsonNode>() {
            public int compare(JsonNode a, JsonNode b) {
                int x;
                if (f.equals("score") || f.equals("comic_score")) {
                    x = Double.compare(score(a), score(b));
                } else if (f.equals("rank") || f.equals("hot") || f.endsWith("_views")) {
                    String k = f.equals("rank") ? "hot" : f;
                    x = Integer.compare(a.path(k).asInt(), b.path(k).asInt());
                } else if (f.equals("status")) {
                    x = Integer.compare(a.path("status").asInt(), b.path("status").asInt());
                } else if (f.equals("name") || f.equals("comic_name")) {
                    x = a.path("comic_name").asText().compareTo(b.path("comic_name").asText());
                } else {
                    x = a.path("last_update_date").asText().compareTo(b.path("last_update_date").asText());
                }
                if (x == 0) {
                    x = a.path("last_update_date").asText().compareTo(b.path("last_update_date").asText());
                }
                return x;
            }
        };
        return desc ? Collections.reverseOrder(c) : c;
    }

    ObjectNode comicJson(Req r, JsonNode c, boolean withResources) {
        ObjectNode o = obj();
        o.put("comic_id", c.path("comic_id").asText());
        o.put("comic_name", c.path("comic_name").asText());
        o.put("comic_author", c.path("comic_author").asText());
        o.put("comic_cover", r.base() + "/static/" + c.path("cover").asText());
        o.put("last_update_date", c.path("last_update_date").asText());
        o.put("rating", c.path("rating").asInt());
        o.put("status", c.path("status").asInt());
        o.put("description", c.path("description").asText());
        o.put("ab", 0);
        o.put("unauthorized_resource_count", 0);
        o.put("comic_score", String.valueOf(score(c)));
        o.set("categories", c.path("categories"));
        if (withResources) {
            ArrayNode res = o.putArray("resources");
            for (JsonNode rs : c.path("resources")) {
                res.add(resourceJson(r, rs));
            }
        }
        return o;
    }

    ObjectNode resourceJson(Req r, JsonNode rs) {
        ObjectNode o = obj();
        int rid = rs.path("resource_id").asInt();
        o.put("resource_id", rid);
        o.put("resource_url", r.base() + (rs.path("site_id").asInt() == YICHA_SITE ? "/yicha/resources/" : "/web/resources/") + rid);
        JsonNode eps = rs.path("episodes");
        o.put("max_episode_name", eps.size() > 0 ? eps.get(eps.size() - 1).path("episode_name").asText() : "");
        o.put("episode_count", eps.size());
        JsonNode site = data.siteById.get(rs.path("site_id").asInt());
        if (site != null) {
            o.set("site", site.deepCopy());
        }
        return o;
    }

    private void categoryList(Req r, String kind) throws Exception {
        ArrayNode out = arr();
        if (kind.equals("rank")) {
            for (JsonNode rank : data.comicsDoc.path("ranks")) {
                out.add(categoryJson(r, rank, data.comics.size()));
            }
        } else {
            if (kind.equals("cat")) {
                out.add(obj().put("name", "全部").put("count", data.comics.size()));
            }
            for (JsonNode cat : data.comicsDoc.path("categories")) {
                out.add(categoryJson(r, cat, comicsIn(cat.path("name").asText()).size()));
            }
        }
        r.json(out);
    }

    private ObjectNode categoryJson(Req r, JsonNode cat, int count) {
        ObjectNode o = obj();
        o.put("name", cat.path("name").asText());
        o.put("count", count);
        o.set("sid", cat.path("sid"));
        ArrayNode icons = o.putArray("icons");
        if (cat.has("icon")) {
            icons.addObject().put("url", r.base() + "/static/" + cat.path("icon").asText()).put("width", 48).put("height", 48);
        }
        return o;
    }

    private void comicList(Req r, String kind, String name, int page) throws Exception {
        List<JsonNode> list;
        String sort;
        if (kind.equals("rank")) {
            JsonNode rank = named(data.comicsDoc.path("ranks"), name);
            list = rank == null ? new ArrayList<JsonNode>() : comicsIn(null);
            sort = rank == null ? null : rank.path("sort").asText();
        } else {
            JsonNode special = named(data.comicsDoc.path("lists"), name);
            if (special != null) {
                list = comicsIn(null);
                sort = special.path("sort").asText();
            } else if (name.equals("全部")) {
                list = comicsIn(null);
                sort = "last_updated";
            } else {
                list = comicsIn(name);
                sort = "last_updated";
            }
        }
        if (r.param("sort_field") != null) {
            sort = r.param("sort_field");
        }
        Collections.sort(list, comicOrder(sort, !"asc".equalsIgnoreCase(r.param("sort_type", "desc"))));
        int size = r.intParam("page_size", 30);
        ArrayNode comics = arr();
        for (JsonNode c : StubServer.page(list, page, size)) {
            comics.add(comicJson(r, c, true));
        }
        ObjectNode o = obj();
        ObjectNode index = o.putObject("index");
        index.putArray("books").addObject().set(name, comics);
        index.put("name", name);
        o.put("page", Math.max(page, 1));
        o.put("page_count", StubServer.pageCount(list.size(), size));
        o.put("count", list.size());
        r.json(o);
    }

    private List<JsonNode> findComics(String word, String category) {
        List<JsonNode> list = new ArrayList<JsonNode>();
        String w = word == null ? "" : word.trim().toLowerCase(Locale.ROOT);
        for (JsonNode c : comicsIn(category)) {
            if (w.length() == 0 || c.path("comic_name").asText().toLowerCase(Locale.ROOT).contains(w)
                    || c.path("comic_author").asText().toLowerCase(Locale.ROOT).contains(w)) {
                list.add(c);
            }
        }
        return list;
    }

    private void search(Req r) throws Exception {
        String word = r.param("keyphrase", r.param("q", r.param("search", "")));
        String category = r.param("tag", r.param("category"));
        List<JsonNode> list = findComics(word, category);
        Collections.sort(list, comicOrder(r.param("sort_field", "hot"), !"asc".equalsIgnoreCase(r.param("sort_type", "desc"))));
        srv.state.countSearch("comic", word);
        int size = r.intParam("page_size", 10);
        int page = r.intParam("page_index", r.intParam("page", 1));
        ArrayNode comics = arr();
        for (JsonNode c : StubServer.page(list, page, size)) {
            comics.add(comicJson(r, c, true));
        }
        ObjectNode o = obj();
        o.put("keyphrase", word);
        o.put("count", list.size());
        o.put("page_index", Math.max(page, 1));
        o.put("page_count", StubServer.pageCount(list.size(), size));
        o.set("comics", comics);
        r.json(o);
    }

    private void autocomplete(Req r) throws Exception {
        String word = r.param("keyphrase", r.param("q", ""));
        ArrayNode out = arr();
        if (word.trim().length() > 0) {
            List<String> seen = new ArrayList<String>();
            for (JsonNode c : findComics(word, null)) {
                for (String t : new String[]{c.path("comic_name").asText(), c.path("comic_author").asText()}) {
                    if (t.toLowerCase(Locale.ROOT).contains(word.trim().toLowerCase(Locale.ROOT)) && !seen.contains(t)) {
                        seen.add(t);
                        out.addObject().put("term", t);
                    }
                }
            }
        }
        r.json(out);
    }

    private void recommendComics(Req r, String id) throws Exception {
        JsonNode comic = data.comicById.get(id);
        if (comic == null) {
            throw fail(404, "no comic " + id);
        }
        List<String> cats = StubData.texts(comic.path("categories"));
        List<JsonNode> list = new ArrayList<JsonNode>();
        for (JsonNode c : data.comics) {
            if (c == comic) {
                continue;
            }
            for (String cat : StubData.texts(c.path("categories"))) {
                if (cats.contains(cat)) {
                    list.add(c);
                    break;
                }
            }
        }
        Collections.sort(list, comicOrder("hot", true));
        ArrayNode comics = arr();
        for (JsonNode c : list) {
            comics.add(comicJson(r, c, false));
        }
        ObjectNode o = obj();
        o.put("count", list.size());
        o.set("comics", comics);
        r.json(o);
    }

    private void comicDetail(Req r, String id) throws Exception {
        JsonNode comic = data.comicById.get(id);
        if (comic == null) {
            throw fail(404, "no comic " + id);
        }
        r.json(comicJson(r, comic, true));
    }

    private void episodes(Req r, int resourceId) throws Exception {
        JsonNode[] res = data.resourceById.get(resourceId);
        if (res == null) {
            throw fail(404, "no resource " + resourceId);
        }
        ArrayNode out = arr();
        int position = 0;
        for (JsonNode e : res[1].path("episodes")) {
            ObjectNode o = out.addObject();
            int eid = e.path("episode_id").asInt();
            o.put("episode_id", eid);
            o.put("episode_name", e.path("episode_name").asText());
            o.put("sid", e.path("sid").asInt());
            o.put("episode_url", r.base() + "/web/episodes/" + eid);
            o.put("pagecount", e.path("pages").size());
            o.put("end", e.path("end").asInt());
            o.put("position", position++);
            o.put("resource_id", resourceId);
            o.put("comic_id", res[0].path("comic_id").asText());
        }
        r.json(out);
    }

    private void slides(Req r, int resourceId, int episodeId) throws Exception {
        JsonNode[] ep = data.episodeById.get(episodeId);
        if (ep == null || ep[1].path("resource_id").asInt() != resourceId) {
            throw fail(404, "no episode " + episodeId + " in resource " + resourceId);
        }
        ObjectNode o = obj();
        o.put("resource_id", resourceId);
        o.put("episode_id", episodeId);
        o.put("episode_name", ep[2].path("episode_name").asText());
        o.put("prefix", r.base() + "/static/");
        o.putObject("headers").put("Referer", r.base() + "/web/episodes/" + episodeId);
        ArrayNode slides = o.putArray("slides");
        int sid = 1;
        for (JsonNode p : ep[2].path("pages")) {
            slides.addObject().put("sid", sid++).put("slide_url", p.asText());
        }
        o.put("page_count", slides.size());
        r.json(o);
    }

    // ================================================================ animations

    private String cover(Req r, JsonNode a) {
        return r.base() + "/static/" + a.path("cover").asText();
    }

    ObjectNode animationJson(Req r, JsonNode a) {
        ObjectNode o = obj();
        o.put("id", a.path("id").asInt());
        o.put("title", a.path("title").asText());
        o.put("type", "album");
        o.putNull("parent");
        ArrayNode children = o.putArray("children");
        for (JsonNode ch : a.path("episodes")) {
            children.addObject().put("id", ch.path("id").asInt()).put("sid", ch.path("sid").asInt()).put("title", ch.path("title").asText());
        }
        o.putArray("images").addObject().put("type", "COVER").put("url", cover(r, a)).put("width", 90).put("height", 120);
        o.putArray("ranks").addObject().put("rank", a.path("rank").asDouble());
        o.put("dt_updated", a.path("dt_updated").asText());
        o.put("date_updated", a.path("dt_updated").asText().length() >= 10 ? a.path("dt_updated").asText().substring(0, 10) : "");
        o.put("date_published", a.path("date_published").asText());
        o.set("areas", a.path("areas"));
        o.set("languages", a.path("languages"));
        o.set("tags", a.path("tags"));
        o.put("length", a.path("length").asInt());
        o.put("description", a.path("description").asText());
        o.set("staff", a.path("staff"));
        o.putArray("sources").addObject().put("latest", a.path("episodes").size()).put("name", "诺文动画");
        o.put("hot", a.path("hot").asInt());
        o.put("sid", a.path("episodes").size());
        o.put("is_enabled", true);
        o.put("is_deleted", false);
        return o;
    }

    private ObjectNode childJson(Req r, JsonNode a, JsonNode ch, boolean inherit) {
        ObjectNode o = inherit ? animationJson(r, a) : obj();
        o.put("id", ch.path("id").asInt());
        o.put("title", ch.path("title").asText());
        o.put("type", "EPISODE");
        o.put("parent", a.path("id").asInt());
        o.put("sid", ch.path("sid").asInt());
        o.put("length", ch.path("length").asInt());
        o.putArray("children");
        return o;
    }

    private void animationList(Req r) throws Exception {
        String category = r.param("category");
        String search = r.param("search");
        List<JsonNode> list = new ArrayList<JsonNode>();
        String w = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        for (JsonNode a : data.animations) {
            if (category != null && category.length() > 0 && !a.path("category").asText().equals(category)
                    && !StubData.texts(a.path("tags")).contains(category)) {
                continue;
            }
            if (w.length() > 0 && !a.path("title").asText().toLowerCase(Locale.ROOT).contains(w)
                    && !staffNames(a).toLowerCase(Locale.ROOT).contains(w)) {
                continue;
            }
            list.add(a);
        }
        if (search != null) {
            srv.state.countSearch("animation", search);
        }
        sortAnimations(list, r.param("ordering", "-dt_updated"));
        int size = r.intParam("page_size", 30);
        int page = r.intParam("page_index", r.intParam("page", 1));
        ArrayNode results = arr();
        for (JsonNode a : StubServer.page(list, page, size)) {
            results.add(animationJson(r, a));
        }
        r.json(pageResult(r, results, list.size(), page, size));
    }

    /** DRF-style page {count, next, previous, results}; next / previous are page URLs, null at the ends. */
    private ObjectNode pageResult(Req r, ArrayNode results, int total, int page, int size) {
        // Page numbers below 1 are clamped to 1 here and only the links are built, so a page
        // before the first or after the last still gets a body, whose next link is null when the
        // page is past the end. Django REST Framework's PageNumberPagination instead answers such
        // a page with 404.
        page = Math.max(page, 1);
        ObjectNode o = obj();
        o.put("count", total);
        if (page < StubServer.pageCount(total, size)) {
            o.put("next", r.urlWith("page_index", String.valueOf(page + 1)));
        } else {
            o.putNull("next");
        }
        if (page > 1) {
            // For page 2 this sets page_index=1 in the previous link. Django REST Framework's
            // PageNumberPagination instead removes the page parameter from that link.
            o.put("previous", r.urlWith("page_index", String.valueOf(page - 1)));
        } else {
            o.putNull("previous");
        }
        o.set("results", results);
        return o;
    }

    private static String staffNames(JsonNode a) {
        StringBuilder sb = new StringBuilder();
        for (JsonNode s : a.path("staff")) {
            sb.append(s.path("name").asText()).append('|');
        }
        return sb.toString();
    }

    private static void sortAnimations(List<JsonNode> list, String ordering) {
        final boolean desc = ordering.startsWith("-");
        final String field = desc ? ordering.substring(1) : ordering;
        Collections.sort(list, new Comparator<JsonNode>() {
            public int compare(JsonNode a, JsonNode b) {
                int x;
                if (field.equals("hot") || field.endsWith("_views")) {
                    x = Integer.compare(a.path(field).asInt(), b.path(field).asInt());
                } else if (field.equals("rank")) {
                    x = Double.compare(a.path("rank").asDouble(), b.path("rank").asDouble());
                } else if (field.equals("title")) {
                    x = a.path("title").asText().compareTo(b.path("title").asText());
                } else {
                    x = a.path("dt_updated").asText().compareTo(b.path("dt_updated").asText());
                }
                return desc ? -x : x;
            }
        });
    }

    private void animation(Req r, int id) throws Exception {
        JsonNode a = data.animationById.get(id);
        if (a != null) {
            r.json(animationJson(r, a));
            return;
        }
        JsonNode[] ch = data.childById.get(id);
        if (ch == null) {
            throw fail(404, "no animation " + id);
        }
        r.json(childJson(r, ch[0], ch[1], "true".equalsIgnoreCase(r.param("inherit"))));
    }

    private void animationRecommend(Req r, int id) throws Exception {
        JsonNode a = data.animationById.get(id);
        if (a == null) {
            JsonNode[] ch = data.childById.get(id);
            if (ch == null) {
                throw fail(404, "no animation " + id);
            }
            a = ch[0];
        }
        final JsonNode self = a;
        List<JsonNode> list = new ArrayList<JsonNode>();
        for (JsonNode o : data.animations) {
            if (o != self) {
                list.add(o);
            }
        }
        // same category first, then shared tags, then the hotter one
        Collections.sort(list, new Comparator<JsonNode>() {
            public int compare(JsonNode x, JsonNode y) {
                int c = Integer.compare(likeness(self, y), likeness(self, x));
                return c != 0 ? c : Integer.compare(y.path("hot").asInt(), x.path("hot").asInt());
            }
        });
        int size = r.intParam("page_size", 30);
        int page = r.intParam("page_index", 1);
        ArrayNode results = arr();
        for (JsonNode o : StubServer.page(list, page, size)) {
            results.add(animationJson(r, o));
        }
        r.json(pageResult(r, results, list.size(), page, size));
    }

    private static int likeness(JsonNode a, JsonNode b) {
        int n = a.path("category").asText().equals(b.path("category").asText()) ? 10 : 0;
        List<String> tags = StubData.texts(a.path("tags"));
        for (String t : StubData.texts(b.path("tags"))) {
            if (tags.contains(t)) {
                n++;
            }
        }
        return n;
    }

    private ObjectNode contentJson(Req r, JsonNode a, JsonNode ch, JsonNode ct) {
        ObjectNode o = obj();
        int aid = a.path("id").asInt();
        int cid = ch.path("id").asInt();
        String edition = ct.path("edition").asText("default");
        o.put("id", ct.path("id").asInt());
        o.put("url", r.base() + "/play/" + aid + "/" + cid + "?edition=" + StubServer.enc(edition));
        o.put("is_enabled", true);
        o.put("is_deleted", false);
        o.putObject("edition").put("edition", edition);
        o.putObject("mimetype").put("mimetype", "html/text");
        o.put("title", a.path("title").asText() + " " + ch.path("title").asText());
        o.put("length", ch.path("length").asInt());
        o.put("sid", ch.path("sid").asInt());
        o.put("file", "");
        o.putObject("source").put("name", "诺文动画").put("url", r.base() + "/");
        o.put("animation", cid);
        o.put("dt_created", a.path("dt_updated").asText());
        o.put("dt_updated", a.path("dt_updated").asText());
        return o;
    }

    private void contents(Req r, int id, String contentId) throws Exception {
        List<JsonNode[]> found = new ArrayList<JsonNode[]>();
        for (JsonNode[] ct : data.contentById.values()) {
            boolean ofChild = ct[1].path("id").asInt() == id;
            boolean ofAlbum = ct[0].path("id").asInt() == id;
            if ((ofChild || ofAlbum) && (contentId == null || ct[2].path("id").asText().equals(contentId))) {
                found.add(ct);
            }
        }
        if (contentId != null) {
            if (found.isEmpty()) {
                throw fail(404, "no content " + contentId);
            }
            JsonNode[] ct = found.get(0);
            r.json(contentJson(r, ct[0], ct[1], ct[2]));
            return;
        }
        if (found.isEmpty() && !data.animationById.containsKey(id) && !data.childById.containsKey(id)) {
            throw fail(404, "no animation " + id);
        }
        ArrayNode results = arr();
        for (JsonNode[] ct : found) {
            results.add(contentJson(r, ct[0], ct[1], ct[2]));
        }
        r.json(pageResult(r, results, results.size(), 1, Math.max(results.size(), 1)));
    }

    private void animationCategories(Req r) throws Exception {
        ArrayNode results = arr();
        for (JsonNode cat : data.animationsDoc.path("categories")) {
            String name = cat.path("name").asText();
            int count = 0;
            for (JsonNode a : data.animations) {
                if (a.path("category").asText().equals(name)) {
                    count++;
                }
            }
            ObjectNode o = results.addObject();
            o.put("name", name);
            o.put("animation_count", count);
            o.set("sid", cat.path("sid"));
            o.putArray("icons").addObject().put("url", r.base() + "/static/" + cat.path("icon").asText()).put("width", 48).put("height", 48);
        }
        int size = r.intParam("page_size", 30);
        int page = r.intParam("page_index", 1);
        ArrayNode paged = arr();
        for (JsonNode n : StubServer.page(toList(results), page, size)) {
            paged.add(n);
        }
        r.json(pageResult(r, paged, results.size(), page, size));
    }

    private static List<JsonNode> toList(ArrayNode a) {
        List<JsonNode> list = new ArrayList<JsonNode>();
        for (JsonNode n : a) {
            list.add(n);
        }
        return list;
    }

    private void weekly(Req r) throws Exception {
        ObjectNode o = obj();
        for (int day = 1; day <= 7; day++) {
            ArrayNode list = o.putArray(String.valueOf(day));
            for (JsonNode a : data.animations) {
                if (StubData.texts(a.path("weekdays")).contains(String.valueOf(day))) {
                    ObjectNode an = list.addObject().putObject("animation");
                    an.put("id", a.path("id").asText());
                    an.put("title", a.path("title").asText());
                    an.put("cover", cover(r, a));
                    an.put("sid", a.path("episodes").size());
                }
            }
        }
        r.json(o);
    }

    private void animationComplete(Req r, String word) throws Exception {
        int limit = r.intParam("limit", 5);
        ArrayNode out = arr();
        String w = word.trim().toLowerCase(Locale.ROOT);
        for (JsonNode a : data.animations) {
            if (out.size() < limit && w.length() > 0 && a.path("title").asText().toLowerCase(Locale.ROOT).contains(w)) {
                out.add(a.path("title").asText());
            }
        }
        r.json(out);
    }

    private void opusrank(Req r) throws Exception {
        String basis = r.param("basis", "weekly");
        JsonNode board = data.animationsDoc.path("billboard").path(basis);
        if (board.isMissingNode()) {
            throw fail(404, "no billboard " + basis);
        }
        List<JsonNode> list = new ArrayList<JsonNode>(data.animations);
        sortAnimations(list, "-" + board.path("sort").asText("hot"));
        ObjectNode o = obj();
        o.put("id", basis.equals("weekly") ? 1 : 2);
        o.put("title", board.path("title").asText());
        o.put("basis", basis);
        o.put("date", StubState.now().substring(0, 10));
        o.putArray("images").addObject().putObject("image").put("url", r.base() + "/static/" + board.path("image").asText()).put("width", 160).put("height", 60);
        ArrayNode items = o.putArray("items");
        for (JsonNode a : list) {
            ObjectNode it = items.addObject();
            it.put("content", a.path("title").asText());
            it.put("score", a.path(board.path("sort").asText("hot")).asInt());
            ObjectNode ob = it.putObject("object");
            ob.put("id", a.path("id").asText());
            ob.put("title", a.path("title").asText());
            ob.putArray("cover").add(cover(r, a));
            ob.put("latest", a.path("episodes").size());
            ob.put("dt_updated", a.path("dt_updated").asText());
        }
        r.json(o);
    }

    private void hotSearch(Req r, String kind) throws Exception {
        JsonNode doc = data.hotkeysDoc.path(kind);
        final Map<String, Integer> counts = srv.state.searchCounts(kind);
        List<ObjectNode> items = new ArrayList<ObjectNode>();
        List<String> words = new ArrayList<String>();
        for (JsonNode k : doc.path("keys")) {
            String word = k.path("content").asText();
            Integer n = counts.get(word);
            ObjectNode it = obj();
            it.put("content", word);
            it.put("score", k.path("score").asInt() + (n == null ? 0 : n));
            it.put("object_id", k.path("object_id").asInt());
            it.put("content_type", kind.equals("comic") ? 1 : 2);
            items.add(it);
            words.add(word);
        }
        // words searched here that the list doesn't hold yet join it with their count
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            if (!words.contains(e.getKey())) {
                ObjectNode it = obj();
                it.put("content", e.getKey());
                it.put("score", e.getValue());
                it.put("content_type", kind.equals("comic") ? 1 : 2);
                items.add(it);
            }
        }
        Collections.sort(items, new Comparator<ObjectNode>() {
            public int compare(ObjectNode a, ObjectNode b) {
                return Integer.compare(b.path("score").asInt(), a.path("score").asInt());
            }
        });
        ObjectNode o = obj();
        o.put("id", doc.path("id").asInt());
        o.put("title", doc.path("title").asText());
        o.put("basis", doc.path("basis").asText());
        o.put("type", doc.path("type").asText(kind));
        o.put("date", StubState.now().substring(0, 10));
        o.put("dt_created", StubState.now());
        o.put("dt_updated", StubState.now());
        ArrayNode arr = o.putArray("items");
        int sid = 1;
        for (ObjectNode it : items) {
            it.put("sid", sid++);
            it.put("description", "");
            arr.add(it);
        }
        o.putArray("images");
        r.json(o);
    }

    // ================================================================ banners

    private void banners(Req r) throws Exception {
        List<JsonNode> list = new ArrayList<JsonNode>();
        for (JsonNode b : data.bannersDoc.path("banners")) {
            list.add(b);
        }
        Collections.sort(list, new Comparator<JsonNode>() {
            public int compare(JsonNode a, JsonNode b) {
                return Integer.compare(a.path("seq").asInt(), b.path("seq").asInt());
            }
        });
        ArrayNode results = arr();
        for (JsonNode b : list) {
            ObjectNode o = results.addObject();
            o.put("id", b.path("id").asLong());
            o.put("title", b.path("title").asText());
            o.put("desc", b.path("desc").asText());
            o.put("image_url", r.base() + "/static/" + b.path("image").asText());
            o.put("seq", b.path("seq").asInt());
            o.put("is_master", b.path("is_master").asBoolean());
            o.put("dt_created", b.path("dt_created").asText());
            o.put("dt_updated", b.path("dt_created").asText());
            o.put("banner_type", b.path("banner_type").asText());
            o.put("image_set_id", b.path("image_set_id").asInt());
            ObjectNode ob = o.putObject("objects");
            String meta = b.path("meta_id").asText();
            ob.put("meta_id", meta);
            if (b.path("banner_type").asText().equals("animation")) {
                JsonNode a = data.animationById.get(b.path("meta_id").asInt());
                ob.put("title", a == null ? "" : a.path("title").asText());
                ob.put("unauthorized_resource_count", 0);
                ob.put("authorized_resource_count", a == null ? 0 : a.path("episodes").size());
                ob.put("url", r.base() + "/play/" + meta + "/" + (a == null || a.path("episodes").size() == 0 ? 0 : a.path("episodes").get(0).path("id").asInt()));
            } else {
                JsonNode c = data.comicById.get(meta);
                ob.put("title", c == null ? "" : c.path("comic_name").asText());
                ob.put("unauthorized_resource_count", 0);
                ob.put("authorized_resource_count", c == null ? 0 : c.path("resources").size());
                ob.put("url", c == null || c.path("resources").size() == 0 ? r.base() + "/"
                        : r.base() + "/web/resources/" + c.path("resources").get(0).path("resource_id").asInt());
            }
        }
        r.json(pageResult(r, results, results.size(), 1, Math.max(results.size(), 1)));
    }

    private void imageGroup(Req r, int id) throws Exception {
        for (JsonNode set : data.bannersDoc.path("imagesets")) {
            if (set.path("id").asInt() == id) {
                ObjectNode o = obj();
                o.put("id", id);
                ArrayNode images = o.putArray("imageset");
                for (JsonNode img : set.path("images")) {
                    File f = data.image(img.path("image").asText());
                    ObjectNode io = images.addObject();
                    io.put("id", img.path("id").asText());
                    io.put("image_set", String.valueOf(id));
                    io.put("title", img.path("title").asText());
                    io.put("width", img.path("width").asInt());
                    io.put("height", img.path("height").asInt());
                    io.put("size", f == null ? 0 : f.length());
                    io.put("image_url", r.base() + "/static/" + img.path("image").asText());
                    io.put("dt_created", "2026-12-01T00:00:00Z");
                    io.put("dt_updated", "2026-12-01T00:00:00Z");
                }
                r.json(o);
                return;
            }
        }
        throw fail(404, "no image group " + id);
    }

    // ================================================================ files and pages

    private void image(Req r, String rel) throws Exception {
        File f = data.image(rel);
        if (f == null) {
            throw fail(404, "no file " + rel);
        }
        byte[] bytes = StubData.readFile(f);
        String name = f.getName().toLowerCase(Locale.ROOT);
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        // resumed downloads ask for "Range: bytes=N-"
        String range = r.header("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            try {
                int from = Integer.parseInt(range.substring(6, range.length() - 1));
                if (from > 0 && from < bytes.length) {
                    byte[] rest = java.util.Arrays.copyOfRange(bytes, from, bytes.length);
                    r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
                    r.send(206, type, rest);
                    return;
                }
            } catch (NumberFormatException e) {
                // not a plain range: the whole file follows
            }
        }
        r.send(200, type, bytes);
    }

    private void playPage(Req r, int animationId, int childId) throws Exception {
        JsonNode[] ch = data.childById.get(childId);
        if (ch == null || ch[0].path("id").asInt() != animationId) {
            throw fail(404, "no episode " + childId + " of animation " + animationId);
        }
        String title = ch[0].path("title").asText() + " " + ch[1].path("title").asText();
        boolean autoplay = "1".equals(r.param("autoplay"));
        r.text(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                + "</title></head><body style=\"background:#000;color:#fff\"><h1>" + title + "</h1>"
                + "<p>版本: " + r.param("edition", "default") + "，时长 " + ch[1].path("length").asInt() / 60 + " 分钟</p>"
                + "<video width=\"320\" height=\"180\" poster=\"" + cover(r, ch[0]) + "\"" + (autoplay ? " autoplay" : "")
                + " controls></video></body></html>");
    }

    private void resourcePage(Req r, int resourceId) throws Exception {
        JsonNode[] res = data.resourceById.get(resourceId);
        if (res == null) {
            throw fail(404, "no resource " + resourceId);
        }
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(res[0].path("comic_name").asText()).append("</title></head><body><h1>")
                .append(res[0].path("comic_name").asText()).append("</h1><ul>");
        for (JsonNode e : res[1].path("episodes")) {
            sb.append("<li><a href=\"/web/episodes/").append(e.path("episode_id").asInt()).append("\">")
                    .append(e.path("episode_name").asText()).append("</a></li>");
        }
        r.text(200, "text/html; charset=utf-8", sb.append("</ul></body></html>").toString());
    }

    private void episodePage(Req r, int episodeId) throws Exception {
        JsonNode[] ep = data.episodeById.get(episodeId);
        if (ep == null) {
            throw fail(404, "no episode " + episodeId);
        }
        StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(ep[0].path("comic_name").asText()).append(' ').append(ep[2].path("episode_name").asText())
                .append("</title></head><body>");
        for (JsonNode p : ep[2].path("pages")) {
            sb.append("<img src=\"/static/").append(p.asText()).append("\"><br>");
        }
        r.text(200, "text/html; charset=utf-8", sb.append("</body></html>").toString());
    }

    /** A 易查 resource's chapters as 易查 sends them (YiChaEpisodeParser): chapter number, pages, name. */
    private void yichaChapters(Req r, int resourceId) throws Exception {
        JsonNode[] res = data.resourceById.get(resourceId);
        if (res == null || res[1].path("site_id").asInt() != YICHA_SITE) {
            throw fail(404, "no 易查 resource " + resourceId);
        }
        ObjectNode d = obj();
        d.put("cartoonId", res[0].path("comic_id").asText());
        d.put("cartoonName", res[0].path("comic_name").asText());
        d.put("cartoonAuthor", res[0].path("comic_author").asText());
        d.put("cartoonDesc", res[0].path("description").asText());
        d.put("cartoonNowChapNum", String.valueOf(res[1].path("episodes").size()));
        ArrayNode chapters = d.putArray("chapters");
        for (JsonNode e : res[1].path("episodes")) {
            chapters.addObject().put("s", String.valueOf(resourceId)).put("c", String.valueOf(e.path("pages").size()))
                    .put("p", e.path("sid").asText()).put("n", e.path("episode_name").asText());
        }
        d.putArray("fchapters");
        ObjectNode o = obj();
        o.set("data", d);
        r.json(o);
    }

    /** 易查's reader page (ReaderWebViewActivity): chapter number frd (kind zc) of comic id. */
    private void yichaPage(Req r) throws Exception {
        for (JsonNode[] res : data.resourceById.values()) {
            if (res[1].path("site_id").asInt() == YICHA_SITE && res[0].path("comic_id").asText().equals(r.param("id"))
                    && "zc".equals(r.param("kind"))) {
                for (JsonNode e : res[1].path("episodes")) {
                    if (e.path("sid").asText().equals(r.param("frd"))) {
                        episodePage(r, e.path("episode_id").asInt());
                        return;
                    }
                }
            }
        }
        throw fail(404, "no chapter " + r.param("frd") + " of comic " + r.param("id"));
    }
}
