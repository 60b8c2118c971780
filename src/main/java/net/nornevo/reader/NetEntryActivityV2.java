/*
 * Shows a sliding category menu beside a body area that holds one comic list fragment at a time.
 * Setup fills the menu from AppConfig.categories and loads the categories in the background if
 * they are still null. It builds one image loader with memory and disk caches and places a first
 * list fragment in the body. Picking a category swaps in a new fragment for that category, and
 * every fragment shares the same loader.
 */
package net.nornevo.reader;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.AdapterView;
import android.widget.ListView;

import net.nornevo.reader.b.BookImageLoader;
import net.nornevo.reader.b.CacheOptions;
import net.nornevo.reader.b.DiskCacheFactory;
import net.nornevo.reader.b.DisplayUtils;
import net.nornevo.reader.f.AppConfig;
import net.nornevo.reader.ui.SlidingMenuView;

public class NetEntryActivityV2 extends FragmentActivity {

    SlidingMenuView slidingMenu;
    private ListView categoryList;
    /**
     * Despite its name, this field holds the image loader shared by every ComicListFragment
     * created here, not the adapter of the category list.
     */
    private BookImageLoader categoryAdapter;

    AdapterView.OnItemClickListener categoryClickListener = new CategoryItemClickListener(this);

    private void initViews() {
        slidingMenu = (SlidingMenuView)findViewById(R.id.sliding_menu_view);
        categoryList = (ListView)findViewById(R.id.cat_list);
        categoryList.setOnItemClickListener(categoryClickListener);
        categoryList.setAdapter(new CategoryAdapter2(this));

        categoryAdapter = new BookImageLoader(this, 180, 240);
        CacheOptions cacheOptions = new CacheOptions(".thumbs");
        // A third of the memory class, in bytes
        cacheOptions.memCacheSize = 1048576 * DisplayUtils.getMemoryClass(this) / 3;
        categoryAdapter.setLoadingImage(AppConfig.loadingImage);
        categoryAdapter.setImageCache(DiskCacheFactory.createCache(this, cacheOptions));
        loadCategories();
        showBodyFragment();
    }

    private void showBodyFragment() {
        FragmentManager fManager = getSupportFragmentManager();
        FragmentTransaction fTransaction = fManager.beginTransaction();
        ComicListFragment comicListFragment = new ComicListFragment(categoryAdapter, "\u6f2b\u753b\u63a7");
        fTransaction.replace(R.id.sliding_body, comicListFragment);
        fTransaction.commit();
    }

    /**
     * Starts a CategoryLoadTask only while AppConfig.categories is null, so categories that are
     * already loaded are reused.
     */
    private void loadCategories() {
        if(AppConfig.categories == null){
            new CategoryLoadTask(this).execute(new Void[0]);
        }
    }

    /**
     * Relies on the list's adapter being the CategoryAdapter2 set in initViews.
     */
    final void refreshCategoryAdapter() {
        ((CategoryAdapter2)categoryList.getAdapter()).notifyDataSetChanged();
    }

    public void toggleSlidingMenu() {
        if(slidingMenu.isOpen()){
            slidingMenu.close();
        } else {
            slidingMenu.open();
        }
    }

    /**
     * AppConfig.categories must already be loaded and index must be a valid position. A null entry
     * leaves the current fragment in place. replace removes the previous fragment from
     * sliding_body.
     */
    protected void showCategoryFragment(int index) {
        if(AppConfig.categories.get(index) != null){
            FragmentManager fManager = getSupportFragmentManager();
            FragmentTransaction fTransaction = fManager.beginTransaction();
            ComicListFragment comicListFragment = new ComicListFragment(categoryAdapter, ((CategoryItem)AppConfig.categories.get(index)).name);
            fTransaction.replace(R.id.sliding_body, comicListFragment);
            fTransaction.commit();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.page_with_slider);
        initViews();
    }


}
