package net.nornevo.reader.main.navigations.comicdetails;

import net.nornevo.reader.main.BaseFragment;
import net.nornevo.reader.main.MainActivity.ComicSavedState;
import net.nornevo.reader.main.base.ComicDetailsTabAlt;
import net.nornevo.reader.main.base.UserInfoTab;

/**
 * 网络漫画详情页访问页面
 */

public abstract class ComicDetailsPage extends BaseFragment {

    /**
     * Type 1 builds the page through ComicDetailsTabAlt; any other type builds a user-info tab. In both
     * cases state.pageId selects the page and is also kept as its index.
     */
    public static ComicDetailsPage create(ComicSavedState state, int type) {
        ComicDetailsPage page = null;
        if (type == PAGETYPE.S) {
            page = ComicDetailsTabAlt.createFragment(state.pageId);
        } else {
            page = UserInfoTab.createTab(state.pageId);
        }
        page.setPageIndex(state.pageId);
        if (state != null) {
            // Saved state and arguments are applied here, before the page is added. A fragment
            // accepts initial saved state only while it is not yet added.
            if (state.fragmentState != null) {
                page.setInitialSavedState(state.fragmentState);
            }
            if (state.args != null) {
                page.setArguments(state.args);
            }
        }
        return page;
    }

    /**
     * Defaults to the ComicDetailsTabAlt route, type 1.
     */
    public static ComicDetailsPage create(ComicSavedState state) {
        return create(state, PAGETYPE.S);
    }

    /********************* 静态变量声明start ********************/

    private static class PAGETYPE {
        private static final int S = 1;
    }

    /********************* 静态变量声明end **********************/

    public abstract void setUserVisible(boolean value);
}
