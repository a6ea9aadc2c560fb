package com.lenovo.cleanmanager.media;

import java.util.Iterator;
import java.util.List;

/**
 * Keeps a running total of the sizes of selected media items.
 */
public class MediaSizeTotal  {

    private long total = 0;

    public MediaSizeTotal() {
        total = 0;
    }

    /**
     * Adds or subtracts the size of a given item to or from the size total,
     * depending on its new checked state.
     * Size is made available from the {@link SizedItem#getSize()} method.
     *
     * @param item
     *            the instance of {@link SizedItem} whose checkbox is 
     *            being changed
     * @param newState
     *            the new checked state of the supplied instance of
     *            {@link SizedItem}
     * @return the updated size total
     */
    public long updateTotal(SizedItem item, boolean newState) {

        // Call once per real state change. Passing true twice for the same item counts its size
        // twice.
        if (newState) {
            total += item.getSize();
        } else {
            total -= item.getSize();
        }
        return total;
    }

    /**
     * Resets the size total to 0.
     */
    public void reset() {
        total = 0;
    }

    /**
     * Computes and returns the total size of all the items held in the array
     * list in the supplied parameter. The first element of the list determines
     * the type of items in it which can be one of the following:
     * <ul>
     * <li>A list of items implementing {@link SizedItem}: The size of all the
     * items in the list are summed.</li>
     * <li>A list of instances that implement {@link SizableGroup}: The size of
     * all the items in the lists returned by {@link SizableGroup#getItems()}
     * are summed.</li>
     *</ul>
     *
     * @param items
     *            the list of media items
     * @return the total size of all the items 
     * @throws ClassCastException
     *             if the supplied list contains a mix of the two types of
     *             classes mentioned above.
     */
    
    public long computeTotal(List<?> items) {

        // The total is zeroed first, so this replaces the running total rather than adding to it.
        // A null or empty list gives 0.
        total = 0;
        if (items != null && !items.isEmpty()) {
            Object o = items.get(0);
            // Only the first element decides the branch. A first element of neither type leaves
            // the total at 0.
            if (o instanceof SizedItem) {
                this.sumItems((List<SizedItem>) items);
            } else if (o instanceof SizableGroup) {
                SizableGroup g;
                for (Iterator<? extends SizableGroup> iterator = ((List<? extends SizableGroup>)items)
                        .iterator(); iterator.hasNext();) {
                    g = iterator.next();
                    // Null groups are skipped. A null list returned by a group is skipped in
                    // sumItems.
                    if (g != null) {
                        sumItems(g.getItems());
                    }
                }
            }
        }
        return total;
    }

    /**
     * Adds every item's size to total whatever its checked state.
     */
    private void sumItems(List<? extends SizedItem> items) {
        if (items != null) {
            for (Iterator<? extends SizedItem> iterator = items.iterator(); iterator
                    .hasNext();) {
                SizedItem item = iterator.next();
                total += item.getSize();
            }
        }
    }

    public interface SizableGroup {
        public List<? extends SizedItem> getItems();
    }
}
