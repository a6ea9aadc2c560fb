package com.lenovo.cleanmanager.media;

/**
 * MediaSizeTotal sums these values. VideoItem returns MediaStore sizes in bytes.
 */
public interface SizedItem {
    /** Returns the size of the item. */
    public long getSize();
}
