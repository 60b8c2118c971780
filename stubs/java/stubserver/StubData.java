/*
 * Stands for: the comic server's catalogue database. Loads the stub server's data set (stubs/data:
 * comics.json, animations.json, banners.json, hotkeys.json, ads.json, config.json, community.json,
 * images/ and ads/) and indexes it for the stub server's queries. Read-only after loading.
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class StubData {

    final File dir;
    final JsonNode comicsDoc;
    final JsonNode animationsDoc;
    final JsonNode bannersDoc;
    final JsonNode hotkeysDoc;
    final JsonNode adsDoc;
    final JsonNode configDoc;
    final JsonNode communityDoc;

    final List<JsonNode> comics = new ArrayList<JsonNode>();
    final Map<String, JsonNode> comicById = new LinkedHashMap<String, JsonNode>();
    final Map<Integer, JsonNode> siteById = new LinkedHashMap<Integer, JsonNode>();
    /** resource id -> {comic, resource} */
    final Map<Integer, JsonNode[]> resourceById = new LinkedHashMap<Integer, JsonNode[]>();
    /** episode id -> {comic, resource, episode} */
    final Map<Integer, JsonNode[]> episodeById = new LinkedHashMap<Integer, JsonNode[]>();

    final List<JsonNode> animations = new ArrayList<JsonNode>();
    final Map<Integer, JsonNode> animationById = new LinkedHashMap<Integer, JsonNode>();
    /** child (episode) id -> {animation, child} */
    final Map<Integer, JsonNode[]> childById = new LinkedHashMap<Integer, JsonNode[]>();
    /** content id -> {animation, child, content} */
    final Map<Integer, JsonNode[]> contentById = new LinkedHashMap<Integer, JsonNode[]>();

    StubData(File dir) throws IOException {
        this.dir = dir.getAbsoluteFile();
        if (!new File(dir, "comics.json").isFile()) {
            throw new IOException("no stub data in " + this.dir + " (set -Dstubserver.data)");
        }
        comicsDoc = read("comics.json");
        animationsDoc = read("animations.json");
        bannersDoc = read("banners.json");
        hotkeysDoc = read("hotkeys.json");
        adsDoc = read("ads.json");
        configDoc = read("config.json");
        communityDoc = read("community.json");

        for (JsonNode site : comicsDoc.path("sites")) {
            siteById.put(site.path("site_id").asInt(), site);
        }
        for (JsonNode c : comicsDoc.path("comics")) {
            comics.add(c);
            comicById.put(c.path("comic_id").asText(), c);
            for (JsonNode r : c.path("resources")) {
                resourceById.put(r.path("resource_id").asInt(), new JsonNode[]{c, r});
                for (JsonNode e : r.path("episodes")) {
                    episodeById.put(e.path("episode_id").asInt(), new JsonNode[]{c, r, e});
                }
            }
        }
        for (JsonNode a : animationsDoc.path("animations")) {
            animations.add(a);
            animationById.put(a.path("id").asInt(), a);
            for (JsonNode ch : a.path("episodes")) {
                childById.put(ch.path("id").asInt(), new JsonNode[]{a, ch});
                for (JsonNode ct : ch.path("contents")) {
                    contentById.put(ct.path("id").asInt(), new JsonNode[]{a, ch, ct});
                }
            }
        }
    }

    private JsonNode read(String name) throws IOException {
        File f = new File(dir, name);
        if (!f.isFile()) {
            return StubServer.obj();
        }
        return StubServer.JSON.readTree(f);
    }

    /** A file under images/, or null when the path leaves that folder or names no file. */
    File image(String rel) throws IOException {
        File root = new File(dir, "images").getCanonicalFile();
        File f = new File(root, rel).getCanonicalFile();
        if (!f.getPath().startsWith(root.getPath() + File.separator) || !f.isFile()) {
            return null;
        }
        return f;
    }

    /** The payload folder ads/{name} zipped, or null when there is no such folder. */
    byte[] adZip(String name) throws IOException {
        File root = new File(dir, "ads").getCanonicalFile();
        File folder = new File(root, name).getCanonicalFile();
        if (!folder.getParentFile().equals(root) || !folder.isDirectory()) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        addToZip(zip, folder, "");
        zip.close();
        return bytes.toByteArray();
    }

    private void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                addToZip(zip, f, prefix + f.getName() + "/");
            } else {
                zip.putNextEntry(new ZipEntry(prefix + f.getName()));
                zip.write(readFile(f));
                zip.closeEntry();
            }
        }
    }

    static byte[] readFile(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    static List<String> texts(JsonNode array) {
        List<String> list = new ArrayList<String>();
        for (JsonNode n : array) {
            list.add(n.asText());
        }
        return list;
    }
}
