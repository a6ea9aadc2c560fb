/*
 * Lists the device's videos on a page where the user can play one or delete the checked ones, and
 * shows the total and selected sizes in a bottom bar. getPageView inflates the layout once and
 * starts LoadVideosTask. That task fills the shared videos list on a background thread from the
 * MediaStore video table and, on newer SDK levels, from the files table for four extensions. On
 * the UI thread it then installs the adapter, creates the SelectionManager and MediaSizeTotal, and
 * wires the row, delete and selection listeners. adapter, selectionHelper and sizeCalculator stay
 * null until onPostExecute runs, so every update that uses them depends on the load having
 * finished.
 */
package com.lenovo.cleanmanager.media;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galdevio.ui.DialogFactory;
import com.lenovo.cleanmanager.DeviceUtils;
import com.lenovo.cleanmanager.ResourceHelper;
import com.lenovo.cleanmanager.ui.SelectionManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Implements ViewSwitcher.ViewFactory so that rightBarSwitcher can build its own TextViews through
 * makeView.
 */
public class VideoCleanPage extends MediaPage implements ViewSwitcher.ViewFactory{

	protected VideoCleanPage(Context context) {
		super(context);
	}


    /**
     * Cached page view; getPageView returns it on later calls, so the layout is inflated and the
     * load task started only once.
     */
    private View rootView = null;
    private VideoAdapter adapter;
    private ListView videoList;
    private LinearLayout progressBar;
    private Button deleteButton;
    private CheckBox selectAllBox;

    /**
     * Shared by the load task, the adapter (which sorts it in place), the selection manager, the
     * row click handler and deleteSelected; row positions index straight into it.
     */
    private List<VideoItem> videos = new ArrayList<VideoItem>();
    private ArrayList<Bitmap> thumbnails;

    private TextView leftBarText = null;
    /**
     * Last string given to the right-hand switcher, so that repeating the same text does not
     * replay its slide animation.
     */
    private String lastBottomText = null;
    private TextSwitcher rightBarSwitcher = null;
    /**
     * Bytes of the checked videos, kept equal to the value last returned by sizeCalculator.
     */
    private long selectedSize = 0;
    private long totalSize = 0;

    /**
     * An AsyncTask can be executed only once, so the rootView cache in getPageView is what keeps
     * execute from being called a second time on this instance.
     */
    private LoadVideosTask loadTask = new LoadVideosTask(); 
    private SelectionManager selectionHelper;
    private ThumbnailLoader thumbnailLoader;
    private MediaSizeTotal sizeCalculator;

	@Override
	public String getTitle() {
		Context context = getContext();
		return context.getResources().getString(
				ResourceHelper.getResourceId(
						context, "string", "sdcard_video_usage"));
	}
	/**
	 * Ignores position and parent. The first call inflates with a null parent, binds the views,
	 * shows the progress bar, sets up the switcher animations and then starts loading.
	 */
	@Override
	public View getPageView(int position, ViewGroup parent) {
        if (rootView != null)
            return rootView;

        Context context = getContext();
        rootView = LayoutInflater.from(context).inflate(ResourceHelper.getResourceId(context, "layout", "videomain1"), null);

        progressBar = (LinearLayout)rootView.findViewById(ResourceHelper.getResourceId(context, "id", "progress_bar"));
        // Stays visible until LoadVideosTask.onPostExecute hides it.
        progressBar.setVisibility(View.VISIBLE);        
        
        leftBarText = (TextView)rootView.findViewById(ResourceHelper.getResourceId(context, "id", "bottom_bar_text_left"));
        rightBarSwitcher = (TextSwitcher)rootView.findViewById(ResourceHelper.getResourceId(context, "id", "bottom_bar_text_right"));
        // The factory has to be in place before any setText on the switcher, because the switcher
        // takes the TextViews it swaps between from makeView.
        rightBarSwitcher.setFactory(this);
        Animation slideInAnim = AnimationUtils.loadAnimation(getContext(), ResourceHelper
				.getResourceId(context, "anim", "slide_in_up"));
        Animation slideOutAnim = AnimationUtils.loadAnimation(getContext(), ResourceHelper
				.getResourceId(context, "anim", "slide_out_down"));
        // New text slides in upward while the old text slides out downward.
        rightBarSwitcher.setInAnimation(slideInAnim);
        rightBarSwitcher.setOutAnimation(slideOutAnim);
        deleteButton = (Button)rootView.findViewById(ResourceHelper.getResourceId(context, "id", "btn_delete"));
        selectAllBox = (CheckBox)rootView.findViewById(ResourceHelper.getResourceId(context, "id", "checkbox_select_all"));
        videoList = (ListView)rootView.findViewById(ResourceHelper.getResourceId(context, "id", "video_list"));
        // Started last because onPostExecute uses every view assigned above.
        loadTask.execute();
        return rootView;
    
	}
    
    /**
     * Formats the total size of all videos into the "video_total_size" string and highlights it.
     * The total is re-queried from MediaStore through computeTotalSize on the calling thread,
     * which is the UI thread in both callers.
     */
    private void updateSizeText() {
    	long totalsize = computeTotalSize();
		Context context = getContext();
        CharSequence bottomBarText = getContext().getResources().getString(ResourceHelper.getResourceId(context, "string", "video_total_size"), Formatter.formatFileSize(getContext(), totalsize));
        leftBarText.setText(bottomBarText);
        setHighlightedText(bottomBarText, leftBarText);
    }

    /**
     * Puts the selection count into the delete button label and the selected byte size into the
     * right-hand bar. It reads selectionHelper, so it can run only after onPostExecute has created
     * it.
     */
    private void updateDeleteButton() {
		Context context = getContext();
    	deleteButton.setText(context.getResources().getString(ResourceHelper.getResourceId(context, "string", "audio_clear"), selectionHelper.getSelection().getCount()));

        setBottomText(Formatter.formatFileSize(getContext(), selectedSize));
    }

    /**
     * The first call always sets the text, because lastBottomText starts as null. After that the
     * switcher is touched only when the string changes.
     */
    private void setBottomText(String bottomText) {
        if (lastBottomText == null || !lastBottomText.equals(bottomText))
            rightBarSwitcher.setText(bottomText);

        lastBottomText = bottomText;
    }

    /**
     * Colours everything from character index 6 to the end with the "highlight" colour. For a
     * 20-character text, characters 6 to 19 are coloured. The text must be at least 6 characters
     * long, because setSpan rejects a start past the end.
     */
    private void setHighlightedText(CharSequence text, TextView tv) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
    	Context context = getContext();
        ssb.setSpan(new ForegroundColorSpan(getContext().getResources().getColor(ResourceHelper.getResourceId(context, "color", "highlight"))), 6, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(ssb);
    }

    /**
     * Created with the default constructor, so it is bound to the looper of the thread that builds
     * the page. Only message code 2 is acted on: the delete button sends it when nothing is
     * selected, and the handler shows the "novideo_check_select" toast.
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
			case 2:
				new Toast(getContext());
				Toast toast = Toast
						.makeText(
								getContext(),
								getContext()
										.getResources()
										.getString(
												ResourceHelper
														.getResourceId(
																getContext(),
																"string",
																"novideo_check_select")),
								Toast.LENGTH_SHORT);
				toast.show();
				break;
            }
        }
    };


    /**
     * First pass: for each checked item whose file still exists, deletes its MediaStore row by
     * path, deletes the file and records the item. Items that are checked but whose file is
     * already gone stay in the list. The second pass removes the recorded items in a separate
     * loop, because removing from videos while walking its own iterator would throw
     * ConcurrentModificationException.
     */
    public void deleteSelected() {

		Iterator<VideoItem> itor = videos.iterator();
		ArrayList<VideoItem> tmplist =new ArrayList<VideoItem>();
		while (itor.hasNext()) {
			VideoItem item = itor.next();
			if (item.isChecked()) {
				File f = new File(item.getPath());
				if (f.exists()) {
					tmplist.add(item);
					String type = item.getType();
					// Items tagged "other" came from the video table and are deleted there. The
					// extension-tagged items came from the files table, so their rows are deleted
					// through that URI. Both match the _data column against the absolute path.
					if(type.equals("other")){
						getContext().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
								MediaStore.Video.Media.DATA + "=?", new String[]{f.getAbsolutePath()});
						f.delete();
					}else{
						Uri mUri = Uri.parse("content://media/external/file");
						getContext().getContentResolver().delete(mUri,
								MediaStore.Files.FileColumns.DATA + "=?", new String[]{f.getAbsolutePath()});
						f.delete();						
					}
				}
			}
		}

		// Every recorded item was checked in the first pass, so this loop removes all of them from
		// videos.
		itor = tmplist.iterator();
		while (itor.hasNext()) {
			VideoItem item = itor.next();
			if (item.isChecked()) {
				videos.remove(item);
			}
		}
        // After the list shrinks, the adapter is refreshed, the selection manager gets the list
        // again, and the selection, calculator and selectedSize are all cleared, so the bar and
        // the button show zero.
        adapter.notifyDataSetChanged(); 	
        selectionHelper.setItems(videos);
        selectionHelper.getSelection().clear();
        sizeCalculator.reset();
        selectedSize = 0;
       
        // The total is re-queried rather than reduced by the deleted sizes, so it reflects the
        // rows just removed from MediaStore.
        updateSizeText();
        updateDeleteButton();
		Context context = getContext();
        // When no video is left, the content area is hidden and the "novideo" view is shown, as
        // after an empty load.
        if (adapter.getCount() == 0) {
            rootView.findViewById(ResourceHelper.getResourceId(context, "id", "content")).setVisibility(View.GONE);
            rootView.findViewById(ResourceHelper.getResourceId(context, "id", "novideo")).setVisibility(View.VISIBLE);
        }
        
    }


    /**
     * Runs on the LoadVideosTask background thread. It clears the list, then adds a row from
     * either query only when its size is above zero and its file exists on disk, so rows for
     * missing files are skipped.
     */
    public void loadVideos() {

        videos.clear();
        Context context = getContext();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inDither=false;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;


        if (cursor != null) {
             while (cursor.moveToNext()) {
            	// The duration is read in milliseconds and turned into display text by
            	// formatDuration.
            	long audiotime = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
            	String tilte = (String) cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
            	long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));
            	String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
        		int id =cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID));
        		File f = new File(path);
            	if(size>0 && f.exists()){
                	// Video-table items get type "other", which deleteSelected uses to pick the
                	// video table, and the mime type "video/mp4", which is used for playback.
                	videos.add(new VideoItem(tilte,size,formatDuration(audiotime), path,id,"other","video/mp4"));
            	} 		
            }
           
             cursor.close();
        }
		// The SDK level is parsed from the Build.VERSION.SDK string; the files-table query runs
		// only when it is 14 or above.
		int verson = Integer.valueOf(android.os.Build.VERSION.SDK);
		if (verson >= 14) {
			Uri mUri = Uri.parse("content://media/external/file");
			// Four LIKE patterns, one per extension, joined by OR. The leading % matches any
			// prefix, so a path such as /sdcard/x.rmvb matches "%.rmvb".
			Cursor cursor1 = context.getContentResolver().query(
					mUri,
					null,
					"( " + MediaStore.Files.FileColumns.DATA + " like ?"
							+ " or " + MediaStore.Files.FileColumns.DATA
							+ " like ?" + " or "
							+ MediaStore.Files.FileColumns.DATA + " like ?"
							+ " or " + MediaStore.Files.FileColumns.DATA
							+ " like ?)",
					new String[] { "%.flv", "%.rmvb", "%.f4v", "%.qmv" }, null);
			if (cursor1 != null) {
				while (cursor1.moveToNext()) {
					String tilte = (String) cursor1
							.getString(cursor1
									.getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE));
					long size = cursor1
							.getLong(cursor1
									.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
					String path = cursor1
							.getString(cursor1
									.getColumnIndex(MediaStore.Files.FileColumns.DATA));
					int id = cursor1
							.getInt(cursor1
									.getColumnIndex(MediaStore.Files.FileColumns._ID));
					File f = new File(path);
					if (size > 0 && f.exists()) {
						// The files table has no duration here, so these items show "not known".
						// The type records which extension matched.
						if (path.endsWith(".flv")) {
							videos.add(new VideoItem(tilte, size, "not known",
									path, id, "flv", "video/mp4"));
						} else if (path.endsWith(".rmvb")) {
							videos.add(new VideoItem(tilte, size, "not known",
									path, id, "rmvb", "video/mp4"));
						} else if (path.endsWith(".f4v")) {
							videos.add(new VideoItem(tilte, size, "not known",
									path, id, "f4v", "video/mp4"));
						} else if (path.endsWith(".qmv")) {
							videos.add(new VideoItem(tilte, size, "not known",
									path, id, "qmv", "video/mp4"));	
						}
					}
				}
				cursor1.close();
			}
		}
	}
    /**
     * Sums the SIZE of every video-table row whose file exists, with no size>0 check. It then adds
     * the SQL sum of _size over the files-table rows matching the four extensions, without
     * checking that those files exist. For example, existing rows of 100 MB and 50 MB plus a
     * matched sum of 30 MB give 180 MB.
     */
    public long computeTotalSize() {
    	
        long size = 0;
        Context context = getContext();
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
           
            		String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
            		File f = new File(path);
            		if(f.exists()){
                        long sizenow = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.SIZE));
                    	size = size + sizenow;
            		}
            		
            }
            cursor.close();
        }
        
		int verson = Integer.valueOf(android.os.Build.VERSION.SDK);
		if (verson >= 14) {
			Uri mUri = Uri.parse("content://media/external/file");
			// The aggregate projection makes the query return a single row, so the loop below adds
			// the sum once.
			Cursor cursor1 = context.getContentResolver().query(
					mUri,
					new String[] { "sum(_size) as sum_size" },
					"( " + MediaStore.Files.FileColumns.DATA + " like ?"
							+ " or " + MediaStore.Files.FileColumns.DATA
							+ " like ?" + " or "
							+ MediaStore.Files.FileColumns.DATA + " like ?"
							+ " or " + MediaStore.Files.FileColumns.DATA
							+ " like ?)",
					new String[] { "%.flv", "%.rmvb", "%.f4v", "%.qmv" }, null);
			if (cursor1 != null) {
				while (cursor1.moveToNext()) {
					long sizenow = cursor1.getLong(cursor1
							.getColumnIndex("sum_size"));
					size = size + sizenow;
				}
				cursor1.close();
			}
		}
        
        return size;
    }

    /**
     * Converts milliseconds to minutes'seconds" without zero padding. For 125000: 125000/60000 = 2
     * and 125000%60000/1000 = 5, giving 2'5". Anything under a minute, such as 45000, gives 45".
     */
    private String formatDuration(long duration) {
        String s="";
        if (duration>=60000){
        		s=(duration/60000+"'"+duration%60000/1000+"\"");
        }else{
        		s=(duration/1000+"\"");
        }
        return s;
    }


    /**
     * doInBackground loads the rows and builds the adapter off the UI thread, so the size sort in
     * the adapter constructor also runs there. onPostExecute then finishes the setup on the UI
     * thread.
     */
    private class LoadVideosTask extends AsyncTask<Void, Void, VideoAdapter> {

        @Override
        protected VideoAdapter doInBackground(Void... params) {
            loadVideos();
            return new VideoAdapter(getContext(), videos);
        }

        @Override
        protected void onPostExecute(VideoAdapter result) {
            // Runs on the UI thread. The selection manager and calculator are created in the same
            // callback as setAdapter, so they exist before a later layout pass calls getView,
            // which uses both.
            progressBar.setVisibility(View.GONE);
            adapter = result;
            videoList.setAdapter(adapter);
            if (adapter.getCount() == 0){
		Context context = getContext();
                rootView.findViewById(ResourceHelper.getResourceId(context, "id", "content")).setVisibility(View.GONE);
                rootView.findViewById(ResourceHelper.getResourceId(context, "id", "novideo")).setVisibility(View.VISIBLE);
            }
            selectionHelper = new SelectionManager(selectAllBox, videos);            
            sizeCalculator = new MediaSizeTotal();
            updateSizeText();
            updateDeleteButton();

            videoList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // videos is the list the adapter sorted, so a clicked position maps to the
                    // item shown in that row.
                    VideoItem videoItem = videos.get(position);
                    Uri uri = Uri.fromFile(new File(videoItem.getPath()));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Asks the system to view the file with the item's mime type. Any exception
                    // from startActivity, such as no app handling the intent, shows the
                    // "video_notexist" toast instead.
                    intent.setDataAndType(uri, videoItem.mimeType);
                    		try{
                    			getContext().startActivity(intent);
                    			
                    		}catch (Exception e) {
								Context context = getContext();
								Toast toast = new Toast(context);
								toast.makeText(
										context,
										context
												.getResources()
												.getString(
														ResourceHelper
																.getResourceId(
																		context,
																		"string",
																		"video_notexist")),
										Toast.LENGTH_SHORT).show();
								
								e.printStackTrace();
						}
                   
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                	// An empty selection only posts message 2. Otherwise a confirmation dialog
                	// opens: the platform AlertDialog when DeviceUtils.getSdkChannel returns the
                	// fixed string compared here, and DialogFactory otherwise. Both dialogs have
                	// the same title, message and confirm action.
                	if (selectionHelper.getSelection().getCount() == 0){
                        messageHandler.sendEmptyMessage(2);
                	}else{
            		Context context = getContext();
            		   if(DeviceUtils.getSdkChannel(context).equals("AQ200009")){
							new AlertDialog.Builder(context)
									.setTitle(
											ResourceHelper.getResourceId(
													context, "string",
													"item_label_video"))
									.setMessage(
											context.getResources().getString(
													ResourceHelper
															.getResourceId(
																	context,
																	"string",
																	"video_dialog_delete"),
													selectionHelper.getSelection().getCount()))
									.setPositiveButton(
											ResourceHelper.getResourceId(
													context, "string",
													"reduce_weight_dialog_ok"),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// The toast text is built before deleteSelected
													// runs, because that call clears the selection and
													// zeroes selectedSize. In the opposite order the
													// toast would report 0 items and 0 bytes.
													Context context = getContext();
													dialog.dismiss();
													new Toast(context);
													Toast toast = Toast
															.makeText(
																	context,
																	getContext()
																			.getResources()
																			.getString(
																					ResourceHelper
																							.getResourceId(
																									context,
																									"string",
																									"video_delete_successed"),
																					selectionHelper
																							.getSelection()
																							.getCount(),
																					Formatter
																							.formatFileSize(
																									getContext(),
																									selectedSize)),
																	Toast.LENGTH_SHORT);
													toast.show();
													deleteSelected();
												}
											})
									.setNegativeButton(
											ResourceHelper.getResourceId(
													context, "string",
													"reduce_weight_dialog_cancel"),
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													dialog.dismiss();
												}
											}).create().show();
							
						}else{
        		new DialogFactory.DialogFactoryBuilder(context)
				.setTitle(
						ResourceHelper.getResourceId(context, "string",
								"item_label_video"))
				.setMessage(
						context.getResources().getString(
								ResourceHelper.getResourceId(context,
										"string", "video_dialog_delete"),
								selectionHelper.getSelection().getCount()))
				.setLeftButton(
						ResourceHelper.getResourceId(context, "string",
								"reduce_weight_dialog_ok"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
								// Same order as in the other dialog: capture the count and size in
								// the toast, then delete.
								Context context = getContext();
								arg0.dismiss();
								new Toast(context);
								Toast toast = Toast
										.makeText(
												context,
												getContext()
														.getResources()
														.getString(
																ResourceHelper
																		.getResourceId(
																				context,
																				"string",
																				"video_delete_successed"),
																selectionHelper
																		.getSelection()
																		.getCount(),
																Formatter
																		.formatFileSize(
																				getContext(),
																				selectedSize)),
												Toast.LENGTH_SHORT);
								toast.show();
								deleteSelected();
							}
						})
				.setMiddleButton(
						ResourceHelper.getResourceId(context, "string",
								"reduce_weight_dialog_cancel"),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
								arg0.dismiss();
							}
						}).create().show();
        }
            }}
            });

            // When SelectionManager reports a checked state, the selected size becomes the sum of
            // every video. computeTotal takes its SizedItem branch because the list holds
            // VideoItems. Unchecking zeroes both the field and the calculator.
            selectionHelper.setSelectionListener(new SelectionManager.SelectionListener() {
            	
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    adapter.notifyDataSetChanged();

                    if (checked) {
                        selectedSize = sizeCalculator.computeTotal(videos);
                    } else {
                        selectedSize = 0;
                        sizeCalculator.reset();
                    }
                    updateDeleteButton();
                }
            });
        }

        
        
    }

    /**
     * Row model. Checkable holds the checkbox state that deleteSelected reads, and SizedItem lets
     * MediaSizeTotal sum the sizes.
     */
    public class VideoItem implements Checkable, SizedItem {

        public String name;
        public String duration;
        public long size;
        public String path;
        public String mimeType;
        private int id;
        /**
         * "other" for video-table rows, or the matched extension for files-table rows;
         * deleteSelected branches on it.
         */
        private String type;
        private boolean checked = false;

        public VideoItem(String name,long size, String time, String path,int id,String type,String videotype) {
            this.name = name;
            this.size = size;
            this.duration = time;
            this.path = path;
            this.id = id;
            this.type = type;
            this.mimeType = videotype;
        }

        public int getId() {
            return id;
        }

        public String getPath() {
            return path;
        }

        /**
         * Always "video"; passed to ThumbnailLoader.loadAsync together with the path and id.
         */
        public String getMediaKind() {
            return "video";
        }

        public String getType()
        {
            return type; 
        }
        @Override
        public boolean isChecked() {
            return checked;
        }

        @Override
        public void setChecked(boolean newState) {
            checked = newState;
        }

        @Override
        public void toggle() {             
            setChecked(!checked);
        }

        @Override
        public long getSize() {
            return size;
        }
    
    }


    /**
     * Receives the page's videos list itself, so the sort in the constructor reorders the page's
     * list too. The constructor also assigns the outer thumbnailLoader and thumbnails fields.
     */
    public class VideoAdapter extends BaseAdapter {
       

        public class ViewHolder {
            ImageView thumbView;
            TextView nameView;
            TextView sizeView;
            CheckBox checkBox;
            TextView durationView;
        }

        protected LayoutInflater inflater;
        protected Context context;
        protected List<VideoItem> items;

        public VideoAdapter(Context context, List<VideoItem> infos) {

            this.context = context;
            items = infos;
            inflater = LayoutInflater.from(context);
            thumbnailLoader = new ThumbnailLoader();
            thumbnails = new ArrayList<Bitmap>();

            // Largest videos first
            Collections.sort(items, new Comparator<VideoItem>() {
                public int compare(VideoItem audio1, VideoItem audio2) {
                	if(audio1.getSize()>audio2.getSize()){
                		return -1;
                	}else if(audio1.getSize()<audio2.getSize()){
                		return 1;
                	}else{
                		return 0;
                	
                	}
                	

                }
            });
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int location) {
            // Returns the item's name, not the VideoItem.
            return items.get(location).name;
        }

        @Override
        public long getItemId(int location) {
            return location;
        }

        /**
         * View-holder pattern: a new row is inflated and its child views stored in a ViewHolder
         * tag, while a recycled row reuses the holder from its tag.
         */
        @Override
        public View getView(int location, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View view = convertView;

        	Context context = getContext();
                
            if (view == null) {

            	holder = new ViewHolder();
            	view=LayoutInflater.from(this.context).inflate(
    					ResourceHelper.getResourceId(context, "layout", "videolist"), parent,false);
            	holder.thumbView = (ImageView) view.findViewById(ResourceHelper	.getResourceId(context, "id", "grid_item_img11"));
            	holder.nameView = (TextView) view.findViewById(ResourceHelper	.getResourceId(context, "id", "grid_video_name"));
            	holder.durationView = (TextView) view.findViewById(ResourceHelper	.getResourceId(context, "id", "grid_video_time"));
            	holder.sizeView = (TextView) view.findViewById(ResourceHelper	.getResourceId(context, "id", "grid_video_size"));
            	holder.checkBox = (CheckBox) view.findViewById(ResourceHelper	.getResourceId(context, "id", "checkbox_selected"));
                view.setTag(holder);
            } else {
            	holder = (ViewHolder) view.getTag();
            }

            if (location < items.size()){
                final VideoItem videoItem = videos.get(location);

                final ImageView imageView = holder.thumbView;
                // Tagging the ImageView with the path lets the async callback look up, through
                // findViewWithTag, the view that currently shows that path. A row already recycled
                // for another video no longer carries the tag, so it does not get the late bitmap.
                imageView.setTag(videos.get(location).getPath());
                
    	
                Bitmap imageBitmap = thumbnailLoader.loadAsync(getContext(),videos.get(location).getPath(),videos.get(location).getMediaKind(),videos.get(location).getId(), new ThumbnailLoader.ImageCallback() {
                public void onImageLoaded(Bitmap imageDrawable, String imageUrl) {
                                        
                    ImageView imageViewByTag = (ImageView) videoList.findViewWithTag(imageUrl);
                    if (imageViewByTag != null) {
                        imageViewByTag.setImageBitmap(imageDrawable);
                    }
                }
            });
            
                // When loadAsync returns null, the "videoitem" drawable is shown until the
                // callback sets the bitmap.
                if (imageBitmap == null) {
                    imageView.setImageResource(ResourceHelper.getResourceId(context,"drawable","videoitem"));
                } else {
                    imageView.setImageBitmap(imageBitmap);
                }

                holder.nameView.setText(items.get(location).name);
                holder.sizeView.setText(Formatter.formatFileSize(context, items.get(location).size));
                holder.durationView.setText(items.get(location).duration);
                // The tag must be set before setChecked. A recycled checkbox still has the
                // previous row's listener, and if the state changes it fires with checked equal to
                // this item's own flag. The guard then sees no difference and does nothing.
                holder.checkBox.setTag(items.get(location));
                holder.checkBox.setChecked(items.get(location).isChecked());

                holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                        CheckBox checkBox = (CheckBox) compoundButton;
                        VideoItem videoChecked = (VideoItem) checkBox.getTag();
                        // The guard skips callbacks where the item already holds the new state,
                        // such as those caused by binding the row.
                        if (videoChecked.isChecked() != checked) {
                            videoChecked.setChecked(checked);
                            // updateTotal adds the size when the box is checked and subtracts it
                            // when unchecked. With 0 selected, checking a 40 MB video gives 40 MB,
                            // and unchecking it returns 0.
                            selectedSize = sizeCalculator.updateTotal(videoItem, videoItem.isChecked());
                            selectionHelper.setItemChecked(videoItem, videoItem.isChecked());
                            VideoCleanPage.this.adapter.notifyDataSetChanged();
                            updateDeleteButton();
                        }
                    }
                });
                // Called on every row bind.
                selectionHelper.updateCounts();
            }

            return view;
        }
    }

	/**
	 * Builds each TextView that rightBarSwitcher alternates between, right-aligned and in the
	 * highlight colour, so the selected size stands out like the highlighted total.
	 */
	@Override
	public View makeView() {
		Context context = getContext();
		TextView t = new TextView(context);
		t.setGravity(Gravity.RIGHT);
		t.setTextColor(getContext().getResources().getColor(ResourceHelper
				.getResourceId(context, "color", "highlight")));
		return t;
	}
	
}
