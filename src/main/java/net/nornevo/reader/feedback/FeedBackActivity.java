/*
 * Shows the user's feedback conversation from the Umeng feedback library as a chat list, and sends
 * new messages from the input box. onCreate builds the list from the default conversation,
 * dropping repeated reply ids, then starts a sync. Each sync callback appends the replies it gets
 * to the same list the adapter reads and refreshes the view. The adapter puts a fixed greeting row
 * in front of the replies and picks a developer or user layout for each row. The header's left
 * button closes the screen and the right one opens a contact dialog.
 */
package net.nornevo.reader.feedback;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;

import java.util.ArrayList;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.ThemeActivity;
import net.nornevo.reader.ui.ContactDialogFragment;
import net.nornevo.reader.utils.Logger2;

public class FeedBackActivity extends ThemeActivity {
	
	/**
	 * This is the same list object the adapter holds, so additions from sync callbacks appear
	 * after notifyDataSetChanged.
	 */
	private List<Reply> replies;
	private ListView listView;
	private EditText contentInput;//评论文字框
	private ImageView sendButton;//回复确定按钮
	//头部控件
    private RelativeLayout leftButton;//返回
    private RelativeLayout rightButton;//联系客服按钮
	private Conversation conversation;
	private FeedbackAgent feedbackAgent;
	private FeedbackAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		
		listView = (ListView) findViewById(R.id.feedbacklistview);
		contentInput = (EditText)findViewById(R.id.umeng_fb_send_content);
		sendButton = (ImageView)findViewById(R.id.fd_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				sendReply();
			}
		});
		
		//activity头部控件的初始化
        leftButton = (RelativeLayout)findViewById(R.id.comic_details_title_left);
        leftButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				finish();
			}
        	
        });
        
        rightButton = (RelativeLayout)findViewById(R.id.comic_details_title_right);
        rightButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				ContactDialogFragment dialogFragment = new ContactDialogFragment();
				dialogFragment.show(getSupportFragmentManager(), "linkmanDialog");
			}
        	
        });
        
        // The agent must exist before the default conversation is taken from it; every later send
        // and sync goes through that conversation.
        feedbackAgent = new FeedbackAgent(this);
        
		// 同步对话
		feedbackAgent.sync();
        // 获得默认的对话对象
		conversation = feedbackAgent.getDefaultConversation();
		
		replies = new ArrayList<Reply>();
		
		/*
		 * 过滤重复的评论
		 */
		if (conversation.getReplyList() != null) {
			// A reply is dropped only when its id equals, ignoring case, the id just before it, so
			// only adjacent repeats are removed. The empty start value lets the first reply
			// through.
			String temp = "";
			for (int i = 0; i< conversation.getReplyList().size();i++) {
				String reply_id = this.conversation.getReplyList().get(i).reply_id;
				if (!temp.equalsIgnoreCase(reply_id)) {
					replies.add( this.conversation.getReplyList().get(i));
				}
				temp = reply_id;
			}
		}
		
		adapter  = new FeedbackAdapter(replies);
		listView.setAdapter(adapter);
		
		// Syncs once on open so replies not yet held locally are appended.
		syncReplies();
	}
	
	public void sendReply() {
        final String content = contentInput.getText().toString();
        // Empty text only shows a toast and sends nothing.
        if(TextUtils.isEmpty(content)){
            Toast.makeText(this, R.string.reply_no_empty, Toast.LENGTH_SHORT).show();
        }else{
            //隐藏输入法
        	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        	// Flips the soft keyboard's visibility, closing it if it is open from typing.
        	imm.toggleSoftInput(0, 0);
            contentInput.setText(null);
            // The reply is added to the conversation before the sync that sends it; the sync
            // callback then appends the sent reply to the list.
            conversation.addUserReply(content);
            syncReplies();
            scrollToBottom();
        }
    }
    
    private void scrollToBottom(){
        // Posted to run on a later pass of the UI thread. The count is always at least 1 because
        // of the greeting row, so the index is never negative.
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(adapter.getCount()-1);
            }
        });
    }
    
	/**
	 * Sends pending user replies and fetches developer replies. Both callbacks log each reply and
	 * append the whole batch to replies without checking for duplicates.
	 */
	private void syncReplies(){
        conversation.sync(new SyncListener(){
        	 @Override
             public void onSendUserReply(List<Reply> replyList) {
        		 for (int i = 0;i<replyList.size();i++) {
 					Logger2.e("jdoe", "onSendUserReply reply-"+replyList.get(i).reply_id+"=="+replyList.get(i).content);
 				}
                 replies.addAll(replyList);
                 adapter.notifyDataSetChanged();
             }

             @Override
             public void onReceiveDevReply(List<Reply> replyList) {
            	 for (int i = 0;i<replyList.size();i++) {
     					Logger2.e("jdoe", "onReceiveDevReply reply-"+replyList.get(i).reply_id+"=="+replyList.get(i).content);
     				}
            	 replies.addAll(replyList);
            	 adapter.notifyDataSetChanged();
             }
        });
    }
	
	/**
	 * Row 0 is a fixed default message; row n shows replies[n-1].
	 */
	class FeedbackAdapter extends BaseAdapter{
        List<Reply> replies;
        public FeedbackAdapter(List<Reply> replies){
            this.replies = replies;
        }
        @Override
        public int getCount() {
            // One extra row for the greeting, so three replies give four rows and a null list
            // still gives the greeting.
            return replies == null ? 1 : replies.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public int getItemViewType(int position) {
            // Type 0 is the developer layout, used for the greeting and any reply whose type is
            // dev_reply; every other reply is type 1, the user layout.
            if(position == 0){
                return 0;
            }else{
                Reply reply = replies.get(position - 1);
                return reply.type.equals("dev_reply") ? 0 : 1;
            }
        }

        @Override
        public int getViewTypeCount() {
            // With two types, the list only hands back recycled views of the same layout.
            return 2;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            ReplyViewHolder holder;
            int type = getItemViewType(position);
            // A fresh view is inflated for its type and given a holder; recycled views already
            // carry a holder in their tag.
            if(view == null) {
            	switch (type) {
                case 0:
                    view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.feedback_item_dev, null);
                    break;
                case 1:
                    view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.feedback_item_user, null);
                    break;
                default:
                    view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.feedback_item_dev, null);
                    break;
            }
            	holder = new ReplyViewHolder(view);
            	view.setTag(holder);
            }else{
            	holder = (ReplyViewHolder) view.getTag();
            }
            
            if(position == 0){
                holder.contentView.setText(getString(R.string.umeng_fb_reply_content_default));
                // Clears any date text a recycled view may still hold.
                holder.dateView.setText(null);
            }else{
                Reply devReply = replies.get(position - 1);
                holder.contentView.setText(devReply.content);
                // created_at goes through formatTimestamp, so a same-day reply reads as relative
                // time and an unparsable timestamp leaves the date blank.
                holder.dateView.setText(DateFormatter.formatTimestamp(getApplicationContext(), devReply.created_at));
			}
            
            // Dates show only on rows 0, 5, 10 and so on; row 5 is the fifth reply. Visibility is
            // set both ways because views are recycled.
            if (position % 5 ==0){
				holder.dateView.setVisibility(View.VISIBLE);
				
			}else{
				holder.dateView.setVisibility(View.GONE);
			}
            
            return view;
        }
		
        /**
         * Caches the two text views so getView does not look them up on every bind.
         */
        class ReplyViewHolder {
	        
	        public TextView contentView;
	        public TextView dateView;
	
	        public ReplyViewHolder(View itemView) {
	            contentView = (TextView)itemView.findViewById(R.id.umeng_fb_reply_content);
	            dateView = (TextView)itemView.findViewById(R.id.umeng_fb_reply_date);
	        }
	    }
    }
}
