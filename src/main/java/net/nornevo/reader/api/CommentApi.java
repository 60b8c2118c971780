/*
 * Builds request URLs, headers and form values for comic comments, replies, votes, reports and
 * grades, then sends them through UserApi.sendRequest with a numeric method code, a label string
 * and the caller's tag. Each URL starts from a new StringBuilder returned by getBaseUrl or
 * getPeopleUrl, or by a path helper built on getBaseUrl, so every call appends to its own copy.
 * Signed-in state is read from AccountUtils.getCurrentUser on every call; when a user is present,
 * it adds an Authorization token header, a userstamp key from StringUtils.makeKey, or both.
 * submitCommentAndCache chains submitComment to CommentDao, and the dialog helpers show a
 * ComicConfirmFragment.
 */
package net.nornevo.reader.api;

import android.support.v4.app.FragmentManager;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.config.ApiConfig;
import net.nornevo.reader.database.CommentDao;
import net.nornevo.reader.main.navigations.comicdetails.ComicConfirmFragment;
import net.nornevo.reader.model.UserInfo;
import net.nornevo.reader.model.comment.Comment;
import net.nornevo.reader.utils.AccountUtils;
import net.nornevo.reader.utils.StringUtils;

/**
 * Static helpers that build the comment, reply, vote and grade URLs and hand each request to
 * UserApi.sendRequest. Every sender returns without sending when its id or text check fails,
 * so the listener is then never called.
 */
public class CommentApi {
    /**
     * The private constructor blocks instantiation; every member is static.
     */
    private CommentApi() {
    }

    /**
     * Lists a comic's comments newest first (ordering=-dt_created). A null or empty target adds no
     * filter, which is how getComicComments asks for every comment.
     */
    public static void getComicCommentsForTarget(String comicId, String target, UserApi.ResultCallback responseListener, String tag) {
        if (!TextUtils.isEmpty(comicId)) {
            UserInfo userInfo = AccountUtils.getCurrentUser();

            StringBuilder builder = getOpusUrl();
            builder.append("comikoncomic/");
            builder.append(comicId);
            builder.append("/comment");
            // The extra parameters below are joined with '&' after whatever buildQuery returns for
            // an empty argument array.
            builder.append(ApiConfig.buildQuery(new String[0]));
            builder.append("&ordering=-dt_created");
            if (!TextUtils.isEmpty(target)) {
                builder.append("&target=");
                builder.append(target);
            }

            // A userstamp is added only for a user with a non-empty token and a positive id. This
            // list call never sends an Authorization header, so a signed-in user is identified
            // only through the userstamp in the URL.
            if (userInfo != null && !TextUtils.isEmpty(userInfo.token) && userInfo.id > 0) {
                builder.append("&userstamp=")
                        .append(StringUtils.makeKey(String.valueOf(userInfo.id), userInfo.token));
            }

            // No params and no header map are passed. The string before tag is a label that
            // UserApi receives alongside the request.
            UserApi.sendRequest(
                    0,
                    builder.toString(),
                    null,
                    responseListener,
                    null,
                    "ComicDetailCommentsList url",
                    tag);
        }
    }

    /**
     * Fetches a single comment and needs both ids to be non-empty. Unlike the list call, the
     * userstamp goes into the params map rather than the URL. It is added together with an
     * Authorization header, under the same signed-in check.
     */
    public static void getComicComment(String comicId,
                                       String commentId,
                                       UserApi.ResultCallback responseListener,
                                       String tag) {
        if (!TextUtils.isEmpty(comicId) && !TextUtils.isEmpty(commentId)) {
            Map<String, String> headers = getUserAgentHeaders();
            HashMap<String, String> params = new HashMap<>();
            UserInfo userInfo = AccountUtils.getCurrentUser();
            if (userInfo != null && !TextUtils.isEmpty(userInfo.token) && userInfo.id > 0) {
                // The enclosing check already requires a non-empty token, so here the ternary
                // always picks userInfo.token. The AccountUtils.getToken fallback only matters in
                // the senders that check userInfo alone.
                headers.put("Authorization", "token "
                        + (TextUtils.isEmpty(userInfo.token) ? AccountUtils.getToken() : userInfo.token));

                params.put("userstamp", StringUtils.makeKey(String.valueOf(userInfo.id), userInfo.token));
            }

            UserApi.sendRequest(
                    0,
                    getOpusUrl().append("comikoncomic/")
                            .append(comicId)
                            .append("/comment/")
                            .append(commentId)
                            .append(ApiConfig.buildQuery(new String[0])).toString(),
                    params,
                    responseListener,
                    headers,
                    "ComicDetailComment url",
                    tag);
        }
    }

    /**
     * Reads one comment by numeric id from the member_comment path. For example, id 42 gives
     * .../member_comment/42 followed by the buildQuery string. Only id 0 is skipped; negative ids
     * are sent.
     */
    public static void getVisitorComment(int id, UserApi.ResultCallback responseListener, String tag) {
        if (id != 0) {
            UserApi.sendRequest(
                    0,
                    getMemberCommentUrl().append(id).append(ApiConfig.buildQuery(new String[0])).toString(),
                    null,
                    responseListener,
                    null,
                    "getVisitorCommentById url",
                    tag);
        }
    }

    /**
     * Fetches the current user's own comments on a comic, both reviewed and unreviewed
     * (is_reviewed=true,false). It sends only when comicID passes StringUtils.isEmptyValue and a
     * user is signed in.
     */
    public static void getMyComments(String comicID,
                                     UserApi.ResultCallback responseListener,
                                     String tag) {
        UserInfo userInfo = AccountUtils.getCurrentUser();
        if (!StringUtils.isEmptyValue(comicID) && userInfo != null) {
            Map<String, String> headers = getUserAgentHeaders();

            if (userInfo != null) {
                // The token falls back to AccountUtils.getToken when the UserInfo token is empty.
                headers.put("Authorization", "token "
                        + (TextUtils.isEmpty(userInfo.token) ? AccountUtils.getToken() : userInfo.token));
            }

            StringBuilder builder = getOpusUrl();
            builder.append("comikoncomic/");
            builder.append(comicID);
            builder.append("/comment/mine");
            builder.append(ApiConfig.buildQuery(new String[0]));
            builder.append("&is_reviewed=true,false");

            // Unlike getComicCommentsForTarget, the userstamp here is built without checking the
            // token or the id. An empty token therefore goes to makeKey as it is.
            if (userInfo != null) {
                builder.append("&userstamp=")
                        .append(StringUtils.makeKey(String.valueOf(userInfo.id), userInfo.token));
            }

            UserApi.sendRequest(
                    0,
                    builder.toString(),
                    null,
                    responseListener,
                    headers,
                    "getVisitorCommentById url",
                    tag);
        }
    }

    /**
     * Passing a null target makes getComicCommentsForTarget leave out the &target= parameter.
     */
    public static void getComicComments(String comicId, UserApi.ResultCallback responseListener, String tag) {
        getComicCommentsForTarget(comicId, null, responseListener, tag);
    }

    /**
     * Sends a ready-made URL, such as a string from getRepliesUrl or getMemberCommentsUrl, with no
     * headers or params. A null or empty URL sends nothing, which also covers the null that those
     * builders return when their input is missing.
     */
    public static void getComicCommentsByUrl(String url, UserApi.ResultCallback responseListener, String tag) {
        if (!TextUtils.isEmpty(url)) {
            UserApi.sendRequest(
                    0,
                    url,
                    null,
                    responseListener,
                    null,
                    "ComicDetailCommentsList url",
                    tag);
        }
    }

    /**
     * Creates or edits a comment, depending on comment.getId(). The comment must be non-null,
     * because getComment and getId are called on it without a check. Its text goes out as the
     * 'comment' form value. With no signed-in user, the request has only the User-Agent header.
     */
    public static void submitComment(String comicID,
                                     Comment comment,
                                     UserApi.ResultCallback responseListener,
                                     String tag) {
        if (!StringUtils.isEmptyValue(comicID)) {
            Map<String, String> headers = getUserAgentHeaders();

            HashMap<String, String> values = new HashMap<>();
            values.put("comment", comment.getComment());

            UserInfo userInfo = AccountUtils.getCurrentUser();
            if (userInfo != null) {
                // Uses the user's own token, or AccountUtils.getToken when that token is empty.
                headers.put("Authorization", "token "
                        + (TextUtils.isEmpty(userInfo.token) ? AccountUtils.getToken() : userInfo.token));
            }

            StringBuilder builder = getOpusUrl();

            builder.append("comikoncomic/");
            builder.append(comicID);
            builder.append("/comment");
            // A positive id targets the existing comment. For example, comicID "7" with id 15
            // gives .../opus/comikoncomic/7/comment/15, while id 0 gives
            // .../opus/comikoncomic/7/comment.
            if (comment.getId() > 0) {
                builder.append("/");
                builder.append(comment.getId());
            }
            builder.append(ApiConfig.buildQuery(new String[0]));
            // An existing comment is edited (2), a new one is created (1)
            UserApi.sendRequest(
                    comment.getId() > 0 ? 2 : 1,
                    builder.toString(),
                    values,
                    responseListener,
                    headers,
                    "ComicDetailCommentsList url",
                    tag);
        }
    }

    /**
     * Sends method code 3 to member_comment/<id>, and nothing for id 0. The Authorization header
     * is added only when a user is signed in, with the same token fallback as the other senders.
     */
    public static void deleteComment(int id,
                                     UserApi.ResultCallback responseListener,
                                     String tag) {
        if (id != 0) {
            Map<String, String> headers = getUserAgentHeaders();

            UserInfo userInfo = AccountUtils.getCurrentUser();
            if (userInfo != null) {
                headers.put("Authorization", "token " + (TextUtils.isEmpty(userInfo.token) ? AccountUtils.getToken() : userInfo.token));
            }

            UserApi.sendRequest(
                    3,
                    getMemberCommentUrl().append(id).append(ApiConfig.buildQuery(new String[0])).toString(),
                    null,
                    responseListener,
                    headers,
                    "delComment url",
                    tag);
        }
    }

    /**
     * Has the same shape as deleteComment, but targets the member_reply path. A reply id must
     * therefore not be passed to deleteComment.
     */
    public static void deleteReply(int id,
                                   UserApi.ResultCallback responseListener,
                                   String tag) {
        if (id != 0) {
            Map<String, String> headers = getUserAgentHeaders();

            UserInfo userInfo = AccountUtils.getCurrentUser();
            if (userInfo != null) {
                headers.put("Authorization", "token " + (TextUtils.isEmpty(userInfo.token) ? AccountUtils.getToken() : userInfo.token));
            }

            UserApi.sendRequest(
                    3,
                    getMemberReplyUrl().append(id).append(ApiConfig.buildQuery(new String[0])).toString(),
                    null,
                    responseListener,
                    headers,
                    "delReply url",
                    tag);
        }
    }

    /**
     * Returns the newest-first reply-list URL for a comment without sending it, or null for id 0.
     * The userstamp is added under the same signed-in check as the comment list. For example, id 5
     * gives .../member_comment/5/reply plus the query.
     */
    public static String getRepliesUrl(int commentId) {
        if (commentId == 0) {
            return null;
        }

        StringBuilder builder = getMemberCommentUrl();

        builder.append(commentId);

        builder.append("/reply");
        builder.append(ApiConfig.buildQuery(new String[0]));
        builder.append("&ordering=-dt_created");

        UserInfo userInfo = AccountUtils.getCurrentUser();
        if (userInfo != null && !TextUtils.isEmpty(userInfo.token) && userInfo.id > 0) {
            builder.append("&userstamp=")
                    .append(StringUtils.makeKey(String.valueOf(userInfo.id), userInfo.token));
        }

        return builder.toString();
    }

    /**
     * Posts a reply under a comment and needs a non-zero commentId and non-empty text. The text
     * goes out as the 'reply' form value.
     */
    public static void submitReply(int commentId,
                                   int replyId,
                                   String reply,
                                   UserApi.ResultCallback responseListener,
                                   String tag) {
        if (commentId != 0 && !TextUtils.isEmpty(reply)) {
            Map<String, String> headers = getUserAgentHeaders();

            HashMap<String, String> values = new HashMap<>();
            values.put("reply", reply);

            UserInfo userInfo = AccountUtils.getCurrentUser();
            if (userInfo != null) {
                headers.put("Authorization", "token "
                        + (TextUtils.isEmpty(userInfo.token) ? AccountUtils.getToken() : userInfo.token));
            }
            // A positive replyId is sent as 'parent', so the new reply points at that earlier
            // reply. Zero or a negative value leaves 'parent' out, and the reply is attached to
            // the comment alone.
            if (replyId > 0) {
                values.put("parent", String.valueOf(replyId));
            }
            UserApi.sendRequest(
                    1,
                    getMemberCommentUrl().append(commentId)
                            .append("/reply")
                            .append(ApiConfig.buildQuery(new String[0])).toString(),
                    values,
                    responseListener,
                    headers,
                    "SubmitCommentReply url",
                    tag);
        }
    }

    /**
     * Votes with the caller's userInfo rather than the current user, and sends type unchanged as
     * the 'voting' value. It needs a non-zero id and a non-null userInfo, and sends an
     * Authorization header whenever it sends.
     */
    public static void likeComment(String type,
                                   int id,
                                   UserInfo userInfo,
                                   UserApi.ResultCallback responseListener,
                                   String tag) {
        if (id != 0 && userInfo != null) {
            Map<String, String> headers = getUserAgentHeaders();
            headers.put("Authorization", "token "
                    + (TextUtils.isEmpty(userInfo.token) ? AccountUtils.getToken() : userInfo.token));

            HashMap<String, String> values = new HashMap<>();
            values.put("voting", type);
            UserApi.sendRequest(
                    1,
                    getMemberCommentUrl().append(id).append("/vote").append(ApiConfig.buildQuery(new String[0])).toString(),
                    values,
                    responseListener,
                    headers,
                    "sendLike url",
                    tag);
        }
    }

    /**
     * Reads the comic's comment_vote resource with the given user's token. It needs comicID to
     * pass StringUtils.isEmptyValue and a non-null userInfo.
     */
    public static void getMyLikesForComic(String comicID,
                                          UserInfo userInfo,
                                          UserApi.ResultCallback responseListener,
                                          String tag) {
        if (!StringUtils.isEmptyValue(comicID) && userInfo != null) {
            Map<String, String> headers = getUserAgentHeaders();
            headers.put("Authorization", "token "
                    + (TextUtils.isEmpty(userInfo.token) ? AccountUtils.getToken() : userInfo.token));

            UserApi.sendRequest(
                    0,
                    getOpusUrl().append("comikoncomic/")
                            .append(comicID)
                            .append("/comment_vote")
                            .append(ApiConfig.buildQuery(new String[0])).toString(),
                    null,
                    responseListener,
                    headers,
                    "getMyLikesForThisComic url",
                    tag);
        }
    }

    /**
     * Posts the fixed 'report' form value to member_comment/<id>/report. The Authorization header
     * is added only when a user is signed in.
     */
    public static void reportComment(int id,
                                     UserApi.ResultCallback responseListener,
                                     String tag) {
        if (id != 0) {
            Map<String, String> headers = getUserAgentHeaders();
            UserInfo userInfo = AccountUtils.getCurrentUser();
            if (userInfo != null) {
                headers.put("Authorization", "token "
                        + (TextUtils.isEmpty(userInfo.token) ? AccountUtils.getToken() : userInfo.token));
            }

            HashMap<String, String> values = new HashMap<>();
            values.put("report", "举报");

            UserApi.sendRequest(
                    1,
                    getMemberCommentUrl().append(id).append("/report").append(ApiConfig.buildQuery(new String[0])).toString(),
                    values,
                    responseListener,
                    headers,
                    "sendCommentReport url",
                    tag);
        }
    }

    /**
     * Posts to member_reply/<id>/report with neither form values nor a header map, so the request
     * carries only its URL.
     */
    public static void reportReply(int id,
                                   UserApi.ResultCallback responseListener,
                                   String tag) {
        if (id != 0) {
            UserApi.sendRequest(
                    1,
                    getMemberReplyUrl().append(id).append("/report").append(ApiConfig.buildQuery(new String[0])).toString(),
                    null,
                    responseListener,
                    null,
                    "sendReplyReport url",
                    tag);
        }
    }

    /**
     * Posts a score to the people API rather than the comment API, at people/<current user
     * id>/comicscoring. For example, grade 4 on comic "12" sends comic_id=12 and scoring=4 as form
     * values. grade is not range-checked.
     */
    public static void submitGrade(String comicID,
                                   int grade,
                                   UserApi.ResultCallback responseListener,
                                   String tag) {
        UserInfo userInfo = AccountUtils.getCurrentUser();
        if (!StringUtils.isEmptyValue(comicID) && userInfo != null) {
            Map<String, String> headers = getUserAgentHeaders();
            HashMap<String, String> values = new HashMap<>();
            headers.put("Authorization", "token "
                    + (TextUtils.isEmpty(userInfo.token) ? AccountUtils.getToken() : userInfo.token));
            values.put("comic_id", comicID);
            values.put("scoring", String.valueOf(grade));

            UserApi.sendRequest(
                    1,
                    getPeopleUrl().append(userInfo.id)
                            .append("/comicscoring")
                            .append(ApiConfig.buildQuery(new String[0])).toString(),
                    values,
                    responseListener,
                    headers,
                    "sendGrade url",
                    tag);
        }
    }

    /**
     * Reads the same comicscoring resource that submitGrade writes, filtered by &comic_id=. It
     * sends only for a signed-in user and a comicID that passes isEmptyValue.
     */
    public static void getGrade(String comicID,
                                UserApi.ResultCallback responseListener,
                                String tag) {
        UserInfo userInfo = AccountUtils.getCurrentUser();
        if (!StringUtils.isEmptyValue(comicID) && userInfo != null) {
            Map<String, String> headers = getUserAgentHeaders();
            headers.put("Authorization", "token "
                    + (TextUtils.isEmpty(userInfo.token) ? AccountUtils.getToken() : userInfo.token));
            UserApi.sendRequest(
                    0,
                    getPeopleUrl().append(userInfo.id)
                            .append("/comicscoring")
                            .append(ApiConfig.buildQuery(new String[0]))
                            .append("&comic_id=")
                            .append(comicID).toString(),
                    null,
                    responseListener,
                    headers,
                    "getGrade url",
                    tag);
        }
    }

    /**
     * Builds a newest-first list URL under member/<current user id>/<type> without sending it. It
     * returns null when nobody is signed in, and type is appended as it is.
     */
    public static String getMemberCommentsUrl(String type) {
        UserInfo userInfo = AccountUtils.getCurrentUser();
        return userInfo == null
                ? null
                : getMemberUrl().append(userInfo.id)
                .append("/")
                .append(type)
                .append(ApiConfig.buildQuery(new String[0]))
                .append("&ordering=-dt_created")
                .toString();
    }

    /**
     * Lists the comments of member id, newest first. For a user with a token and a positive id,
     * both an Authorization header and a userstamp are added; otherwise only the User-Agent header
     * goes.
     */
    public static void getUserComments(int id, UserApi.ResultCallback responseListener, String tag) {
        if (id != 0) {
            Map<String, String> headers = getUserAgentHeaders();
            UserInfo userInfo = AccountUtils.getCurrentUser();
            StringBuilder builder = getMemberUrl();
            builder.append(id);
            builder.append("/comment");
            builder.append(ApiConfig.buildQuery(new String[0]));
            builder.append("&ordering=-dt_created");
            if (userInfo != null && !TextUtils.isEmpty(userInfo.token) && userInfo.id > 0) {
                headers.put("Authorization", "token " + (TextUtils.isEmpty(userInfo.token) ? AccountUtils.getToken() : userInfo.token));
                builder.append("&userstamp=")
                        .append(StringUtils.makeKey(String.valueOf(userInfo.id), userInfo.token));
            }

            UserApi.sendRequest(
                    0,
                    builder.toString(),
                    null,
                    responseListener,
                    headers,
                    "getUserCommentsList url",
                    tag);
        }
    }

    /**
     * A new builder is made on each call, so the path helpers below can append to it without
     * touching other requests. For example, getOpusUrl yields scheme + host + "/" + commentApiPath
     * + "/opus/".
     */
    public static StringBuilder getBaseUrl() {
        return new StringBuilder()
                .append(ApiConfig.scheme)
                .append(ApiConfig.host)
                .append("/")
                .append(ApiConfig.commentApiPath);
    }

    public static StringBuilder getOpusUrl() {
        return getBaseUrl().append("/opus/");
    }

    public static StringBuilder getMemberCommentUrl() {
        return getBaseUrl().append("/member_comment/");
    }

    public static StringBuilder getMemberReplyUrl() {
        return getBaseUrl().append("/member_reply/");
    }

    public static StringBuilder getMemberUrl() {
        return getBaseUrl().append("/member/");
    }

    /**
     * Uses peopleApiPath in place of commentApiPath. In this class only the two grade calls build
     * on it.
     */
    public static StringBuilder getPeopleUrl() {
        return new StringBuilder()
                .append(ApiConfig.scheme)
                .append(ApiConfig.host)
                .append("/")
                .append(ApiConfig.peopleApiPath)
                .append("/people/");
    }

    /**
     * Returns a new mutable map on each call, so each sender can add Authorization to it without
     * affecting other requests.
     */
    public static Map<String, String> getUserAgentHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("User-Agent", ApiConfig.getUserAgent(ComicKongApp.getInstance()));
        return headers;
    }

    /**
     * type and objectId identify the locally stored comment for CommentDao. objectId is also used
     * as the comic id in the URL.
     */
    public static void submitCommentAndCache(final int type, final String objectId, Comment comment, String tag) {
        submitComment(objectId, comment,
                new UserApi.ResultCallback() {
                    @Override
                    public void onSuccess(String s) {
                        // Comment.parse turns the response text into a Comment, which cacheComment
                        // passes to CommentDao.deleteComment together with objectId and type.
                        cacheComment(type, objectId, true, Comment.parse(s));
                    }

                    @Override
                    public void onComplete(UserApi.ApiResponse response) {
                        // Calls cacheComment with isSuccess false and no comment, so
                        // CommentDao.markSendFailed flags the stored entry.
                        cacheComment(type, objectId, false, null);
                    }
                }, tag);
    }

    /**
     * Only the success branch uses comment. The failure branch ignores it, which is why onComplete
     * can pass null.
     */
    public static void cacheComment(int type, String objectId, boolean isSuccess, Comment comment) {
        if (isSuccess) {
            CommentDao.deleteComment(objectId, type, comment);
        } else {
            CommentDao.markSendFailed(objectId, type);
        }
    }

    /**
     * Does nothing without a FragmentManager. A null or empty title or button leaves the matching
     * setter uncalled, which is how showDefaultConfirmDialog gets the fragment's own texts.
     */
    public static void showConfirmDialog(FragmentManager fm,
                                         ComicConfirmFragment.ConfirmCallback callback,
                                         String title,
                                         String button) {
        if (fm != null) {
            ComicConfirmFragment fragment = new ComicConfirmFragment();
            if (!TextUtils.isEmpty(title)) {
                fragment.setTitle(title);
            }
            if (!TextUtils.isEmpty(button)) {
                fragment.setButtonText(button);
            }
            fragment.setConfirmCallback(callback);
            // The fragment is added under the tag "confirm dialog".
            fragment.show(fm, "confirm dialog");
        }
    }

    public static void showDefaultConfirmDialog(FragmentManager fm,
                                                ComicConfirmFragment.ConfirmCallback callback) {
        showConfirmDialog(fm, callback, null, null);
    }

    public static void showReportConfirmDialog(FragmentManager fm,
                                               ComicConfirmFragment.ConfirmCallback callback) {
        // Sets a fixed title and button text for confirming a report.
        showConfirmDialog(fm, callback, "(｡˘•ε•˘｡)不要举报我啊", "举报");
    }
}
