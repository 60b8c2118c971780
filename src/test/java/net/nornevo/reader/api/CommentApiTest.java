/*
 * Signs in an account, then sends a comment, a reply and a grade through CommentApi and reads each
 * one back through the list, replies and grade requests. The checks are that ids and text match.
 */
package net.nornevo.reader.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.api.result.CommentsListResult;
import net.nornevo.reader.model.comment.Comment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Comment, reply and grade requests as the comic details pages send them; lists are read as
 * CommentsListResult and single answers with Comment.parse, as those pages do.
 */
@RunWith(RobolectricTestRunner.class)
public class CommentApiTest extends ApiTestSupport {

    @Test
    public void commentThenReplyShowInTheirLists() throws Exception {
        signIn("mika@reader.example", "mika123456");

        Comment comment = new Comment();
        comment.setComment("画风很好，期待更新");
        Answer sent = new Answer();
        CommentApi.submitComment("101", comment, sent, "test");
        // An id above zero shows that the server assigned one to the new comment.
        Comment posted = Comment.parse(sent.body());
        assertTrue(posted.getId() > 0);
        assertEquals("画风很好，期待更新", posted.getComment());

        Answer list = new Answer();
        CommentApi.getComicComments("101", list, "test");
        CommentsListResult page = ComicKongApp.getInstance().getObjectMapper()
                .readValue(list.body(), CommentsListResult.class);
        boolean listed = false;
        for (Comment c : page.getResults()) {
            // Scans the whole page with no early exit; listed becomes true if any id matches.
            listed |= c.getId() == posted.getId();
        }
        assertTrue(listed);

        Answer reply = new Answer();
        CommentApi.submitReply(posted.getId(), 0, "同意", reply, "test");
        assertEquals("同意", Comment.parse(reply.body()).getReply());

        Answer replies = new Answer();
        // The replies URL is built from the posted comment's id; exactly one reply is expected.
        CommentApi.getComicCommentsByUrl(CommentApi.getRepliesUrl(posted.getId()), replies, "test");
        CommentsListResult replyPage = ComicKongApp.getInstance().getObjectMapper()
                .readValue(replies.body(), CommentsListResult.class);
        assertEquals(1, replyPage.getResults().size());
        assertEquals("同意", replyPage.getResults().get(0).getReply());
    }

    @Test
    public void gradeIsKeptPerUser() throws Exception {
        signIn("leo@reader.example", "leo123456");

        Answer graded = new Answer();
        CommentApi.submitGrade("102", 4, graded, "test");
        // Waits for the grade and fails on an error before reading it back, so getGrade cannot run
        // ahead of the submit.
        graded.body();

        Answer grade = new Answer();
        CommentApi.getGrade("102", grade, "test");
        assertEquals(4, new JSONObject(grade.body()).optInt("scoring"));
    }
}
