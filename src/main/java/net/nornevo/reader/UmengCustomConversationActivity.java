/*
 * Hosts the feedback fragment for the conversation id passed in the intent, inside a custom layout
 * whose back button closes the activity.
 */
package net.nornevo.reader;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;

import com.umeng.fb.fragment.FeedbackFragment;

public class UmengCustomConversationActivity extends FragmentActivity {

	private FeedbackFragment feedbackFragment;
	
	private ImageButton backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.umeng_custom_fb_conversation_activity);
		
		backButton = (ImageButton)findViewById(R.id.umeng_fb_back);
		
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UmengCustomConversationActivity.this.finish();
			}
		});
		

		// The fragment is added only on first creation; after recreation the fragment manager has
		// already restored it, so it is looked up instead of being added twice.
		if (savedInstanceState == null) {
			feedbackFragment = FeedbackFragment.newInstance(getIntent().getStringExtra("conversation_id"));
			getSupportFragmentManager().beginTransaction()
					.add(R.id.umeng_fb_container, feedbackFragment).commitAllowingStateLoss();
		} else {
			feedbackFragment = (FeedbackFragment) getSupportFragmentManager().findFragmentById(R.id.umeng_fb_container);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A new intent to this running activity only refreshes the existing fragment; the intent's
		// extras aren't read.
		feedbackFragment.refresh();
	}

}
