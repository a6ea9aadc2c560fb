/*
 * Collects file paths and hands them to a MediaStoreHelper in groups. addPath buffers each path
 * and flushes automatically once more than 200 are held. The two subclasses make flush either
 * delete the paths' media-store rows or scan them, then clear the buffer. Callers must call flush
 * themselves to send the remainder.
 */
package com.lenovo.common.util;

import java.util.ArrayList;
import java.util.List;

public abstract class MediaPathBatch {
    protected final List<String> paths = new ArrayList<String>();
    protected final MediaStoreHelper mediaStoreHelper;
    public MediaPathBatch(MediaStoreHelper mediaStoreHelper) {
        if (mediaStoreHelper == null) {
            throw new IllegalArgumentException("mediaStoreHelper has not been initialized.");
        }
        this.mediaStoreHelper = mediaStoreHelper;
    }
    public void addPath(String path) {
        paths.add(path);
        // The check runs after adding, so the automatic flush fires on the 201st path and each
        // automatic batch holds 201 paths.
        if (paths.size() > 200) {
            flush();
        }
    }
    public void flush() {
        paths.clear();
    }
    public static class DeleteBatch extends MediaPathBatch {

        public DeleteBatch(MediaStoreHelper mediaStoreHelper) {
            super(mediaStoreHelper);
        }

        @Override
        public void flush() {
            mediaStoreHelper.deleteFromMediaStore(paths);
            // Clearing comes after the helper call so the helper sees the full list.
            super.flush();
        }

    }
    public static class ScanBatch extends MediaPathBatch {
        public ScanBatch(MediaStoreHelper mediaStoreHelper) {
            super(mediaStoreHelper);
        }

        @Override
        public void flush() {
            mediaStoreHelper.scanPaths(paths);
            super.flush();
        }
    }
}
