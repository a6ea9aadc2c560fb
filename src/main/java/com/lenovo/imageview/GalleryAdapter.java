/*
 * Adapter for a Gallery that shows one full-size image per item. It serves bitmaps from a shared
 * LruCache keyed by file path, and queues uncached positions, with their neighbours, for one
 * low-priority background decoder thread. That thread takes positions from a list paced by a
 * semaphore, decodes a downsampled bitmap with loadThumbnail, caches it and posts a message to
 * uiHandler, which applies it to the tracked itemView only when that view's holder position still
 * matches. GIF items are animated by a GifPlayer thread that onItemSelected starts; frames are
 * cached and posted the same way, and the shared gifRunning and gifPosition flags tell a player
 * when to stop. release() stops both kinds of thread and balances the ImageCache.acquire made in
 * the constructor.
 */
package com.lenovo.imageview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.FileIcons;
import com.lenovo.common.util.FileItem;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.ImageCache;
import com.lenovo.common.util.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class GalleryAdapter extends BaseAdapter {

    /**
     * Told true when the shown position is waiting on a decode or has failed, and false once a
     * bitmap has been applied.
     */
    public interface IconListener {
        void onLoadState(boolean isBusy);
    }

    private Context context;

    /**
     * Position of the latest getView call; decodeIcon reports failures only for this position, and
     * loadError is cleared when it changes.
     */
    private int lastPosition;

    private Thread decodeThread = null;

    private IconListener listener = null;

    /**
     * Shared cache from ImageCache, keyed by file path for still images and by path plus gifSuffix
     * plus frame index for GIF frames.
     */
    private LruCache<String, AppState.IconEntry> iconCache = null;

    private int maxIconSize = 1920;

    private LayoutInflater inflater;

    private List<FileItem> items;

    /**
     * Fair semaphore starting at zero: getView releases one permit per queued position, and
     * release() adds one more so a decoder blocked in acquire wakes up and sees released.
     */
    private Semaphore decodeSignal = new Semaphore(0, true);

    /**
     * FIFO of positions waiting for decode, guarded by its own monitor; duplicates are allowed
     * because decodeIcon skips paths that are already cached.
     */
    private List<Integer> pendingPositions = new ArrayList<Integer>();

    private Resources resources;

    /**
     * The single view that uiHandler and onItemSelected update; holder.position is set only when a
     * view is inflated.
     */
    private View itemView;

    private boolean released = false;

    /**
     * Non-empty once a damaged-file toast has been shown, which suppresses further toasts until
     * getView moves to another position or a bitmap is applied.
     */
    private String loadError = null;
    
    /**
     * Shared with GifPlayer threads: a player keeps going only while gifRunning is true and
     * gifPosition equals its own position, so changing either stops it at its next check.
     */
    private int gifPosition = -1;
    private boolean gifRunning = false;
    private GifPlayer gifTask = null;

    private static final String TAG = "FileBrowser";

    /**
     * Stored as the tag of each inflated item view, with the position it was inflated for.
     */
    public final class ViewHolder {
        public ImageView imageView;
        public int position;
    }

    /**
     * Acquires a reference on ImageCache, so each adapter must later call release() to give it
     * back.
     */
    public GalleryAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        resources = this.context.getResources();
        lastPosition = 0;
        maxIconSize = ImagePreviewLauncher.screenHeight > ImagePreviewLauncher.screenWidth ? ImagePreviewLauncher.screenHeight
                : ImagePreviewLauncher.screenWidth;
        // Display metrics replace the value just taken from ImagePreviewLauncher; for example,
        // 1200x1920 pixels gives 1920.
        int w = resources.getDisplayMetrics().widthPixels;
        int h = resources.getDisplayMetrics().heightPixels;
        maxIconSize = w > h ? w : h;
        ImageCache.acquire(context);
        this.iconCache = ImageCache.getCache();
    }

    /**
     * The list is kept by reference and is also the lock used by getView, onItemSelected and
     * uiHandler.
     */
    public void setItems(final List<FileItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void setListener(IconListener listener) {
        this.listener = listener;
    }

    /**
     * Works only on the tracked itemView. If its holder shows another position, the gallery is
     * refreshed instead. For a GIF, it starts a new player unless one already runs for this
     * position, cancelling any previous one. For other files, it clears the flags so a running
     * player stops.
     */
    public void onItemSelected(final int position) {
        if (position < 0 || items == null || position >= items.size()) {
            return;
        }
        synchronized (this.items) {
            final FileItem fInfo = this.items.get(position);
            View v = itemView;
            if (v == null) {
                return;
            }
            Log.v(TAG, "GalleryAdapter setOnItemSelected position = " + position);
            final ViewHolder holder = (ViewHolder) v.getTag();
            if (position != Integer.valueOf(holder.position)) {
                notifyDataSetChanged();
            } else {
                final int currentPosition = Integer
                        .valueOf(holder.position);
                
                if (FileUtils.isGif(fInfo.getPath())) {
                    if (!gifRunning || gifPosition != currentPosition) {
                        if (gifTask != null) {
                            gifTask.cancel();
                            gifTask = null;
                        }
                        
                        gifTask = new GifPlayer(currentPosition);
                        final Thread t = new Thread(gifTask);
                        // Set before the start: the player aborts at once when it finds them unset.
                        gifPosition = currentPosition;
                        gifRunning = true;
                        t.start();
                        
                        ((ImageViewEx)holder.imageView).setIsGif(true);
                    }
                } else {
                    gifPosition = -1;
                    gifRunning = false;
                    
                    ((ImageViewEx)holder.imageView).setIsGif(false);
                }
            }
        }
    }

    /**
     * Sets released, then releases a permit so the decoder thread wakes and exits. It cancels the
     * player and resets the GIF flags, then drops this adapter's cache reference.
     */
    public void release() {
        released = true;
        decodeSignal.release();
        
        if (gifTask != null) {
            gifTask.cancel();
            gifTask = null;
        }
        gifRunning = false;
        gifPosition = -1;
        
        ImageCache.release();
    }

    public void recycle() {
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // Out-of-range positions or a missing list give a null view.
        if (position < 0 || items == null || position >= items.size()) {
            return null;
        }
        final FileItem fInfo = items.get(position);
        synchronized (items) {
            Log.v(TAG, "GalleryAdapter getView convertView = " + convertView + " position = " + position);
            // A new position clears the error state, so a failure there can toast again.
            if (lastPosition != position) {
                loadError = null;
            }
            lastPosition = position;
            FileItem fileInfo = items.get(position);

            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.imageview_item, null);
                View v = convertView.findViewById(R.id.rootLayout);
                v.setLayoutParams(new Gallery.LayoutParams(Gallery.LayoutParams.MATCH_PARENT,
                        Gallery.LayoutParams.MATCH_PARENT));                

                holder.imageView = (ImageView) convertView.findViewById(R.id.myImageView);

                holder.position = position;
                convertView.setTag(holder);
                // Only a newly inflated view can become itemView, and only when none is tracked or
                // the tracked one was inflated for a different position.
                if ((itemView == null)
                        || (((ViewHolder) (itemView.getTag())).position != position)) {
                    itemView = convertView;
                }
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Still images are cached under their bare path; GIF frames use other keys, so this
            // lookup finds only a full decode of the file.
            AppState.IconEntry entry = iconCache.get(fileInfo.getPath());

            if (FileUtils.isGif(fileInfo.getPath())) {
                ((ImageViewEx)holder.imageView).setIsGif(true);
            } else {
                ((ImageViewEx)holder.imageView).setIsGif(false);
            }
            
            // A missing entry or one without an icon falls through to queuing; a present icon is
            // assumed to be a BitmapDrawable.
            Bitmap bitmap = entry == null || (entry != null && entry.icon == null) ? null
                    : ((BitmapDrawable) entry.icon).getBitmap();
            if (bitmap != null) {
                holder.imageView.setImageBitmap(bitmap);
                if (listener != null) {
                    listener.onLoadState(false);

                }
            } else {
                // queue the position and its neighbours for the background decoder
                synchronized (pendingPositions) {
                    pendingPositions.add(position);
                    decodeSignal.release();
                
                    if (position > 0) {
                        pendingPositions.add(position-1);
                        decodeSignal.release();
                    }
                    if (position+1 <= getCount()-1) {
                        pendingPositions.add(position+1);
                        decodeSignal.release();
                    }
                
                    if (listener != null) {
                        listener.onLoadState(true);
                    }
                
                    // A placeholder, the item's own icon or the default grid image, stays until
                    // the decoded bitmap arrives.
                    if (fileInfo.getIcon() != null) {
                        holder.imageView.setImageDrawable(fileInfo.getIcon());
                    } else {
                        holder.imageView.setImageDrawable(FileIcons.imageGridDefault);

                    }
                    // The decoder thread is created once and then serves every later request
                    // through the queue.
                    if (decodeThread == null) {
                        decodeThread = new Thread(new IconDecoder());
                        decodeThread.setPriority(Thread.MIN_PRIORITY);
                        decodeThread.start();
                    }
                }
            }
        }
        return convertView;
    }

    /**
     * Created with the no-argument constructor, so it runs on the looper of the thread that built
     * the adapter. Messages carry set_icon_pos with set_icon_key on success, or set_icon_error on
     * failure.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            int position = bundle.getInt("set_icon_pos");
            String key = bundle.getString("set_icon_key");
            // Error bundles carry no set_icon_pos, so getInt returns 0 for them and they are
            // checked against position 0.
            if (position <= getCount()) {
                if (itemView != null) {
                    if (key != null) {
                        synchronized (items) {
                            final ViewHolder holder = (ViewHolder) itemView.getTag();
                            // The bitmap is applied only when the tracked view still shows the
                            // decoded position; other results stay cached for later getView calls.
                            if (position == Integer.valueOf(holder.position)) {
                                if (position < items.size()) {
                                    AppState.IconEntry entry = iconCache.get(key);
                                    if (entry == null || (entry != null && entry.icon == null)) {
                                        return;
                                    }
                                    Bitmap bitmap = ((BitmapDrawable) entry.icon).getBitmap();
                                    holder.imageView.setImageBitmap(bitmap);
                                    loadError = null;
                                    Log.v(TAG, "GalleryAdapter handleMessage setImageBitmap pos = " + position);
                                    if (listener != null) {
                                        listener.onLoadState(false);
                                    }
                                }
                            }
                        }
                    } else {
                        // Shows the toast only once until loadError is cleared.
                        if (TextUtils.isEmpty(loadError)) {
                            loadError = bundle.getString("set_icon_error");
                            StorageUtils.ToastHelper.show(context, R.string.File_DamageFile);
                        }
                        final ViewHolder holder = (ViewHolder) itemView.getTag();
                        if (position == Integer.valueOf(holder.position)) {
                            if (listener != null) {
                                listener.onLoadState(true);
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Plays the GIF at one position on its own thread until cancelled or until the shared flags
     * point elsewhere.
     */
    private class GifPlayer implements Runnable {
    	
    	private FileItem item = null;
    	private int position = 0;
    	private boolean cancelled = false;
    	
    	public GifPlayer(final int position) {
    		this.position = position;
    	}
    	
    	@Override
        public void run() {
    		playGif(this.position);
    	}
    	
    	public void cancel() {
    		this.cancelled = true;
    	}
    	
    	/**
    	 * Opens the file, builds a GifDecoder and loops over frames through decodeFrame until it
    	 * returns "break". The finally block frees the decoder and closes the stream on every exit
    	 * after opening.
    	 */
    	private void playGif(final int pos) {
    	    if (pos < 0 || items == null || pos >= items.size()) {
                return;
            }
    	    
    	    item = items.get(pos);
    	    
    	    InputStream gifStream = null;
            try {
                File file = new File(item.getPath());
                
                gifStream= new FileInputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            if (gifStream == null) {
                Log.w(TAG, "gifAnimation:got null mGifStream");
                return;
            }

            GifDecoder decoder = null;
            try {
                // The flag is checked again after each slow step, so a player deselected meanwhile
                // quits before doing more work.
                if (!gifRunning) {
                    Log.v(TAG, "gifAnimation:after open stream:thread aborted");
                    return;
                }

                final int GIF_MAX_FILE_SIZE = 128;
                try {
                    decoder = new GifDecoder(gifStream, GIF_MAX_FILE_SIZE);
                } catch (OutOfMemoryError e) {
                    return;
                }
                if (!gifRunning) {
                    Log.v(TAG, "gifAnimation:after new GifDecoder:thread aborted");
                    return;
                }

                // A count of zero or less means the stream could not be decoded, so nothing is
                // shown.
                final int count = decoder.getFrameCount();
                if (count <= 0) {
                    Log.e(TAG, "gifAnimation:decode gif stream fails");
                    decoder.free();
                    decoder = null;
                    return;
                }
                int frameId = 0;
                while (true) {
                    String result = decodeFrame(decoder, pos, item, frameId);
                    if (!TextUtils.isEmpty(result) && result.equals("break")) {
                        break;
                    }

                    // if it's a single frame image, stop.
                    if (1 == count) {
                        Log.w(TAG, "gifAnim:single frame, cancel");
                        break;
                    }

                    /* animating gif */
                    frameId = ++frameId % count;
                }
            } finally {
                if (decoder != null) {
                    decoder.free();
                }
                if (gifStream != null) {
                    try {
                        gifStream.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Close GIF InputStream failed, e=" + e);
                    }
                }
            }
    	}

        /**
         * Returns "break" to stop the loop or "true" to go on. It takes the frame from cache or
         * decodes and caches it, posts it to uiHandler, then waits 150 ms, which gives at most
         * about 6.7 frames per second.
         */
        private String decodeFrame(final GifDecoder decoder, final int pos,
                final FileItem fInfo, final int nextFrame) {
            String result = "break";
            final long sleepTime = 150L;
            
            // Stops when deselected, when another position is current, or after cancel().
            if (!gifRunning || pos != gifPosition || decoder == null || cancelled) {
                Log.v(TAG, "gifAnimation:after decode:thread aborted");
                return result;
            }

            Bitmap frameBitmap = null;
            // For example, frame 2 of a file is cached under its path, then gifSuffix, then "2",
            // so each frame is decoded once while it stays in the cache.
            final String key = fInfo.getPath() + ImagePreviewLauncher.gifSuffix + nextFrame;

            // try to get cache
            AppState.IconEntry cached = iconCache.get(key);
            frameBitmap = cached == null ? null : ((BitmapDrawable) cached.icon).getBitmap();
            // decodes the frame if no cache
            if (cached == null || cached.icon == null) {
                /* try to get bitmap */
                try {
                    frameBitmap = decoder.getFrame(nextFrame);
                } catch (OutOfMemoryError e) {
                    return result;
                }

                // Decoding can be slow, so the flags are read again before caching and posting.
                if (!gifRunning || pos != gifPosition) {
                    Log.v(TAG, "gifAnimation:after decode:thread aborted");
                    return result;
                }

                // cache the frame bitmap
                cached = new AppState.IconEntry();
                cached.icon = new BitmapDrawable(resources, frameBitmap);
                cached.name = fInfo.getPath();
                iconCache.put(key, cached);
            }

            try {
                final Bundle bundle = new Bundle();

                // A null frame posts an error bundle instead of a key.
                if (frameBitmap != null) {
                    // pos is the position this player was started for, so it always matches
                    // the frame key.
                    bundle.putInt("set_icon_pos", pos);
                    bundle.putString("set_icon_key", key);
                } else {
                    bundle.putString("set_icon_error", "test");
                    Log.v(TAG, "GalleryAdapter HANDLER_SET_IMAGE_ERROR gifAnimation");
                }
                final Message msg = uiHandler.obtainMessage();
                msg.setData(bundle);
                uiHandler.sendMessage(msg);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Sleeps only while still current; otherwise it returns "break" at once.
            if (gifRunning && pos == gifPosition) {
                try {
                    Thread.sleep(sleepTime);
                } catch (InterruptedException e1) {
                    Log.v(TAG, "gifAnimation:sleeping interrupted");
                }
                result = "true";
            } else {
                Log.v(TAG, "gifAnimation:animating:thread aborted");
                return result;
            }
            
            return result;
        }
    }    
    
    /**
     * Each acquire uses one permit, matching one queued position. The loop ends when released is
     * set or the thread is interrupted.
     */
    class IconDecoder implements Runnable {
        @Override
        public void run() {
            try {
                while (true) {
                    decodeSignal.acquire();
                    if (released) {
                        return;
                    }

                    int pos = 0;
                    FileItem fInfo = null;

                    synchronized (pendingPositions) {
                        // The list can be empty when the permit came from release(); the loop then
                        // goes back to waiting.
                        if (pendingPositions.size() > 0) {
                            pos = pendingPositions.get(0);
                            Log.v(TAG, "FBListAdapter decodethread prepare decode pos = " + pos);
                            // Positions that are no longer valid after setItems are removed
                            // without decoding.
                            if (pos >= 0 && pos < items.size()) {
                                fInfo = items.get(pos);
                            }
                            pendingPositions.remove(0);
                        }
                    }
                    if (fInfo != null) {
                        decodeIcon(fInfo, pos);
                    }
                }
            } catch (InterruptedException e) {
            }
        }

        /**
         * Skips paths already cached. On success, it caches the entry and posts its key. A failure
         * is posted only for the current lastPosition and only for non-GIF files; GIF positions
         * are not reported here.
         */
        private void decodeIcon(final FileItem fInfo, final int pos) {
            if (iconCache.get(fInfo.getPath()) == null) {
                try {
                    Bundle bundle = new Bundle();
                    AppState.IconEntry entry = loadThumbnail(fInfo, context);
                    if (entry.icon != null) {
                        iconCache.put(fInfo.getPath(), entry);
                        bundle.putInt("set_icon_pos", pos);
                        bundle.putString("set_icon_key", fInfo.getPath());
                    } else {
                        if (pos != lastPosition) {
                            return;
                        }
                        if (FileUtils.isGif(fInfo.getPath())) {
                            return;
                        }
                        bundle.putString("set_icon_error", fInfo.getPath());
                    }
                    Message msg = uiHandler.obtainMessage();
                    msg.setData(bundle);
                    uiHandler.sendMessage(msg);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Rounds the bound up to a power of two while it is 8 or less, and to a multiple of 8 above
     * that. For example, a bound of 3 gives 4 and a bound of 11 gives 16.
     */
    public static int computeSampleSize(BitmapFactory.Options options,
            int minSideLength, int maxNumOfPixels) {
        int initialSize = computeSampleBound(options, minSideLength,
                maxNumOfPixels);
        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * lowerBound is the smallest factor that keeps the pixel count within maxNumOfPixels, and
     * upperBound is the largest that keeps both sides at least minSideLength; -1 turns either
     * limit off. For example, 4000x3000 with a limit of 1,000,000 pixels gives ceil(sqrt(12)) = 4.
     */
    private static int computeSampleBound(BitmapFactory.Options options,
            int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;

        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math
                .ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength),
                Math.floor(h / minSideLength));
        // When the two limits conflict, the pixel limit wins.
        if (upperBound < lowerBound) {
            return lowerBound;
        }
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }

    /**
     * Always returns a new entry: icon holds the bitmap and selected is false on success; icon
     * stays null and selected stays true for non-image types or failed decodes.
     */
    public static AppState.IconEntry loadThumbnail(final FileItem fInfo, final Context ctx) {
        AppState.IconEntry iEntry = null;
        String path = fInfo.getPath();
        iEntry = new AppState.IconEntry();
        iEntry.selected = true;
        Bitmap bitmap = null;
        String type = FileUtils.getMimeType(ctx, path);
        if (FileUtils.isImage(type)) {
            try {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // The first pass fills outWidth and outHeight without decoding pixels, so the
                // sample size can be chosen before the real decode.
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opt);
                opt.inJustDecodeBounds = false;
                opt.inSampleSize = GalleryAdapter.computeSampleSize(opt, -1,
                        ImagePreviewLauncher.maxDimension * ImagePreviewLauncher.maxDimension);
                Log.v(TAG, "GalleryAdapter getIconDrawbel opt.inSampleSize = " + opt.inSampleSize);
                bitmap = BitmapFactory.decodeFile(path, opt);
                if (bitmap != null) {
                    float scale = StorageUtils.getScale(bitmap.getWidth(),
                            bitmap.getHeight(), ImagePreviewLauncher.maxDimension);
                    // The bitmap is rescaled by StorageUtils only when getScale returns a positive
                    // factor.
                    if (scale > 0.0F) {
                        bitmap = StorageUtils.scaleBitmap(bitmap, scale, scale);
                    }
                }
            } catch (Exception ex) {
                bitmap = null;
                ex.printStackTrace();
            }
        }
        if (bitmap != null) {
            try {
                iEntry.icon = new BitmapDrawable(ctx.getResources(), bitmap);
                iEntry.selected = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return iEntry;
    }
}
