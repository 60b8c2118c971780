/*
 * Stand-in for Umeng's feedback SDK (com.umeng.fb.SyncListener), a vendor jar that is not served.
 * Told what a conversation sync sent and received.
 */
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

public interface SyncListener {

	void onSendUserReply(List<Reply> replyList);

	void onReceiveDevReply(List<Reply> replyList);
}
