package net.nornevo.reader.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.nornevo.reader.R;
import net.nornevo.reader.api.ApiTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;


/**
 * The main screen starts on the home page and its drawer offers the six tabs; picking one shows
 * that page with its title.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ApiTestSupport {

    @Test
    public void startsOnHomeWithSixDrawerTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getCurrentFragment() instanceof MainPageFragment);

        GridView grid = (GridView) activity.findViewById(R.id.fragment_menu_gridView);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            titles.add(((MenuFragment.MenuItem) grid.getAdapter().getItem(i)).title);
        }
        assertEquals(Arrays.asList("首页", "书架", "收藏", "历史", "下载", "设置"), titles);

        // the history tab (index 3)
        grid.performItemClick(null, 3, 3);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.getCurrentFragment() instanceof HistoryFragment);
        assertEquals(3, activity.getCurIndex());
        TextView title = (TextView) activity.findViewById(R.id.lbl_title);
        assertEquals("历史", title.getText().toString());
    }
}
