/*
 * Base for pages under the activity's title bar. When the view is created it resets the title bar,
 * picks the left title icon by whether the page stack is empty, and then calls the subclass's
 * onResumeFragment. Back presses hide the keyboard and pop the last saved page state, restoring it
 * as a fragment.
 */
package net.nornevo.reader.main;

import android.os.Bundle;
import android.view.View;

import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.main.MainActivity.ComicSavedState;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.main.paging.PageIndexer;
import net.nornevo.reader.utils.AppUtils;
import net.nornevo.reader.utils.NightModeUtils;

public abstract class TitleBarFragment extends BaseFragment implements PageIndexer {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        resetTitleBar();
        // An empty stack marks a top-level page, so the left-button style is used instead of the
        // back style.
        if(mainActivity.isStackEmpty()){
            mainActivity.setTitleText(NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.btn_title_left));
        }else{
            mainActivity.setTitleText(NightModeUtils.getThemeResourceId(mainActivity.getTheme(), R.attr.btn_title_back));
        }
        onResumeFragment();
	}
	
	public void resetTitleBar() {
		mainActivity.setTitleProgressVisible(false);
        mainActivity.setTitleFlag(false);
		mainActivity.setTitleMenuVisible(false);
		mainActivity.setTitleShadowVisible(false);
	}

    /**
     * Called at the end of onViewCreated after the common reset, so subclasses set their own title
     * parts here.
     */
    abstract public void onResumeFragment();
	
	/**
	 * 包含处理框内部事件的全部操作
	 * 1. 关闭键盘
	 * 2. 返回上一页或者其他操作
	 * @return 是否自行处理了事件，若为false，由Activity负责
	 */
	public boolean handleBackPress() {
        AppUtils.hideKeyboard(mainActivity);

        // 先通知内部，以便处理页面内部事件，包括关闭键盘、恢复页面等等
        // 如果是true，代表处理了，不由Activity再动作，如果是false，表示没有处理
        List<ComicSavedState> stack = mainActivity.getCurrentStack();
        if(stack != null && !stack.isEmpty()){
            // Each back press removes one state from the end, so pages return in reverse order of
            // being pushed.
            ComicSavedState saved = stack.remove(stack.size() - 1);
            mainActivity.showFragment(PageType.restoreFragment(saved), true, false);
            return true;
        }
		
		return false;
	}
}
