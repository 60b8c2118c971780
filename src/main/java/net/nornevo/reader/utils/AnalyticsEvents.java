/*
 * Turns UI interactions into analytics events by passing fixed event names to
 * MobclickAgent.onEvent, with the object from ComicKongApp.getInstance() as context. Each static
 * method takes a position, tab index or flag from the caller and walks an if-else chain or switch.
 * It sends at most one event, and an input that no branch matches sends nothing and raises no
 * error. The class keeps no fields, so calls need no particular order, and the only data read
 * beyond the arguments is the last entry of the saved-state list. Comic and animation screens
 * share most methods, with a boolean choosing the comic or animation event name.
 */
package net.nornevo.reader.utils;

import android.widget.AdapterView;
import android.widget.ListView;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

import net.nornevo.reader.ComicKongApp;
import net.nornevo.reader.main.MainActivity;
import net.nornevo.reader.main.base.PageType;
import net.nornevo.reader.ui.GridViewInScroll;

/**
 * Holds only static methods and no fields, so nothing carries over from one call to the next.
 */
public class AnalyticsEvents {
    /**
     * Maps a main-tab index to one event name: 0 to 5 give the home, bookshelf, favourites,
     * history, download and setting events, and 13 gives the login event. Indices 6 through 12,
     * negatives and anything above 13 fall through every branch and send nothing, so a new tab
     * index needs its own branch here before it is counted.
     */
    public static void trackMainTabClick(int index) {
        // Branches are tested in order and stop at the first match; each index appears in only one
        // branch, so reordering them would not change which event is sent.
        if ( index == 0 ) {
            //  主页按钮点击
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickHomeButton");
        } else if ( 1 == index ) {
            //  书架按钮点击
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickBookShelfButton");
        } else if ( 2 == index ) {
            //  收藏按钮点击
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickFavButton");
        } else if ( 3 == index ) {
            //  历史按钮点击
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickHistoryButton");
        } else if ( 4 == index ) {
            //  下载按钮点击
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickDownloadButton");
        } else if ( 5 == index ) {
            //  设置按钮点击
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickSettingButton");
        } else if ( 13 == index) {
            //  登录按钮点击
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickLogInButton");
        }
    }


    /**
     * Treats the last element of the saved-state list as the page being left and reports an event
     * for it. The list must be non-empty: with size 0 the index becomes -1 and get throws. Only
     * the register and user-gender page codes lead to an event; every other pageId sends nothing.
     */
    public static void trackSavedStateAction(List<MainActivity.ComicSavedState> mSavedState) {
        // Example: for a list of three states, size() - 1 is 2, so the third state is read and the
        // first two are ignored; the list itself is not modified.
        MainActivity.ComicSavedState state = mSavedState.get(mSavedState.size() - 1);
        // pageId is compared with the value from PageType.getCode() using ==, so the two must hold
        // the same numeric code; a REGISTER page records the register back-button event.
        if (state.pageId == PageType.REGISTER.getCode()) {
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickRegisterBackButton");
        } else if (state.pageId == PageType.USERSEX.getCode()) {
            // A USERSEX page records the gender-change event; because this is an else-if, a single
            // call sends at most one of the two events.
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "modifyGender");
        }
    }

    /**
     * Sends one hot-word event for positions 0 to 9, choosing the comic or animation name from
     * isComic. The number in the event name is position plus one, so slot 0 is reported as 1;
     * position 10 or higher, or a negative one, sends nothing. Example: position 3 with isComic
     * false reaches the fourth branch and sends animationHotWord4Clicked.
     */
    public static void trackHotWordClick(int position, boolean isComic) {
        // Position is tested in the outer chain and isComic inside each branch, so both kinds
        // share the same ten slots; an eleventh word would need a new branch carrying both names.
        if (position == 0) {
            //  漫画、动画热门搜索词第1位点击
            if (isComic) {
                // Comic name for the first slot; the else below sends the matching animation name.
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotWord1Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotWord1Clicked");
            }
        } else if (1 == position) {
            //  漫画、动画热门搜索词第2位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotWord2Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotWord2Clicked");
            }
        } else if (2 == position) {
            //  漫画、动画热门搜索词第3位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotWord3Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotWord3Clicked");
            }
        } else if (3 == position) {
            //  漫画、动画热门搜索词第4位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotWord4Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotWord4Clicked");
            }
        } else if (4 == position) {
            //  漫画、动画热门搜索词第5位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotWord5Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotWord5Clicked");
            }
        } else if (5 == position) {
            //  漫画、动画热门搜索词第6位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotWord6Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotWord6Clicked");
            }
        } else if (6 == position) {
            //  漫画、动画热门搜索词第7位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotWord7Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotWord7Clicked");
            }
        } else if (7 == position) {
            //  漫画、动画热门搜索词第8位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotWord8Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotWord8Clicked");
            }
        } else if (8 == position) {
            //  漫画、动画热门搜索词第9位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotWord9Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotWord9Clicked");
            }
        } else if (9 == position) {
            //  漫画、动画热门搜索词第10位点击
            if (isComic) {
                // Position 9 is the last handled slot and maps to event number 10.
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotWord10Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotWord10Clicked");
            }
        }
    }

    /**
     * Picks one of two clear-history event names from isComic alone; with no other input, every
     * call sends exactly one event.
     */
    public static void trackHistoryCleanClick(boolean isComic) {
        if ( isComic ) {
            //  漫画历史搜索词清空按钮点击
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHistoryCleanForSearch");
        } else {
            //  动画历史搜索词清空按钮点击
            MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHistoryCleanForSearch");
        }
    }

    /**
     * Chooses the event from the runtime class of the AdapterView that received the click,
     * together with isComic: a ListView counts as a suggestion-word click and a GridViewInScroll
     * as a history-word click. A parent matching neither type sends nothing. Only the view's type
     * is read, so the clicked position and item play no part in the event.
     */
    public static void trackSearchResultClick(AdapterView<?> parent, boolean isComic) {
        // isComic decides the name prefix; the view-type test inside each half then picks between
        // the suggestion and history events.
        if ( isComic ) {
            // ListView is tested before GridViewInScroll, so a view that was an instance of both
            // would be counted as a suggestion click only.
            if ( parent instanceof ListView ) {
                //  漫画联想词条目点击
                Logger2.e("jdoe","漫画联想词get＝＝＝＝");
                // The Logger2 call just before this marks which branch ran; the analytics event
                // itself carries only its name.
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickComicLenovoWords");
            } else if ( parent instanceof GridViewInScroll ) {
                //  漫画历史词条目点击
                Logger2.e("jdoe","漫画历史词get＝＝＝＝");
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHistoryClickedForSearch");
            }
        } else {
            // Same type checks in the same order as the comic half, with animation event names.
            if ( parent instanceof ListView ) {
                //  动画联想词条目点击
                Logger2.e("jdoe","动画联想词get＝＝＝＝");
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "clickAnimationLenovoWords");
            } else if ( parent instanceof GridViewInScroll ) {
                //  动画历史词条目点击
                Logger2.e("jdoe","动画历史词get＝＝＝＝");
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHistoryClickedForSearch");
            }
        }
    }

    /**
     * Records a banner click for banner slots 0 to 3, reported as 1 to 4. The flag comes first and
     * the index second, the reverse of trackHotWordClick and trackHotTypeClick, so callers must
     * not swap them. An idx outside 0 to 3 matches no case and, with no default, sends nothing.
     */
    public static void trackBannerClick(boolean isComic, int idx) {
        if ( isComic ) {
            // The event number is idx plus one: idx 2 lands on case 2 and sends comicBanner3Click.
            switch ( idx ) {
                // Each case ends in break; without it the switch would fall through and also send
                // the following banner's event.
                case 0:
                    //  漫画页banner显示1点击
                    MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicBanner1Click");
                    break;
                case 1:
                    //  漫画页banner显示2点击
                    MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicBanner2Click");
                    break;
                case 2:
                    //  漫画页banner显示3点击
                    MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicBanner3Click");
                    break;
                case 3:
                    //  漫画页banner显示4点击
                    MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicBanner4Click");
                    break;

            }
        } else {
            // The animation switch mirrors the comic one case for case, so a fifth banner has to
            // be added to both switches.
            switch ( idx ) {
                case 0:
                    //  动画页banner显示1点击
                    MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationBanner1Click");
                    break;
                case 1:
                    //  动画页banner显示2点击
                    MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationBanner2Click");
                    break;
                case 2:
                    //  动画页banner显示3点击
                    MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationBanner3Click");
                    break;
                case 3:
                    //  动画页banner显示4点击
                    MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationBanner4Click");
                    break;

            }
        }
    }

    /**
     * Sends one hot-category event for positions 0 to 29, the event number being position plus
     * one, with isComic choosing the comic or animation name. Positions of 30 and above, or below
     * 0, send nothing. Example: position 12 with isComic true fails the first twelve tests,
     * matches the thirteenth and sends comicHotTypeNum13Clicked.
     */
    public static void trackHotTypeClick(int position, boolean isComic) {
        // Same shape as trackHotWordClick, position in the outer chain and isComic inside, but
        // with thirty slots instead of ten.
        if (position == 0) {
            //  漫画、动画热门分类第1位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum1Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum1Clicked");
            }
        } else if (1 == position) {
            //  漫画、动画热门分类第2位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum2Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum2Clicked");
            }
        } else if (2 == position) {
            //  漫画、动画热门分类第3位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum3Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum3Clicked");
            }
        } else if (3 == position) {
            //  漫画、动画热门分类第4位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum4Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum4Clicked");
            }
        } else if (4 == position) {
            //  漫画、动画热门分类第5位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum5Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum5Clicked");
            }
        } else if (5 == position) {
            //  漫画、动画热门分类第6位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum6Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum6Clicked");
            }
        } else if (6 == position) {
            //  漫画、动画热门分类第7位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum7Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum7Clicked");
            }
        } else if (7 == position) {
            //  漫画、动画热门分类第8位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum8Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum8Clicked");
            }
        } else if (8 == position) {
            //  漫画、动画热门分类第9位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum9Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum9Clicked");
            }
        } else if (9 == position) {
            //  漫画、动画热门分类第10位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum10Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum10Clicked");
            }
        } else if (10 == position) {
            //  漫画、动画热门分类第11位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum11Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum11Clicked");
            }
        } else if (11 == position) {
            //  漫画、动画热门分类第12位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum12Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum12Clicked");
            }
        } else if (12 == position) {
            //  漫画、动画热门分类第13位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum13Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum13Clicked");
            }
        } else if (13 == position) {
            //  漫画、动画热门分类第14位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum14Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum14Clicked");
            }
        } else if (14 == position) {
            //  漫画、动画热门分类第15位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum15Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum15Clicked");
            }
        } else if (15 == position) {
            //  漫画、动画热门分类第16位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum16Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum16Clicked");
            }
        } else if (16 == position) {
            //  漫画、动画热门分类第17位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum17Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum17Clicked");
            }
        } else if (17 == position) {
            //  漫画、动画热门分类第18位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum18Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum18Clicked");
            }
        } else if (18 == position) {
            //  漫画、动画热门分类第19位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum19Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum19Clicked");
            }
        } else if (19 == position) {
            //  漫画、动画热门分类第20位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum20Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum20Clicked");
            }
        } else if (20 == position) {
            //  漫画、动画热门分类第21位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum21Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum21Clicked");
            }
        } else if (21 == position) {
            //  漫画、动画热门分类第22位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum22Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum22Clicked");
            }
        } else if (22 == position) {
            //  漫画、动画热门分类第23位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum23Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum23Clicked");
            }
        } else if (23 == position) {
            //  漫画、动画热门分类第24位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum24Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum24Clicked");
            }
        } else if (24 == position) {
            //  漫画、动画热门分类第25位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum25Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum25Clicked");
            }
        } else if (25 == position) {
            //  漫画、动画热门分类第26位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum26Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum26Clicked");
            }
        } else if (26 == position) {
            //  漫画、动画热门分类第27位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum27Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum27Clicked");
            }
        } else if (27 == position) {
            //  漫画、动画热门分类第28位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum28Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum28Clicked");
            }
        } else if (28 == position) {
            //  漫画、动画热门分类第29位点击
            if (isComic) {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum29Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum29Clicked");
            }
        } else if (29 == position) {
            //  漫画、动画热门分类第30位点击
            if (isComic) {
                // Position 29 is the last handled slot, giving event number 30; a thirty-first
                // category would need a new branch after this one.
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "comicHotTypeNum30Clicked");
            } else {
                MobclickAgent.onEvent(ComicKongApp.getInstance(), "animationHotTypeNum30Clicked");
            }
        }
    }
}
