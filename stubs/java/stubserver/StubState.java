/*
 * Stands for: the comic server's user-data store (member accounts and sign-in tokens, comments,
 * replies, likes, reports, grades, read-record and favorite sync records, push registrations,
 * avatars, search counts) and the S3 bucket store of the log upload. Everything is kept in memory,
 * seeded from stubs/data/community.json, and lost when the stub server stops.
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Seeding reads users, comments with their replies, and grades from the community document, and
 * raises the user counter past every seeded user id so that later sign-ups get fresh ids. The
 * other methods hand out ids from counters and match sign-in tokens and userstamps to users. They
 * also keep per-user grade and sync-record maps, each method holding the object's lock.
 */
final class StubState {

    static final class User {
        int id;
        String email;
        String password;
        String nickName;
        String gender = "";
        String introduction = "";
        String mobile = "";
        String avatar = "";
        String avatarPath = "";
        String lastLogin = "";
        int aodId;
        boolean comicUpdateSwitch = true;
    }

    static final class Comment {
        int id;
        int userId;
        int objectId;
        String comment;
        boolean pin;
        boolean deleted;
        String dtCreated;
        String dtUpdated;
        /** for replies: the comment replied to, and the reply answered (0 = the comment itself) */
        int commentId;
        int parent;
        boolean isReply;
        final Map<Integer, Integer> votes = new ConcurrentHashMap<Integer, Integer>();
        final List<String> reports = new ArrayList<String>();
    }

    static final class Record {
        int id;
        int userId;
        String comicId;
        boolean deleted;
        long dtUpdated;
        Double clientCreated;
        Double clientUpdated;
        Integer resourceId;
        Integer episodeId;
        Integer pageNumber;
        Integer sid;
        /** the sign-in token of the client that made the last change */
        String changedBy;
    }

    static final class Stored {
        final byte[] bytes;
        final String contentType;
        final String etag;
        final long time;

        Stored(byte[] bytes, String contentType, String etag, long time) {
            this.bytes = bytes;
            this.contentType = contentType;
            this.etag = etag;
            this.time = time;
        }
    }

    final Map<Integer, User> users = new ConcurrentHashMap<Integer, User>();
    final Map<String, Integer> tokens = new ConcurrentHashMap<String, Integer>();
    final Map<Integer, ObjectNode> aods = new ConcurrentHashMap<Integer, ObjectNode>();
    final Map<Integer, Comment> comments = new ConcurrentHashMap<Integer, Comment>();
    /** user id -> comic id -> scoring */
    final Map<Integer, Map<String, Integer>> grades = new ConcurrentHashMap<Integer, Map<String, Integer>>();
    /** "uid/readrecord" or "uid/favorite" -> server id -> record */
    final Map<String, Map<Integer, Record>> records = new ConcurrentHashMap<String, Map<Integer, Record>>();
    final Map<Integer, byte[]> avatars = new ConcurrentHashMap<Integer, byte[]>();
    final Map<String, Stored> objects = new ConcurrentSkipListMap<String, Stored>();
    /** "comic:word" / "animation:word" -> searches seen */
    final Map<String, Integer> searches = new ConcurrentHashMap<String, Integer>();

    private int nextUserId = 1;
    private int nextCommentId = 1;
    private int nextRecordId = 1;
    private int nextAodId = 1;
    private final SecureRandom random = new SecureRandom();

    StubState(StubData data) {
        JsonNode doc = data.communityDoc;
        for (JsonNode u : doc.path("users")) {
            User user = new User();
            user.id = u.path("id").asInt();
            user.email = u.path("email").asText();
            user.password = u.path("password").asText();
            user.nickName = u.path("nick_name").asText();
            user.gender = u.path("gender").asText("");
            user.introduction = u.path("introduction").asText("");
            users.put(user.id, user);
            nextUserId = Math.max(nextUserId, user.id + 1);
        }
        for (JsonNode c : doc.path("comments")) {
            Comment comment = newComment(c.path("user_id").asInt(), c.path("object_id").asInt(), c.path("comment").asText(), false);
            comment.dtCreated = c.path("dt_created").asText(comment.dtCreated);
            comment.dtUpdated = comment.dtCreated;
            comment.pin = c.path("pin").asBoolean(false);
            for (JsonNode v : c.path("votes_by")) {
                comment.votes.put(v.asInt(), 1);
            }
            for (JsonNode r : c.path("replies")) {
                Comment reply = newComment(r.path("user_id").asInt(), comment.objectId, r.path("reply").asText(), true);
                reply.commentId = comment.id;
                reply.dtCreated = r.path("dt_created").asText(reply.dtCreated);
                reply.dtUpdated = reply.dtCreated;
            }
        }
        for (JsonNode g : doc.path("grades")) {
            grade(g.path("user_id").asInt(), g.path("comic_id").asText(), g.path("scoring").asInt());
        }
    }

    // ------------------------------------------------------------ accounts

    synchronized User userByEmail(String email) {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    synchronized User addUser(String email, String password) {
        User u = new User();
        u.id = nextUserId++;
        u.email = email;
        u.password = password;
        u.nickName = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        users.put(u.id, u);
        return u;
    }

    synchronized String issueToken(User u) {
        byte[] b = new byte[20];
        random.nextBytes(b);
        String token = hex(b);
        tokens.put(token, u.id);
        u.lastLogin = now();
        return token;
    }

    synchronized User userByToken(String token) {
        if (token == null) {
            return null;
        }
        Integer id = tokens.get(token);
        return id == null ? null : users.get(id);
    }

    synchronized void dropToken(String token) {
        tokens.remove(token);
    }

    /** The user a userstamp (a hash of "id_token") stands for, or null. */
    synchronized User userByStamp(String stamp) {
        if (stamp == null || stamp.length() == 0) {
            return null;
        }
        for (Map.Entry<String, Integer> e : tokens.entrySet()) {
            String key = e.getValue() + "_" + e.getKey();
            if (stamp.equalsIgnoreCase(key) || stamp.equalsIgnoreCase(digest("MD5", key))
                    || stamp.equalsIgnoreCase(digest("SHA-1", key)) || stamp.equalsIgnoreCase(digest("SHA-256", key))) {
                return users.get(e.getValue());
            }
        }
        return null;
    }

    synchronized int addAod(ObjectNode registration) {
        int id = nextAodId++;
        registration.put("id", id);
        aods.put(id, registration);
        return id;
    }

    // ------------------------------------------------------------ comments

    synchronized Comment newComment(int userId, int objectId, String text, boolean reply) {
        Comment c = new Comment();
        c.id = nextCommentId++;
        c.userId = userId;
        c.objectId = objectId;
        c.comment = text;
        c.isReply = reply;
        c.dtCreated = now();
        c.dtUpdated = c.dtCreated;
        comments.put(c.id, c);
        return c;
    }

    synchronized int replyCount(int commentId) {
        int n = 0;
        for (Comment c : comments.values()) {
            if (c.isReply && !c.deleted && c.commentId == commentId) {
                n++;
            }
        }
        return n;
    }

    // ------------------------------------------------------------ grades

    synchronized void grade(int userId, String comicId, int scoring) {
        Map<String, Integer> m = grades.get(userId);
        if (m == null) {
            m = new LinkedHashMap<String, Integer>();
            grades.put(userId, m);
        }
        m.put(comicId, scoring);
    }

    synchronized Integer gradeOf(int userId, String comicId) {
        Map<String, Integer> m = grades.get(userId);
        return m == null ? null : m.get(comicId);
    }

    /** {sum, count} of all grades given to a comic. */
    synchronized int[] gradeTotals(String comicId) {
        int sum = 0;
        int count = 0;
        for (Map<String, Integer> m : grades.values()) {
            Integer g = m.get(comicId);
            if (g != null) {
                sum += g;
                count++;
            }
        }
        return new int[]{sum, count};
    }

    // ------------------------------------------------------------ sync records

    synchronized Map<Integer, Record> records(int userId, String kind) {
        String key = userId + "/" + kind;
        Map<Integer, Record> m = records.get(key);
        if (m == null) {
            m = new LinkedHashMap<Integer, Record>();
            records.put(key, m);
        }
        return m;
    }

    synchronized Record recordFor(int userId, String kind, String comicId) {
        for (Record r : records(userId, kind).values()) {
            if (r.comicId.equals(comicId)) {
                return r;
            }
        }
        Record r = new Record();
        r.id = nextRecordId++;
        r.userId = userId;
        r.comicId = comicId;
        records(userId, kind).put(r.id, r);
        return r;
    }

    synchronized void touched(int userId, String kind, Record r, String token) {
        long t = System.currentTimeMillis();
        r.dtUpdated = t;
        r.changedBy = token;
    }

    /** Whether another client (another token) changed the user's records after the given second. */
    synchronized boolean changedByOthersSince(int userId, String kind, String token, long seconds) {
        for (Record r : records(userId, kind).values()) {
            if (r.dtUpdated / 1000 > seconds && (r.changedBy == null || !r.changedBy.equals(token))) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------ search counts

    synchronized void countSearch(String kind, String word) {
        if (word == null || word.trim().length() == 0) {
            return;
        }
        String key = kind + ":" + word.trim();
        Integer n = searches.get(key);
        searches.put(key, n == null ? 1 : n + 1);
    }

    synchronized Map<String, Integer> searchCounts(String kind) {
        Map<String, Integer> m = new LinkedHashMap<String, Integer>();
        for (Iterator<Map.Entry<String, Integer>> it = searches.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Integer> e = it.next();
            if (e.getKey().startsWith(kind + ":")) {
                m.put(e.getKey().substring(kind.length() + 1), e.getValue());
            }
        }
        return m;
    }

    // ------------------------------------------------------------ helpers

    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    static String now() {
        return OffsetDateTime.now(ZoneId.systemDefault()).format(ISO);
    }

    static String iso(long millis) {
        return OffsetDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneId.systemDefault()).format(ISO);
    }

    /** Milliseconds of an ISO time with offset (0 when it can't be read). */
    static long epoch(String iso) {
        try {
            return OffsetDateTime.parse(iso).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String digest(String algorithm, String text) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            return hex(md.digest(text.getBytes("UTF-8")));
        } catch (Exception e) {
            return "";
        }
    }

    static String digest(String algorithm, byte[] bytes) {
        try {
            return hex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (Exception e) {
            return "";
        }
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }
}
