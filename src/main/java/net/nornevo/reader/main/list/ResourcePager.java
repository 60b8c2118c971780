/*
 * Tracks a list's paging position: the current page, the last page, whether more can load, and the
 * request key for the current page, which subclasses fill in through loadPage. pagingMode 0 counts
 * pages against lastPage, and any other mode keeps going while the key is non-empty. Callers
 * advance with nextPage, check canLoadMore, and start over with reset or restart. All five fields
 * round-trip through a Parcel.
 */
package net.nornevo.reader.main.list;

import android.os.Parcel;
import android.os.Parcelable;

import net.nornevo.reader.utils.StringUtils;

/**
 * 用于分页
 */
public class ResourcePager implements Parcelable {
    protected int currentPage;
    protected int lastPage;
    protected boolean hasMore;
    protected String key;
    private int pagingMode;

    /**
     * Starts at page 1 of 1 with hasMore true and no key, so the first canLoadMore in mode 0
     * depends on a key already being set.
     */
    public ResourcePager(int pagingMode) {
        currentPage = 1;
        lastPage = 1;
        hasMore = true;
        this.pagingMode = pagingMode;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one side without
     * the other corrupts every later field.
     */
    private ResourcePager(Parcel in) {
        currentPage = in.readInt();
        lastPage = in.readInt();
        hasMore = in.readByte() != 0;
        key = in.readString();
        pagingMode = in.readInt();
    }

    public ResourcePager() {
        this(0);
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Because currentPage is set to 1 first, reset then computes lastPage as max(1, 0) = 1.
     */
    public ResourcePager restart() {
        // 恢复初始化状态
        currentPage = 1;

        // 加载第一页数据
        reset();
        return this;
    }

    public ResourcePager reset() {
        // Remembers the page before the current one as the last page, never below 1. For example,
        // at page 5 this gives lastPage 4 and currentPage 1, and loadPage then builds the key for
        // page 1.
        lastPage = Math.max(1, currentPage - 1);
        currentPage = 1;
        hasMore = true;
        loadPage();
        return this;
    }

    /**
     * Takes over the paging position of a pager restored from a parcel, which comes back as a
     * plain ResourcePager without the subclass that builds its keys.
     */
    public ResourcePager resume(ResourcePager saved) {
        // pagingMode is not copied: it keeps the value given to this pager's constructor.
        currentPage = saved.currentPage;
        lastPage = saved.lastPage;
        hasMore = saved.hasMore;
        key = saved.key;
        return this;
    }

    public void setLastPage(int lastPage) {
        this.lastPage = lastPage;
    }

    /**
     * 分页模式下还有未加载的页, 且key不为空时可以继续加载
     */
    public boolean canLoadMore() {
        // In mode 0 with currentPage 3 and lastPage 3 and a non-empty key, this gives true. The
        // key tested is the one set before this call; loadPage runs only afterwards to build the
        // key for currentPage.
        hasMore = (pagingMode != 0 || currentPage <= lastPage) && !StringUtils.isEmptyValue(key);
        if (pagingMode == 0) {
            if (hasMore) {
                loadPage();
            }
        }
        return hasMore;
    }

    /**
     * 子类在此设置当前页的key
     */
    protected void loadPage() {
    }

    public void nextPage() {
        currentPage += 1;
    }

    public boolean isFirstPage() {
        return currentPage == 1;
    }

    protected boolean isDone() {
        // 默认使用分页
        if (pagingMode == 0) {
            // Mode 0 is done exactly on the last page, so at page 2 of 3 it is not done. Other
            // modes are done once the key is empty.
            return currentPage == lastPage;
        }
        return StringUtils.isEmptyValue(key);
    }

    public boolean isHasMore() {
        return hasMore;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(currentPage);
        parcel.writeInt(lastPage);
        parcel.writeByte((byte) (hasMore ? 1 : 0));
        parcel.writeString(key);
        parcel.writeInt(pagingMode);
    }

    public static final Creator<ResourcePager> CREATOR = new Creator<ResourcePager>() {
        public ResourcePager createFromParcel(Parcel in) {
            return new ResourcePager(in);
        }

        public ResourcePager[] newArray(int size) {
            return new ResourcePager[size];
        }
    };
}
