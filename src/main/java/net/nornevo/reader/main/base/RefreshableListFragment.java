/*
 * Base for tab pages that load several ranked lists at once and must report when all of them are
 * done. resetNavStates marks five rank loads as started and calls the subclass's loadNavigations,
 * and each load reports back through updateNavState. When every tracked entry is finished or
 * error, the parent MainPageFragment stops refreshing and starts its search.
 */
package net.nornevo.reader.main.base;

import java.util.HashMap;
import java.util.Map;

import net.nornevo.reader.main.BaseFragment;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.main.MainPageFragment;
import net.nornevo.reader.main.paging.PageIndexer;
import net.nornevo.reader.main.navigations.LoadResult;
import net.nornevo.reader.utils.Logger2;

public abstract class RefreshableListFragment extends BaseFragment implements PageIndexer{
    
    protected Map<String,LoadResult> navStates = new HashMap<String, LoadResult>();
    
    public static RefreshableListFragment restoreFragment(MainActivity.ComicSavedState state) {
        RefreshableListFragment fragment = NavigationType.createFragment(state.pageId);
        fragment.setPageIndex(state.pageId);
        if (state != null) {
            if (state.fragmentState != null)
                fragment.setInitialSavedState(state.fragmentState);
            if (state.args != null)
                fragment.setArguments(state.args);
        }
        return fragment;
    }
    
    public abstract void loadNavigations();
    
    public synchronized void resetNavStates(){
        // The flag stays true until the last load reports, so a second reset during a refresh does
        // nothing; Coming is not reset here.
        if (!refreshing) {
            refreshing = true;
            navStates.put(RankType.Hot.name(), LoadResult.start);
            navStates.put(RankType.Top_week.name(), LoadResult.start);
            navStates.put(RankType.Top_Month.name(), LoadResult.start);
            navStates.put(RankType.LastUpdate.name(), LoadResult.start);
            navStates.put(RankType.Category.name(), LoadResult.start);
            loadNavigations();
        }

    }
    
    protected boolean refreshing;
    
    public synchronized void updateNavState(RankType key, LoadResult result){
        if(hasActivity()){
            navStates.put(key.name(), result);
            // the refresh ends once every navigation has finished or failed
            boolean needToRefresh = true ;
            // For example, after a reset, updateNavState(Hot, finished) leaves four entries at
            // start, so needToRefresh is false. Only the fifth finished or error report makes it
            // true. Any other rank once put must also reach one of those states.
            for (LoadResult state : navStates.values()) {
                needToRefresh &= state == LoadResult.finished
                        || state == LoadResult.error;
            }
            Logger2.e("needToRefresh", "***************" + needToRefresh
                    + "***************");
            if (needToRefresh) {
                refreshing = false;
                // The parent must be a MainPageFragment or absent; any other parent type fails
                // this cast.
                MainPageFragment parent = (MainPageFragment) getParentFragment();
                if (parent != null) {
                    parent.stopRefresh();
                    parent.startSearch();

                }
            }

        }
    }
    
    public enum RankType {
        Hot, Top_week, Top_Month,LastUpdate, Category,Coming;
        
        /**
         * Returns null after calling fragment.handleError when name is null or matches no constant
         * exactly; names are case-sensitive, so "top_week" fails. Callers must check for null.
         */
        public static RankType parseRank(String name, SavedFragment fragment) {
            try {
                return valueOf(name);
            } catch (Exception e) {
                e.printStackTrace();
                fragment.handleError();
                return null;
            }

        }
    }
}
