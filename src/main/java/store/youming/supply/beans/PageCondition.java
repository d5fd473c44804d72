package store.youming.supply.beans;

/**
 * 分页查询条件
 * <p>
 * The paging fields are transient, so Gson and Hawk leave them out of what they write.
 */
public abstract class PageCondition {

    /**
     * 当前页，从1开始
     */
    private transient long currentPage = 1;

    /**
     * 每页行数
     */
    private transient long pageSize = 10;

    /**
     * 服务端返回的总行数
     */
    private transient long rowCount;

    public long getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(long currentPage) {
        this.currentPage = currentPage;
    }

    public long getPageSize() {
        return pageSize;
    }

    public void setPageSize(long pageSize) {
        this.pageSize = pageSize;
    }

    public void setRowCount(long rowCount) {
        this.rowCount = rowCount;
    }

    /**
     * 下一页
     */
    public void nextPage() {
        currentPage++;
    }

    /**
     * True once the pages up to the current one cover every row. Example: page 3 of 10 rows ends
     * a list of 25 rows, page 2 does not.
     */
    public boolean isEndOfPage() {
        return currentPage * pageSize >= rowCount;
    }
}
