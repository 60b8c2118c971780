/*
 * Stand-in for Umeng's feedback SDK (com.umeng.fb.fragment.FeedbackFragment), a vendor jar that is
 * not served. Shows the replies of one conversation kept on the device (com.umeng.fb.FeedbackAgent).
 */
package com.umeng.fb.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

public class FeedbackFragment extends Fragment {

	private static final String ARG_ID = "conversation_id";

	private ArrayAdapter<String> adapter;

	public static FeedbackFragment newInstance(String conversationId) {
		FeedbackFragment fragment = new FeedbackFragment();
		Bundle args = new Bundle();
		args.putString(ARG_ID, conversationId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only a plain list of reply texts is built here, with no box to type a reply and no send
		// button, unlike the SDK's fragment, which lets the user write and send replies.
		ListView listView = new ListView(getActivity());
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1);
		listView.setAdapter(adapter);
		refresh();
		return listView;
	}

	/** Reloads the replies of the conversation. */
	public void refresh() {
		if (adapter == null || getActivity() == null) {
			return;
		}
		String id = getArguments() == null ? null : getArguments().getString(ARG_ID);
		FeedbackAgent agent = new FeedbackAgent(getActivity());
		Conversation conversation = id == null ? agent.getDefaultConversation() : agent.getConversationById(id);
		adapter.clear();
		for (Reply reply : conversation.getReplyList()) {
			adapter.add(reply.content);
		}
		adapter.notifyDataSetChanged();
	}
}
