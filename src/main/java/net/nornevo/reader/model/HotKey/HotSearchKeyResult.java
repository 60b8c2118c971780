/*
 * Holds one page of hot-search records as a serializable bean, with a total count, next and
 * previous page strings and the list of records.
 */
package net.nornevo.reader.model.HotKey;

import java.io.Serializable;
import java.util.List;

/**
 * 热词搜索结果
 */
public class HotSearchKeyResult implements Serializable {
    
    private static final long serialVersionUID = -8956406752778857694L;
    
    /**
     * Stored as given; nothing here checks it against the size of results.
     */
    private int count;
    
    private String next;
    
    private String previous;
    
    private List<HotSearchKey> results;
    
    /**
     * 结果总数
     */
    public int getCount() {
        return count;
    }
    /**
     * 结果总数
     */
    public void setCount(int count) {
        this.count = count;
    }
    /**
     * 下一页
     */
    public String getNext() {
        // Returned unparsed; nothing here follows or checks it.
        return next;
    }
    /**
     * 下一页
     */
    public void setNext(String next) {
        this.next = next;
    }
    /**
     * 前一页
     */
    public String getPrevious() {
        return previous;
    }
    /**
     * 前一页
     */
    public void setPrevious(String previous) {
        this.previous = previous;
    }
    /**
     * 热搜词列表
     */
    public List<HotSearchKey> getResults() {
        return results;
    }
    /**
     * 热搜词列表
     */
    public void setResults(List<HotSearchKey> results) {
        this.results = results;
    }

    
}
