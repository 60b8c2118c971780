/*
 * Title bar fragment that inflates fragment_title, wires the left, right, second-right, text and
 * search views, and offers setters for icons, listeners, text and visibility. Left-area taps
 * navigate back: they restore the last saved page from MainActivity's stack, open its drawer when
 * that stack is empty, or call onBackPressed in other hosts. Right-area taps are forwarded to the
 * right button's own listener. The bar's visibility survives recreation through the "isVisible"
 * flag, and a FileManagerActivity host gets a refresh button.
 */
package net.nornevo.reader.fragment;

import android.animation.LayoutTransition;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.R;
import net.nornevo.reader.file.FileManagerActivity;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.base.SavedFragment;
import net.nornevo.reader.utils.AnalyticsEvents;
import net.nornevo.reader.utils.AppUtils;

public class TitleFragment extends Fragment implements OnClickListener {
	private ViewGroup leftLayout;
	private ViewGroup rightLayout;
	private ViewGroup rightSecondLayout;
	private ImageView leftButton;
	private ImageView rightButton;
	private ImageView rightSecondButton;
	private TextView titleView;
	private TextView rightText;
	private RelativeLayout searchLayout;
	private LayoutTransition layoutTransition;
	private View rootView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_title, container, false);
		
		bindViews(rootView);
		
		// Only a restored fragment changes visibility; a new one keeps what the layout declares.
		if (savedInstanceState != null) {
			boolean visible = savedInstanceState.getBoolean("isVisible");
			rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		
		return rootView;
	}
	
	/**
	 * The left button and left layout both route to onClick, so a tap anywhere in that area
	 * navigates. rightButton gets no listener here, so right-area taps do nothing until
	 * setRightButton gives it one.
	 */
	private void bindViews(View v) {
		leftButton = (ImageView) v.findViewById(R.id.btn_left);
		leftButton.setOnClickListener(this);
		
		leftLayout = (ViewGroup) v.findViewById(R.id.lyt_left);
		leftLayout.setOnClickListener(this);
		
		rightButton = (ImageView) v.findViewById(R.id.btn_right);
		
		rightLayout = (ViewGroup) v.findViewById(R.id.lyt_right);
		rightLayout.setOnClickListener(this);
		
		rightSecondButton = (ImageView) v.findViewById(R.id.btn_right_second);
		
		rightSecondLayout = (ViewGroup) v.findViewById(R.id.lyt_right_second);
		rightSecondLayout.setOnClickListener(this);
		
		titleView = (TextView) v.findViewById(R.id.lbl_title);
		titleView.setText(getActivity().getTitle());
		
		rightText = (TextView) v.findViewById(R.id.text_right);
		rightText.setOnClickListener(this);
		
		searchLayout = (RelativeLayout) v.findViewById(R.id.btn_search);
		// The listener casts the host to MainActivity, so this view may only be shown there.
		searchLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).addPageById(PageType.SEARCH.getCode());
			}
		});
		
		setupLayoutTransition();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final FragmentActivity activity = getActivity();
		// This runs after onCreateView has bound the views, so rightButton is ready for
		// setRightButton.
		if (activity instanceof FileManagerActivity) {
			setRightButton(R.drawable.btn_title_file_flilter_selector, new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((FileManagerActivity)activity).refresh();
				}
			});
		}
	}
	
	/**
	 * One transition shared by the three button groups animates their children appearing and
	 * disappearing over 200 ms.
	 */
	private void setupLayoutTransition() {
		layoutTransition = new LayoutTransition();
		leftLayout.setLayoutTransition(layoutTransition);
		rightSecondLayout.setLayoutTransition(layoutTransition);
		rightLayout.setLayoutTransition(layoutTransition);
		layoutTransition.setDuration(200);
	}
	
	/**
	 * Replaces only the button's listener; taps on leftLayout around it still reach onClick and
	 * its default navigation.
	 */
	public void setLeftButton(int imageId, OnClickListener listener) {
		leftButton.setImageResource(imageId);
		leftButton.setOnClickListener(listener);
	}
	
	public void setLeftButtonImage(int imageId) {
		leftButton.setImageResource(imageId);
	}
	
	public void setLeftButtonDrawable(Drawable drawable) {
		leftButton.setImageDrawable(drawable);
	}
	
	/**
	 * Also shows the button, which onClick requires before it forwards right-area taps to this
	 * listener.
	 */
	public void setRightButton(int imageId, OnClickListener listener) {
		rightButton.setVisibility(View.VISIBLE);
		rightButton.setImageResource(imageId);
		rightButton.setOnClickListener(listener);
	}
	
	public void setRightSecondButton(int imageId, OnClickListener listener) {
		rightSecondButton.setVisibility(View.VISIBLE);
		rightSecondButton.setImageResource(imageId);
		rightSecondButton.setOnClickListener(listener);
	}
	
	public void setRightButtonImage(int imageId) {
		rightButton.setImageResource(imageId);
	}
	
	public void setRightButtonVisible(boolean visible) {
		rightButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public void setRightSecondButtonVisible(boolean visible) {
		rightSecondButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Hiding the button also disables taps on leftLayout, since onClick checks the button's
	 * visibility first.
	 */
	public void setLeftButtonEnabled(boolean enabled) {
		leftButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
		leftButton.setClickable(enabled);
	}
	
	public void setRightButtonsClickable(boolean clickable) {
		rightButton.setClickable(clickable);
		rightLayout.setClickable(clickable);
	}
	
	public void setTitle(String title) {
		titleView.setText(title);
	}
	
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}
	
	public void setTitleRes(int resId) {
		titleView.setText(resId);
	}
	
	public void setRightTextVisible(boolean visible) {
		rightText.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public void setRightText(int resId, OnClickListener listener) {
		rightText.setVisibility(View.VISIBLE);
		rightText.setText(resId);
		rightText.setOnClickListener(listener);
	}

	/**
	 * The search box replaces the title and both right groups; the left group keeps its state.
	 */
	public void setSearchVisible(boolean visible) {
		searchLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		titleView.setVisibility(visible ? View.GONE : View.VISIBLE);
		rightSecondLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
		rightLayout.setVisibility(visible ? View.GONE : View.VISIBLE);
	}

	/**
	 * Left-area taps hide the keyboard before navigating; right-area taps call performClick on
	 * rightButton so its listener serves the whole area.
	 */
	@Override
	public void onClick(View v) {
		if (leftButton.getVisibility() == View.VISIBLE && (v == leftLayout || v == leftButton)) {
			AppUtils.hideKeyboard(getActivity());
			FragmentActivity activity = getActivity();
			if (activity instanceof MainActivity) {
				MainActivity mainActivity = (MainActivity)activity;
				List<MainActivity.ComicSavedState> savedStates = mainActivity.getCurrentStack();
				if (savedStates != null && !savedStates.isEmpty()) {
					AnalyticsEvents.trackSavedStateAction(savedStates);
					// Removes the last entry of the list getCurrentStack returned and shows that
					// page rebuilt by PageType; for example, three saved states leave two after
					// one tap.
					MainActivity.ComicSavedState savedState = savedStates.remove(savedStates.size() - 1);
					SavedFragment restoredFragment = PageType.restoreFragment(savedState);
					mainActivity.showFragment(restoredFragment, true, false);
				} else {
					MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickOpenMenu");
					mainActivity.openDrawer();
				}
			} else {
				// If onBackPressed throws IllegalStateException, the activity is finished instead,
				// so the tap still leaves the screen.
				try {
					activity.onBackPressed();
				} catch (IllegalStateException e) {
					e.printStackTrace();
					activity.finish();
				}
			}
		} else if (rightButton.getVisibility() == View.VISIBLE && (v == rightLayout || v == rightButton)) {
			rightButton.performClick();
		}
	}
	
	public void setRootVisible(boolean visible) {
		rootView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// A bar whose view was never created saves false, so it comes back hidden.
		outState.putBoolean("isVisible", rootView != null && rootView.getVisibility() == View.VISIBLE);
	}
}
