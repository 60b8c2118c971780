/*
 * Shows a cover image that the user can replace by picking and cropping a picture in another app,
 * and offers buttons that lead to other screens. The cover button starts a GET_CONTENT request
 * whose crop size comes from the screen dimensions held in AppConfig. The cropped bitmap comes
 * back through onActivityResult under request code 5 and is placed into the cover view.
 */
package net.nornevo.reader;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import net.nornevo.reader.f.AppConfig;

public class MineEntryActivity extends FragmentActivity {

	private ImageButton coverButton;
	private ImageView coverView;
	private Button localButton;
	private Button bookmarkButton;

	/**
	 * The crop extras are derived from the shared screen size. For a 480x800 screen the aspect is
	 * 48:80 and the output is 120x200 pixels. With an unset size of 0 every value would be 0,
	 * which is why startImagePick fills the size in first.
	 */
	public static Intent createPickImageIntent() {
		Intent localIntent = new Intent("android.intent.action.GET_CONTENT",
				null);
		localIntent.setType("image/*");
		localIntent.putExtra("crop", "true");
		localIntent.putExtra("aspectX", AppConfig.screenWidth / 10);
		localIntent.putExtra("aspectY", AppConfig.screenHeight / 10);
		localIntent.putExtra("outputX", AppConfig.screenWidth / 4);
		localIntent.putExtra("outputY", AppConfig.screenHeight / 4);
		localIntent.putExtra("return-data", true);
		return localIntent;
	}

	private void initWidgets() {
		this.coverView = ((ImageView) findViewById(R.id.img_main));
		coverButton = (ImageButton) findViewById(R.id.btn_cover);
		coverButton.setOnClickListener(new CoverClickListener(this));
		bookmarkButton = (Button) findViewById(R.id.btn_bookmark);
		bookmarkButton.setOnClickListener(new BookmarkClickListener(this));
		localButton = (Button) findViewById(R.id.btn_local);
		localButton.setOnClickListener(new LocalClickListener(this));
	}

	private void startImagePick() {
		// The crop size depends on the screen size, so make sure it is known
		if (AppConfig.screenWidth == 0) {
			initScreenSize();
		}
		// Request code 5 must match the case handled in onActivityResult.
		startActivityForResult(createPickImageIntent(), 5);
	}

	private void initScreenSize() {

		int width = getWindow().getWindowManager().getDefaultDisplay()
				.getWidth();
		AppConfig.screenHeight = getWindow().getWindowManager().getDefaultDisplay()
				.getHeight();
		AppConfig.screenWidth = width;
	}

	protected void onPickClick() {
		startImagePick();
	}

	protected void openMainPage() {
		startActivity(new Intent(this, MainActivityV2.class));
	}

	protected void openBookmarks() {
		startActivity(new Intent(this, BookMarkActivityV1.class));
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		ComicKongApp.log("MineEntryActivity  return in onActivityResult. "
				+ "requestCode is:" + requestCode + " resultCode is: "
				+ resultCode);
		switch (requestCode) {
		case 5:
		    switch (resultCode) {
		        case RESULT_OK:
		            ComicKongApp.log("MineEntryActivity  onActivityResult OKOKOK!");
		            // The cropped picture arrives as a Bitmap under the "data" extra because the
		            // request set return-data. A missing bitmap leaves the current cover
		            // unchanged.
		            Bundle extras = intent.getExtras();
		            if (extras != null) {
		                Bitmap bitmap = (Bitmap) extras.getParcelable("data");
		                if (bitmap == null) {
		                    break;
		                }
		                // -1 by -1 is MATCH_PARENT in both directions, so the cover fills its
		                // parent, and FIT_CENTER keeps the picture's proportions inside it.
		                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
		                coverView.setLayoutParams(params);
		                coverView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		                coverView.setImageBitmap(bitmap);
		            }
		            break;
		        case RESULT_CANCELED:
		            ComicKongApp.log("MineEntryActivity  onActivityResult canceled!");
		            break;
		    }
		    break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine_entry_page);
		initWidgets();
	}
}
