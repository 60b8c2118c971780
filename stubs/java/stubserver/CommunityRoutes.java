/*
 * Stands for: the comic server's user side — member sign-in (register, login, logout, recover,
 * change_password, profile edits, avatar upload, push registration and settings; UserApi), comments,
 * replies, likes and reports (CommentApi), grades and the read-record / favorite sync of
 * people/{uid} (RecordSyncClient) — and the listing of what the S3 endpoint holds. A plain
 * sign-in stand-in: any well-formed account is accepted and handed a token; all data stays in
 * memory (StubState).
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer.Handler;
import stubserver.StubServer.Req;
import stubserver.StubState.Comment;
import stubserver.StubState.Record;
import stubserver.StubState.Stored;
import stubserver.StubState.User;

import static stubserver.StubServer.arr;
import static stubserver.StubServer.fail;
import static stubserver.StubServer.obj;

/**
 * Handlers read and change the shared in-memory StubState, mostly inside synchronized blocks on
 * it, so the checks they make are only the ones written here.
 */
final class CommunityRoutes {

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}$");
    private static final Pattern NAME = Pattern.compile("^[A-Za-z0-9_.\\-]{3,30}$");

    private final StubServer srv;
    private final StubData data;
    private final StubState st;

    CommunityRoutes(StubServer srv) {
        this.srv = srv;
        this.data = srv.data;
        this.st = srv.state;
    }

    void register() {
        // ---- member (UserApi)
        srv.route("POST", "member/register", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { register(r); }
        });
        srv.route("POST", "member/login", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { login(r); }
        });
        srv.route("POST", "member/logout", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { logout(r); }
        });
        srv.route("POST", "member/recover", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { recover(r); }
        });
        srv.route("POST", "member/aod", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { registerAod(r); }
        });
        srv.route("DELETE", "member/aod/(\\d+)", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { unregisterAod(r, Integer.parseInt(m.group(1))); }
        });
        srv.route("POST", "member/(\\d+)/change_password", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { changePassword(r, Integer.parseInt(m.group(1))); }
        });
        srv.route("POST", "member/(\\d+)/notificationsettings", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { notificationSettings(r, Integer.parseInt(m.group(1))); }
        });
        srv.route("GET", "member/(\\d+)/(comment|reply)", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { memberComments(r, Integer.parseInt(m.group(1)), m.group(2).equals("reply")); }
        });
        srv.route("GET,POST", "member/(\\d+)", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { member(r, Integer.parseInt(m.group(1))); }
        });
        srv.routeExact("GET", "^/static/avatars/(\\d+)(?:_\\d+)?\\.png$", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { avatar(r, Integer.parseInt(m.group(1))); }
        });
        // ---- comments (CommentApi)
        srv.route("GET", "comikoncomic/([^/]+)/comment/mine", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { myComment(r, m.group(1)); }
        });
        srv.route("GET,PUT", "comikoncomic/([^/]+)/comment/(\\d+)", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { comicComment(r, m.group(1), Integer.parseInt(m.group(2))); }
        });
        srv.route("GET,POST", "comikoncomic/([^/]+)/comment", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { comicComments(r, m.group(1)); }
        });
        srv.route("GET", "comikoncomic/([^/]+)/comment_vote", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { myVotes(r, m.group(1)); }
        });
        srv.route("GET,DELETE", "member_(comment|reply)/(\\d+)", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { oneComment(r, m.group(1).equals("reply"), Integer.parseInt(m.group(2))); }
        });
        srv.route("GET,POST", "member_comment/(\\d+)/reply", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { replies(r, Integer.parseInt(m.group(1))); }
        });
        srv.route("POST", "member_comment/(\\d+)/vote", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { vote(r, Integer.parseInt(m.group(1))); }
        });
        srv.route("POST", "member_(comment|reply)/(\\d+)/report", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { report(r, Integer.parseInt(m.group(2))); }
        });
        // ---- people (grades, sync)
        srv.route("GET,POST", "people/(\\d+)/comicscoring", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { scoring(r, Integer.parseInt(m.group(1))); }
        });
        srv.route("GET", "people/(\\d+)/(readrecord|favorite)", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { pull(r, Integer.parseInt(m.group(1)), m.group(2)); }
        });
        srv.route("POST", "people/(\\d+)/(readrecord|favorite)/batchcreate", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { batchCreate(r, Integer.parseInt(m.group(1)), m.group(2)); }
        });
        srv.route("POST", "people/(\\d+)/(readrecord|favorite)/batchdelete", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { batchDelete(r, Integer.parseInt(m.group(1)), m.group(2)); }
        });
        srv.route("POST", "people/(\\d+)/(readrecord|favorite)/(\\d+)", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { updateOne(r, Integer.parseInt(m.group(1)), m.group(2), Integer.parseInt(m.group(3))); }
        });
        // ---- what the S3 endpoint (S3Endpoint, its own port) holds, for tests
        srv.routeExact("GET", "^/s3-objects$", new Handler() {
            public void handle(Req r, Matcher m) throws Exception { listObjects(r); }
        });
    }

    // ================================================================ members

    private User authUser(Req r) {
        return st.userByToken(r.token());
    }

    private User requireUser(Req r) {
        User u = authUser(r);
        if (u == null) {
            throw fail(401, "Authentication credentials were not provided or are invalid.");
        }
        return u;
    }

    private User requireSelf(Req r, int userId) {
        User u = requireUser(r);
        if (u.id != userId) {
            throw fail(403, "You do not have permission to perform this action.");
        }
        return u;
    }

    /** The signed-in viewer: the token of the Authorization header, else the userstamp parameter. */
    private User viewer(Req r) {
        User u = authUser(r);
        return u != null ? u : st.userByStamp(r.param("userstamp"));
    }

    private static boolean goodPassword(String p) {
        return p != null && p.trim().length() >= 6 && p.trim().length() <= 20;
    }

    private String avatarUrl(Req r, User u) {
        return u.avatar.length() == 0 ? "" : r.base() + u.avatar;
    }

    private ObjectNode userJson(Req r, User u, String token) {
        ObjectNode o = obj();
        o.put("id", u.id);
        o.put("nick_name", u.nickName);
        o.put("email", u.email);
        o.put("is_active", true);
        o.put("gender", u.gender);
        o.put("is_valid_email", 1);
        o.put("avatar", avatarUrl(r, u));
        o.put("avatar_path", u.avatarPath);
        o.put("introduction", u.introduction);
        o.put("last_login", u.lastLogin);
        o.put("mobile", u.mobile);
        o.put("aod_id", u.aodId);
        o.put("comic_update_switch", u.comicUpdateSwitch);
        if (token != null) {
            o.put("token", token);
        }
        return o;
    }

    private void register(Req r) throws Exception {
        String email = r.field("email");
        String password = r.field("password");
        if (email == null || !EMAIL.matcher(email.trim()).matches()) {
            throw fail(400, "email: Enter a valid email address.");
        }
        if (!goodPassword(password)) {
            throw fail(400, "password: 6 to 20 characters.");
        }
        synchronized (st) {
            if (st.userByEmail(email.trim()) != null) {
                throw fail(409, "email: already registered.");
            }
            User u = st.addUser(email.trim(), password.trim());
            String token = st.issueToken(u);
            r.json(201, userJson(r, u, token));
        }
    }

    private void login(Req r) throws Exception {
        String email = r.field("email");
        if (email == null) {
            email = r.field("username");
        }
        String password = r.field("password");
        if (email == null || !(EMAIL.matcher(email.trim()).matches() || NAME.matcher(email.trim()).matches())
                || password == null || password.trim().length() == 0) {
            throw fail(401, "Invalid username or password.");
        }
        synchronized (st) {
            User u = st.userByEmail(email.trim());
            if (u == null) {
                // sign-in stand-in: a well-formed new account is taken as registered
                u = st.addUser(email.trim(), password.trim());
            } else if (!u.password.equals(password.trim())) {
                throw fail(401, "Invalid username or password.");
            }
            String token = st.issueToken(u);
            r.json(userJson(r, u, token));
        }
    }

    private void logout(Req r) throws Exception {
        User u = requireUser(r);
        st.dropToken(r.token());
        r.json(obj().put("id", u.id).put("detail", "logged out"));
    }

    private void recover(Req r) throws Exception {
        String who = r.field("username_or_email");
        User u = who == null ? null : st.userByEmail(who.trim());
        if (u == null) {
            throw fail(404, "No account with this name or email.");
        }
        r.json(obj().put("email", u.email).put("detail", "重置密码邮件已发送"));
    }

    private void registerAod(Req r) throws Exception {
        ObjectNode reg = obj();
        for (Map.Entry<String, String> e : r.form().entrySet()) {
            reg.put(e.getKey(), e.getValue());
        }
        if (reg.path("device_identity").asText().length() == 0) {
            throw fail(400, "device_identity is required.");
        }
        User u = authUser(r);
        synchronized (st) {
            int id = st.addAod(reg);
            if (u != null) {
                u.aodId = id;
                reg.put("user_id", u.id);
            }
            r.json(201, reg);
        }
    }

    /** id is a registration id, or the id of the user whose registrations go (UserApi sends the user id). */
    private void unregisterAod(Req r, int id) throws Exception {
        requireUser(r);
        synchronized (st) {
            boolean removed = st.aods.remove(id) != null;
            for (Iterator<ObjectNode> it = st.aods.values().iterator(); it.hasNext(); ) {
                if (it.next().path("user_id").asInt() == id) {
                    it.remove();
                    removed = true;
                }
            }
            if (!removed) {
                throw fail(404, "no registration " + id);
            }
            for (User u : st.users.values()) {
                if (u.aodId == id || u.id == id) {
                    u.aodId = 0;
                }
            }
        }
        r.send(204, "application/json", new byte[0]);
    }

    private void changePassword(Req r, int userId) throws Exception {
        User u = requireSelf(r, userId);
        String oldPassword = r.field("old_password");
        String newPassword = r.field("new_password");
        synchronized (st) {
            if (oldPassword == null || !u.password.equals(oldPassword.trim())) {
                throw fail(400, "old_password: wrong password.");
            }
            if (!goodPassword(newPassword)) {
                throw fail(400, "new_password: 6 to 20 characters.");
            }
            u.password = newPassword.trim();
        }
        r.json(userJson(r, u, r.token()));
    }

    private void notificationSettings(Req r, int userId) throws Exception {
        User u = requireSelf(r, userId);
        String v = r.field("comic_update_switch");
        if (v != null) {
            u.comicUpdateSwitch = v.equalsIgnoreCase("true") || v.equals("1");
        }
        r.json(obj().put("id", u.id).put("comic_update_switch", u.comicUpdateSwitch));
    }

    private void member(Req r, int userId) throws Exception {
        User target = st.users.get(userId);
        if (target == null) {
            throw fail(404, "no member " + userId);
        }
        if (r.method.equals("GET")) {
            ObjectNode o = obj();
            o.put("id", target.id);
            o.put("nick_name", target.nickName);
            o.put("gender", target.gender);
            o.put("email", target.email);
            o.put("introduction", target.introduction);
            o.put("mobile", target.mobile);
            o.put("avatar", avatarUrl(r, target));
            r.json(o);
            return;
        }
        User u = requireSelf(r, userId);
        String type = r.header("Content-Type");
        if (type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            byte[] file = multipartFile(r.body(), type, "avatar");
            if (file == null || file.length == 0) {
                throw fail(400, "avatar: no file.");
            }
            synchronized (st) {
                st.avatars.put(u.id, file);
                u.avatar = "/static/avatars/" + u.id + "_" + (System.currentTimeMillis() % 100000) + ".png";
                u.avatarPath = u.avatar;
            }
            r.json(userJson(r, u, r.token()));
            return;
        }
        Map<String, String> f = r.form();
        synchronized (st) {
            if (f.containsKey("gender")) {
                u.gender = f.get("gender");
            }
            if (f.containsKey("introduction")) {
                u.introduction = f.get("introduction");
            }
            if (f.containsKey("nick_name")) {
                if (f.get("nick_name").trim().length() == 0) {
                    throw fail(400, "nick_name: may not be blank.");
                }
                u.nickName = f.get("nick_name").trim();
            }
            if (f.containsKey("password")) {
                if (!goodPassword(f.get("password"))) {
                    throw fail(400, "password: 6 to 20 characters.");
                }
                u.password = f.get("password").trim();
            }
        }
        r.json(userJson(r, u, r.token()));
    }

    private void avatar(Req r, int userId) throws Exception {
        byte[] b = st.avatars.get(userId);
        if (b == null) {
            throw fail(404, "no avatar");
        }
        r.send(200, "image/png", b);
    }

    /** The bytes of the named file part of a multipart body, or null. */
    static byte[] multipartFile(byte[] body, String contentType, String name) throws Exception {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!bm.find()) {
            return null;
        }
        byte[] delimiter = ("--" + bm.group(1)).getBytes("ISO-8859-1");
        String text = new String(body, "ISO-8859-1");
        String d = new String(delimiter, "ISO-8859-1");
        int at = text.indexOf(d);
        while (at >= 0) {
            int headersStart = at + d.length();
            int headersEnd = text.indexOf("\r\n\r\n", headersStart);
            if (headersEnd < 0) {
                return null;
            }
            String headers = text.substring(headersStart, headersEnd);
            int next = text.indexOf("\r\n" + d, headersEnd + 4);
            if (next < 0) {
                next = text.length();
            }
            if (headers.contains("name=\"" + name + "\"")) {
                return text.substring(headersEnd + 4, next).getBytes("ISO-8859-1");
            }
            at = text.indexOf(d, next);
        }
        return null;
    }

    // ================================================================ comments

    private ObjectNode commentJson(Req r, Comment c, User viewer) {
        User author = st.users.get(c.userId);
        ObjectNode o = obj();
        o.put("id", c.id);
        o.put("user_id", c.userId);
        o.put("user_avatar", author == null ? "" : avatarUrl(r, author));
        o.put("user_nickname", author == null ? "" : author.nickName);
        o.put("object_id", c.objectId);
        o.put("content_type", c.isReply ? "comment" : "comikoncomicsbook");
        Integer grade = st.gradeOf(c.userId, String.valueOf(c.objectId));
        o.put("rating", grade == null ? 0f : grade.floatValue());
        JsonNode comic = data.comicById.get(String.valueOf(c.objectId));
        o.put("object_title", comic == null ? "" : comic.path("comic_name").asText());
        int likes = 0;
        synchronized (st) {
            for (Integer v : c.votes.values()) {
                if (v > 0) {
                    likes++;
                }
            }
            o.put("is_voted", viewer != null && c.votes.containsKey(viewer.id) && c.votes.get(viewer.id) > 0);
        }
        o.put("votes", likes);
        ArrayNode ops = o.putArray("operations");
        if (viewer != null && viewer.id == c.userId) {
            ops.add("delete");
            if (!c.isReply) {
                ops.add("edit");
            }
        } else {
            ops.add("reply");
            ops.add("report");
        }
        o.put("is_deleted", c.deleted);
        o.put("is_reviewed", true);
        o.put("dt_created", c.dtCreated);
        o.put("dt_updated", c.dtUpdated);
        if (c.isReply) {
            Comment root = st.comments.get(c.commentId);
            o.put("comment", root == null ? "" : root.comment);
            o.put("reply", c.comment);
            o.put("replies", 0);
            Comment parent = c.parent > 0 ? st.comments.get(c.parent) : root;
            User pu = parent == null ? null : st.users.get(parent.userId);
            o.put("parent", c.parent);
            o.put("parent_user_id", pu == null ? 0 : pu.id);
            o.put("parent_user_nickname", pu == null ? "" : pu.nickName);
            o.put("comment_id", c.commentId);
        } else {
            o.put("comment", c.comment);
            o.put("replies", st.replyCount(c.id));
            o.put("parent", 0);
        }
        return o;
    }

    private List<Comment> select(CommentFilter f) {
        List<Comment> list = new ArrayList<Comment>();
        synchronized (st) {
            for (Comment c : st.comments.values()) {
                if (!c.deleted && f.take(c)) {
                    list.add(c);
                }
            }
        }
        return list;
    }

    private interface CommentFilter {
        boolean take(Comment c);
    }

    private void order(List<Comment> list, String ordering) {
        final boolean desc = ordering.startsWith("-");
        final String field = desc ? ordering.substring(1) : ordering;
        Collections.sort(list, new Comparator<Comment>() {
            public int compare(Comment a, Comment b) {
                int x;
                if (field.equals("votes")) {
                    x = Integer.compare(a.votes.size(), b.votes.size());
                } else if (field.equals("dt_updated")) {
                    x = Long.compare(StubState.epoch(a.dtUpdated), StubState.epoch(b.dtUpdated));
                } else {
                    x = Long.compare(StubState.epoch(a.dtCreated), StubState.epoch(b.dtCreated));
                }
                if (x == 0) {
                    x = Integer.compare(a.id, b.id);
                }
                return desc ? -x : x;
            }
        });
    }

    /** A DRF-style page {count, next, previous, results} of comments. */
    private void commentPage(Req r, List<Comment> list, User viewer) throws Exception {
        order(list, r.param("ordering", "-dt_created"));
        int size = r.intParam("page_size", 20);
        // A page number below 1 is served here as page 1. Django REST Framework's page-number
        // pagination answers 404 for such a page instead.
        int page = Math.max(1, r.intParam("page", 1));
        ArrayNode results = arr();
        for (Comment c : StubServer.page(list, page, size)) {
            results.add(commentJson(r, c, viewer));
        }
        ObjectNode o = obj();
        o.put("count", list.size());
        if (page < StubServer.pageCount(list.size(), size)) {
            o.put("next", r.urlWith("page", String.valueOf(page + 1)));
        } else {
            o.putNull("next");
        }
        if (page > 1) {
            o.put("previous", r.urlWith("page", String.valueOf(page - 1)));
        } else {
            o.putNull("previous");
        }
        o.set("results", results);
        r.json(o);
    }

    private static int comicNumber(String comicId) {
        try {
            return Integer.parseInt(comicId.trim());
        } catch (NumberFormatException e) {
            throw fail(404, "no comic " + comicId);
        }
    }

    private void comicComments(final Req r, String comicId) throws Exception {
        final int cid = comicNumber(comicId);
        if (r.method.equals("POST")) {
            User u = requireUser(r);
            String text = r.field("comment");
            if (text == null || text.trim().length() == 0) {
                throw fail(400, "comment: may not be blank.");
            }
            Comment c = st.newComment(u.id, cid, text.trim(), false);
            r.json(201, commentJson(r, c, u));
            return;
        }
        String target = r.param("target", "");
        final boolean pin = target.contains("pin");
        final boolean hot = target.contains("hot");
        List<Comment> list = select(new CommentFilter() {
            public boolean take(Comment c) {
                return !c.isReply && c.objectId == cid && (!(pin || hot) || (pin && c.pin) || (hot && c.votes.size() > 0));
            }
        });
        if (hot) {
            // hot: the three most liked, besides the pinned ones
            List<Comment> liked = new ArrayList<Comment>(list);
            order(liked, "-votes");
            List<Comment> keep = new ArrayList<Comment>();
            for (Comment c : liked) {
                if ((pin && c.pin) || keep.size() < 3 + countPinned(keep)) {
                    keep.add(c);
                }
            }
            list = keep;
        }
        commentPage(r, list, viewer(r));
    }

    private static int countPinned(List<Comment> list) {
        int n = 0;
        for (Comment c : list) {
            if (c.pin) {
                n++;
            }
        }
        return n;
    }

    private void myComment(Req r, String comicId) throws Exception {
        final int cid = comicNumber(comicId);
        final User u = viewer(r);
        if (u == null) {
            throw fail(401, "Authentication credentials were not provided.");
        }
        List<Comment> mine = select(new CommentFilter() {
            public boolean take(Comment c) {
                return !c.isReply && c.objectId == cid && c.userId == u.id;
            }
        });
        order(mine, "-dt_created");
        r.json(mine.isEmpty() ? NullNode.getInstance() : commentJson(r, mine.get(0), u));
    }

    private Comment existing(int id, boolean reply) {
        Comment c = st.comments.get(id);
        if (c == null || c.deleted || c.isReply != reply) {
            throw fail(404, "no " + (reply ? "reply " : "comment ") + id);
        }
        return c;
    }

    private void comicComment(Req r, String comicId, int id) throws Exception {
        Comment c = existing(id, false);
        if (c.objectId != comicNumber(comicId)) {
            throw fail(404, "comment " + id + " is not about comic " + comicId);
        }
        if (r.method.equals("PUT")) {
            User u = requireUser(r);
            if (u.id != c.userId) {
                throw fail(403, "not your comment");
            }
            String text = r.field("comment");
            if (text == null || text.trim().length() == 0) {
                throw fail(400, "comment: may not be blank.");
            }
            synchronized (st) {
                c.comment = text.trim();
                c.dtUpdated = StubState.now();
            }
            r.json(commentJson(r, c, u));
            return;
        }
        r.json(commentJson(r, c, viewer(r)));
    }

    private void myVotes(Req r, String comicId) throws Exception {
        final int cid = comicNumber(comicId);
        final User u = requireUser(r);
        List<Comment> voted = select(new CommentFilter() {
            public boolean take(Comment c) {
                return c.objectId == cid && c.votes.containsKey(u.id);
            }
        });
        ArrayNode results = arr();
        for (Comment c : voted) {
            results.addObject().put("object_id", c.id).put("voting", c.votes.get(u.id)).put("user_id", u.id);
        }
        r.json(obj().put("count", results.size()).set("results", results));
    }

    private void oneComment(Req r, boolean reply, int id) throws Exception {
        Comment c = existing(id, reply);
        if (r.method.equals("DELETE")) {
            User u = requireUser(r);
            if (u.id != c.userId) {
                throw fail(403, "not yours");
            }
            synchronized (st) {
                c.deleted = true;
                c.dtUpdated = StubState.now();
                if (!reply) {
                    for (Comment x : st.comments.values()) {
                        if (x.isReply && x.commentId == c.id) {
                            x.deleted = true;
                        }
                    }
                }
            }
            r.send(204, "application/json", new byte[0]);
            return;
        }
        r.json(commentJson(r, c, viewer(r)));
    }

    private void replies(Req r, final int commentId) throws Exception {
        final Comment root = existing(commentId, false);
        if (r.method.equals("POST")) {
            User u = requireUser(r);
            String text = r.field("reply");
            if (text == null || text.trim().length() == 0) {
                throw fail(400, "reply: may not be blank.");
            }
            int parent = 0;
            String p = r.field("parent");
            if (p != null && p.length() > 0) {
                parent = Integer.parseInt(p.trim());
                Comment pc = st.comments.get(parent);
                if (pc == null || !pc.isReply || pc.commentId != commentId) {
                    throw fail(400, "parent: no such reply to this comment.");
                }
            }
            Comment c = st.newComment(u.id, root.objectId, text.trim(), true);
            c.commentId = commentId;
            c.parent = parent;
            r.json(201, commentJson(r, c, u));
            return;
        }
        List<Comment> list = select(new CommentFilter() {
            public boolean take(Comment c) {
                return c.isReply && c.commentId == commentId;
            }
        });
        commentPage(r, list, viewer(r));
    }

    private void vote(Req r, int id) throws Exception {
        Comment c = existing(id, false);
        User u = requireUser(r);
        String v = r.field("voting");
        int voting;
        try {
            voting = Integer.parseInt(v == null ? "" : v.trim());
        } catch (NumberFormatException e) {
            throw fail(400, "voting: 1 or -1.");
        }
        synchronized (st) {
            if (voting > 0) {
                c.votes.put(u.id, 1);
            } else {
                c.votes.remove(u.id);
            }
        }
        ObjectNode o = obj().put("object_id", c.id).put("voting", voting > 0 ? 1 : -1).put("user_id", u.id);
        o.put("votes", commentJson(r, c, u).path("votes").asInt());
        r.json(201, o);
    }

    private void report(Req r, int id) throws Exception {
        Comment c = st.comments.get(id);
        if (c == null || c.deleted) {
            throw fail(404, "no comment " + id);
        }
        User u = authUser(r);
        String reason = r.field("report");
        synchronized (st) {
            c.reports.add((u == null ? "anonymous" : String.valueOf(u.id)) + ":" + (reason == null ? "" : reason));
        }
        r.json(201, obj().put("object_id", id).put("reports", c.reports.size()));
    }

    private void memberComments(Req r, final int userId, final boolean reply) throws Exception {
        if (!st.users.containsKey(userId)) {
            throw fail(404, "no member " + userId);
        }
        List<Comment> list = select(new CommentFilter() {
            public boolean take(Comment c) {
                return c.userId == userId && c.isReply == reply;
            }
        });
        commentPage(r, list, viewer(r));
    }

    // ================================================================ people: grades and sync

    private void scoring(Req r, int userId) throws Exception {
        User u = requireSelf(r, userId);
        if (r.method.equals("GET")) {
            String comicId = r.param("comic_id");
            if (comicId == null) {
                ArrayNode results = arr();
                Map<String, Integer> m = st.grades.get(u.id);
                if (m != null) {
                    for (Map.Entry<String, Integer> e : m.entrySet()) {
                        results.addObject().put("comic_id", e.getKey()).put("scoring", e.getValue());
                    }
                }
                r.json(obj().put("count", results.size()).set("results", results));
                return;
            }
            Integer g = st.gradeOf(u.id, comicId);
            r.json(obj().put("comic_id", comicId).put("scoring", g == null ? 0 : g));
            return;
        }
        String comicId = r.field("comic_id");
        String s = r.field("scoring");
        if (comicId == null || !data.comicById.containsKey(comicId.trim())) {
            throw fail(400, "comic_id: no such comic.");
        }
        int scoring;
        try {
            scoring = Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            throw fail(400, "scoring: a number from 1 to 5.");
        }
        if (scoring < 1 || scoring > 5) {
            throw fail(400, "scoring: a number from 1 to 5.");
        }
        st.grade(u.id, comicId.trim(), scoring);
        int[] t = st.gradeTotals(comicId.trim());
        r.json(201, obj().put("comic_id", comicId.trim()).put("scoring", scoring).put("scoring_count", t[1]));
    }

    private ObjectNode recordJson(Req r, Record rec, String kind) {
        ObjectNode o = obj();
        o.put("id", rec.id);
        o.put("is_deleted", rec.deleted ? 1 : 0);
        o.put("dt_updated", StubState.iso(rec.dtUpdated));
        putTime(o, "client_dt_created", rec.clientCreated);
        putTime(o, "client_dt_updated", rec.clientUpdated);
        o.put("comic_id", rec.comicId);
        ObjectNode comic = o.putObject("comic");
        comic.put("comic_id", rec.comicId);
        JsonNode c = data.comicById.get(rec.comicId);
        if (c != null) {
            comic.put("comic_name", c.path("comic_name").asText());
            comic.put("comic_author", c.path("comic_author").asText());
            comic.put("comic_cover", r.base() + "/static/" + c.path("cover").asText());
            comic.put("description", c.path("description").asText());
        }
        if (kind.equals("readrecord")) {
            ObjectNode res = comic.putObject("resource");
            JsonNode[] rs = rec.resourceId == null ? null : data.resourceById.get(rec.resourceId);
            if (rec.resourceId != null) {
                res.put("resource_id", rec.resourceId);
            }
            if (rs != null) {
                JsonNode site = data.siteById.get(rs[1].path("site_id").asInt());
                res.put("site_url", site == null ? "" : site.path("site_url").asText());
                if (site != null) {
                    res.putObject("site").put("site_id", site.path("site_id").asInt()).put("site_name", site.path("site_name").asText());
                }
            }
            ObjectNode ep = comic.putObject("episode");
            if (rec.episodeId != null) {
                JsonNode[] e = data.episodeById.get(rec.episodeId);
                ep.put("episode_id", rec.episodeId);
                ep.put("episode_name", e == null ? "" : e[2].path("episode_name").asText());
                ep.put("sid", rec.sid != null ? rec.sid : e == null ? 0 : e[2].path("sid").asInt());
                ep.put("page_number", rec.pageNumber == null ? 0 : rec.pageNumber);
            }
        }
        return o;
    }

    private static void putTime(ObjectNode o, String key, Double seconds) {
        if (seconds == null) {
            o.putNull(key);
        } else {
            o.put(key, StubState.iso((long) (seconds * 1000)));
        }
    }

    private void pull(Req r, int userId, String kind) throws Exception {
        requireSelf(r, userId);
        double since = r.doubleParam("since", 0);
        double before = r.doubleParam("before", Double.MAX_VALUE);
        boolean liveOnly = "0".equals(r.param("is_deleted"));
        List<Record> list = new ArrayList<Record>();
        synchronized (st) {
            for (Record rec : st.records(userId, kind).values()) {
                double t = rec.dtUpdated / 1000.0;
                if (t > since && t <= before && !(liveOnly && rec.deleted)) {
                    list.add(rec);
                }
            }
        }
        Collections.sort(list, new Comparator<Record>() {
            public int compare(Record a, Record b) {
                return a.dtUpdated != b.dtUpdated ? Long.compare(a.dtUpdated, b.dtUpdated) : Integer.compare(a.id, b.id);
            }
        });
        int size = r.intParam("page_size", 50);
        int page = Math.max(1, r.intParam("page_index", 1));
        ArrayNode result = arr();
        for (Record rec : StubServer.page(list, page, size)) {
            result.add(recordJson(r, rec, kind));
        }
        ObjectNode o = obj();
        o.put("count", list.size());
        o.put("page_index", page);
        o.put("page_count", StubServer.pageCount(list.size(), size));
        o.set("result", result);
        r.json(o);
    }

    /** 412 when another client changed the user's records after the If-Unmodified-Since time. */
    private void checkUnmodified(Req r, int userId, String kind) {
        String h = r.header("If-Unmodified-Since");
        if (h == null) {
            return;
        }
        try {
            // Only the IMF-fixdate form of an HTTP date is parsed here. HTTP recipients must also
            // accept the obsolete RFC 850 and asctime date forms.
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date d = f.parse(h.trim());
            if (st.changedByOthersSince(userId, kind, r.token(), d.getTime() / 1000)) {
                throw fail(412, "records changed since " + h);
            }
        } catch (java.text.ParseException e) {
            // An unparsable date fails the request with 400 here. HTTP says a server ignores an
            // If-Unmodified-Since header whose value is not a valid date.
            throw fail(400, "If-Unmodified-Since: not an HTTP date.");
        }
    }

    /** The JSON array after "records=" / "favorites=" (raw or URL-encoded). */
    private static JsonNode batchBody(Req r) throws Exception {
        String body = r.bodyText().trim();
        int eq = body.indexOf('=');
        String value = eq < 0 ? body : body.substring(eq + 1);
        JsonNode n;
        try {
            n = StubServer.JSON.readTree(value);
        } catch (Exception e) {
            n = StubServer.JSON.readTree(StubServer.dec(value));
        }
        if (n == null || !n.isArray()) {
            throw fail(400, "expected records=[...] or favorites=[...]");
        }
        return n;
    }

    private static Double seconds(JsonNode n) {
        return n == null || n.isNull() || n.isMissingNode() || n.asText().length() == 0 || n.asText().equals("null") ? null : n.asDouble();
    }

    private static Integer integer(JsonNode n) {
        return n == null || n.isNull() || n.isMissingNode() || n.asText().length() == 0 || n.asText().equals("null") ? null : n.asInt();
    }

    private void apply(Record rec, JsonNode item, String kind) {
        if (item.has("client_dt_created")) {
            Double t = seconds(item.get("client_dt_created"));
            if (t != null || rec.clientCreated == null) {
                rec.clientCreated = t;
            }
        }
        if (item.has("client_dt_updated")) {
            rec.clientUpdated = seconds(item.get("client_dt_updated"));
        }
        if (kind.equals("readrecord")) {
            if (item.has("resource_id")) {
                rec.resourceId = integer(item.get("resource_id"));
            }
            if (item.has("episode_id")) {
                rec.episodeId = integer(item.get("episode_id"));
            }
            if (item.has("page_number")) {
                rec.pageNumber = integer(item.get("page_number"));
            }
            if (item.has("sid")) {
                rec.sid = integer(item.get("sid"));
            }
        }
        rec.deleted = false;
    }

    private void batchCreate(Req r, int userId, String kind) throws Exception {
        requireSelf(r, userId);
        JsonNode items = batchBody(r);
        ArrayNode results = arr();
        synchronized (st) {
            checkUnmodified(r, userId, kind);
            for (JsonNode item : items) {
                String comicId = item.path("comic_id").asText();
                if (comicId.length() == 0 || comicId.equals("null")) {
                    throw fail(400, "comic_id is required.");
                }
                Record rec = st.recordFor(userId, kind, comicId);
                apply(rec, item, kind);
                st.touched(userId, kind, rec, r.token());
                results.add(recordJson(r, rec, kind));
            }
        }
        r.json(201, obj().put("count", results.size()).set("results", results));
    }

    private void batchDelete(Req r, int userId, String kind) throws Exception {
        requireSelf(r, userId);
        JsonNode ids = batchBody(r);
        ArrayNode results = arr();
        synchronized (st) {
            checkUnmodified(r, userId, kind);
            Map<Integer, Record> recs = st.records(userId, kind);
            for (JsonNode id : ids) {
                Record rec = recs.get(id.asInt());
                if (rec != null) {
                    rec.deleted = true;
                    st.touched(userId, kind, rec, r.token());
                    results.add(recordJson(r, rec, kind));
                }
            }
        }
        r.json(obj().put("count", results.size()).set("results", results));
    }

    private void updateOne(Req r, int userId, String kind, int id) throws Exception {
        requireSelf(r, userId);
        String body = r.bodyText().trim();
        synchronized (st) {
            checkUnmodified(r, userId, kind);
            Record rec = st.records(userId, kind).get(id);
            if (rec == null) {
                throw fail(404, "no record " + id);
            }
            if (body.length() == 0) {
                rec.deleted = true;
            } else {
                ObjectNode item = obj();
                for (Map.Entry<String, String> e : StubServer.parseForm(body).entrySet()) {
                    item.put(e.getKey(), e.getValue());
                }
                apply(rec, item, kind);
            }
            st.touched(userId, kind, rec, r.token());
            r.json(recordJson(r, rec, kind));
        }
    }

    // ================================================================ S3 objects (stored by S3Endpoint)

    /** Body of a STREAMING-AWS4-HMAC-SHA256-PAYLOAD upload: "hex;chunk-signature=..\r\n<data>\r\n" chunks. */
    static byte[] decodeAwsChunked(byte[] in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length) {
            int lineEnd = i;
            while (lineEnd + 1 < in.length && !(in[lineEnd] == '\r' && in[lineEnd + 1] == '\n')) {
                lineEnd++;
            }
            String line = new String(in, i, lineEnd - i, "ISO-8859-1");
            int semi = line.indexOf(';');
            // The chunk-signature after the hex size is dropped and never verified. S3 rejects a
            // streaming upload whose chunk signatures do not match.
            int size = Integer.parseInt((semi < 0 ? line : line.substring(0, semi)).trim(), 16);
            i = lineEnd + 2;
            if (size == 0) {
                break;
            }
            out.write(in, i, Math.min(size, in.length - i));
            i += size + 2;
        }
        return out.toByteArray();
    }

    private void listObjects(Req r) throws Exception {
        ArrayNode out = arr();
        synchronized (st) {
            for (Iterator<Map.Entry<String, Stored>> it = st.objects.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Stored> e = it.next();
                out.addObject().put("key", e.getKey()).put("size", e.getValue().bytes.length)
                        .put("etag", e.getValue().etag).put("dt_created", StubState.iso(e.getValue().time));
            }
        }
        r.json(out);
    }
}
