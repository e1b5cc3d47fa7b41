/*
 * Tracks paging state (offset, page size, product count), the parent category and the sort order
 * for a product list. The constructor sets a page size of 20 and SortType.SORT, and the offset
 * starts at 0.
 */
package ru.sylalio.library.model.native_classes;

import ru.sylalio.library.model.enums.SortType;

public class PaginationParams
{
    private int offset;
    private int productsCount;
    // ID of the parent category
    private int parentCategoryId;
    private int pageSize;
    private SortType sort;

    public PaginationParams()
    {
        parentCategoryId = -42;
        pageSize = 20;
        sort = SortType.SORT;
    }

    public int getParentCategoryId()
    {
        return parentCategoryId;
    }

    public void setParentCategoryId(int parentCategoryId)
    {
        this.parentCategoryId = parentCategoryId;
    }

    public int getOffset()
    {
        return offset;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    public int getPageSize()
    {
        return pageSize;
    }

    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }

    public int getProductsCount()
    {
        return productsCount;
    }

    public void setProductsCount(int productsCount)
    {
        this.productsCount = productsCount;
    }

    public SortType getSort()
    {
        return sort;
    }

    public void setSortAndResetOffset(SortType sort)
    {
        // The offset is reset only on a real change: with offset 40 and sort SORT, passing
        // PRICE_ASC sets offset to 0, but passing PRICE_ASC again leaves any later offset
        // untouched.
        if (this.sort != sort)
        {
            this.sort = sort;
            offset = 0;
        }
    }
}
