/*
 * One guide page: an image or a ready fragment, plus extra dots the indicator draws while this
 * page is current.
 */
package net.nornevo.reader.guide;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class GuidePage {
	public List<GuideDot> dots = new ArrayList<GuideDot>();
	public Drawable image;
	public Fragment fragment;
	
}
