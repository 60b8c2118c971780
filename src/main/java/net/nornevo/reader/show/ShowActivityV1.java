/*
 * Full-screen activity that shows images in a CustomGallery and chooses the gallery adapter from
 * the intent's mode extra: an array of picture paths, a folder path, or a parsed package file. It
 * listens to gallery touches to resize the selected item with a two-finger pinch, and returns
 * false so the gallery still handles each event. Screen size is stored in static fields once the
 * views are set up.
 */
package net.nornevo.reader.show;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.ScaleAnimation;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Toast;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.file.PackageFile;

public class ShowActivityV1 extends Activity implements View.OnTouchListener {

	public static int screenWidth;
	public static int screenHeight;
	private CustomGallery gallery;
	private static final int ALBUM_MODE = 0;
	private static final int FOLDER_MODE = 1;
	private static final int PACKAGE_MODE = 2;
	public int mode = 0;
	float lastDistance = 0;
	GestureDetector gestureDetector;
	GalleryGestureListener gestureListener;
	float scale = 1.0f;
	ImageView pagePrompt;
	float distance;
	boolean pinching;


	/**
	 * Straight-line distance between the first two pointers, so the event must hold at least two;
	 * pointers 30 px apart in x and 40 px in y give 50.
	 */
	private float getFingerDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);

		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * The gallery is looked up before getModeAndData because that method sets its adapter.
	 */
	private void initViews() {
		gestureListener = new GalleryGestureListener(this);
		gestureDetector = new GestureDetector(this, gestureListener);

		pagePrompt = (ImageView) findViewById(R.id.page_prompt);
		pagePrompt.setVisibility(View.VISIBLE);
		pagePrompt.setClickable(true);
		pagePrompt.setFocusable(true);
		pagePrompt.setOnClickListener(new PagePromptClickListener(this));

		gallery = (CustomGallery) findViewById(R.id.my_gallery);
		gallery.setVerticalFadingEdgeEnabled(false);
		gallery.setHorizontalFadingEdgeEnabled(false);
		gallery.setOnTouchListener(this);

		ComicKongApp app = (ComicKongApp) getApplication();
		if (app.isHighResolution()) {
			setupHighRes();
		} else {
			setupLowRes();
		}

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		getModeAndData(extras);

		ShowActivityV1.screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
		ShowActivityV1.screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
	}



	private void getModeAndData(Bundle extras) {
		// A missing mode extra reads as 0, which selects album mode.
		int mode = extras.getInt("mode");
		String path = extras.getString("fileName");

		this.mode = mode;

		switch (mode) {
		case ALBUM_MODE:
			String[] picList = extras.getStringArray("picList");
			if (picList.length == 0) {
				finish();
			}
			gallery.setAdapter(new StringArrayAdapter(this, picList));
			break;
		case FOLDER_MODE:
			ComicKongApp.log("in function getModeAndData,get path: " + path);
			if (path == null) {
				finish();
			}
			gallery.setAdapter(new FileListAdapter(this, path));
			break;
		case PACKAGE_MODE:
			ComicKongApp.log("GalleryActivityV1path is: " + path);

			PackageFile packageFile = new PackageFile(path);
			if (!packageFile.parse()) {
				Toast.makeText(this, "parse package file  failed.",
						Toast.LENGTH_LONG).show();
				finish();
			}

			if (!(packageFile.getCount() > 0)) {
				Toast.makeText(this, "parse package file  failed.",
						Toast.LENGTH_LONG).show();
				finish();
			}
			gallery.setAdapter(new PackageAdapter(this, packageFile.entries));
			break;

		}
	}

	private void setupHighRes() {

	}

	private void setupLowRes() {

	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.gallery_page_1);
		this.initViews();

	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_MASK strips the pointer index, so a second finger's down and up events match
		// these cases.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// The distance when the second finger touches becomes the baseline; pinching starts
			// only if the fingers are more than 5 px apart.
			lastDistance = getFingerDistance(event);
			if (lastDistance > 5f)
				pinching = true;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			pinching = false;
			break;

		case MotionEvent.ACTION_UP:
			break;

		case MotionEvent.ACTION_MOVE:
			if (pinching) {
				distance = getFingerDistance(event);
				if (distance < 5f)
					break;
				float diff = distance - lastDistance;
				if (diff == 0)
					break;
				// Changes of 5 px or less are ignored and lastDistance stays put, so small moves
				// add up until a step is taken.
				if (Math.abs(diff) > 5.0f) {
					// Example: a change from 200 to 285.4 px is a diff of 85.4, giving a diffRate
					// of about 0.1; scale 1.0 becomes about 1.1, and the selected view is set to
					// 528 by 939.
					float diffRate = diff / 854.0f;
					ScaleAnimation sa = new ScaleAnimation(scale, scale + diffRate, scale, scale + diffRate, 1, 0.5f, 1, 0.5f);
					sa.setDuration(100);
					sa.setFillAfter(true);
					sa.setFillEnabled(true);
					scale += diffRate;
					View sv = gallery.getSelectedView();
					sv.setLayoutParams(new Gallery.LayoutParams((int) (scale * 480), (int) (scale * 854)));
					lastDistance = distance;
				}
			}

			break;
		}

		// Returning false lets the gallery process the event as usual.
		return false;
	}
}
