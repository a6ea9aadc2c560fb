/*
 * Shows the audio files listed in the external MediaStore as a checkable list, with each file's
 * size, a running total of the selected size, and a delete button. getPageView builds the view
 * once: loadAudioItems fills audioItems, the adapter sorts that same list in place, largest first,
 * and SelectionManager and MediaSizeTotal keep the checked state and the summed bytes in
 * selectedSize. Checkbox changes, select-all and deletion all end in updateButtons, which
 * refreshes the button label and the animated size text. deleteSelected, updateButtons and
 * updateTotalSize use fields that getPageView only sets when the list is non-empty, so they depend
 * on that call having run first.
 */
package com.lenovo.cleanmanager.media;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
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
 * Implements ViewFactory so that sizeSwitcher can ask makeView for each TextView it switches
 * between.
 */
public class AudioPage extends MediaPage implements ViewSwitcher.ViewFactory {

	private View rootView = null;
	private List<AudioItem> audioItems = new ArrayList<AudioPage.AudioItem>();
	private TextView sizeLabel = null;
	/**
	 * Holds the text last shown in sizeSwitcher, so an unchanged value does not replay the slide
	 * animation.
	 */
	private String lastSizeText = null;
	private TextSwitcher sizeSwitcher = null;
	
	private AudioListAdapter listAdapter;
	/**
	 * Holds the summed bytes of the checked items. It is shown in the switcher and in the delete
	 * toast, and it is reset to zero after a delete or when all items are unchecked.
	 */
	private long selectedSize = 0;
	private SelectionManager selectionManager;
	private MediaSizeTotal selectionSizer;
	private Button deleteButton = null;
	private long pendingSize = 0;
	private ListView listView;
	/**
	 * Created with the page view; deleteSelected resets it before removing files.
	 */
	private MediaPlayer player = null;
	protected AudioPage(Context context){
		super(context);
		
		
	}
	@Override
	public String getTitle() {
		Context  ctx =  this.getContext();
		return this.getContext().getResources().getString(ResourceHelper.getResourceId(ctx, "string", "sdcard_audio_usage"));
	}

	@Override
	public View getPageView(int positon, ViewGroup parent) {
		// The view is built once and then cached, so the MediaStore query and the wiring below run
		// only on the first call.
		if (rootView != null)
			return rootView;
		Context  ctx =  this.getContext();
		rootView = LayoutInflater.from(ctx).inflate(ResourceHelper.getResourceId(ctx, "layout", "musicmain"), null);
		player = new MediaPlayer(); 
		loadAudioItems();
		sizeLabel = (TextView) rootView.findViewById(ResourceHelper.getResourceId(ctx, "id", "bottom_bar_text_left"));
		sizeSwitcher = (TextSwitcher) rootView.findViewById(ResourceHelper.getResourceId(ctx, "id", "bottom_bar_text_right"));
		sizeSwitcher.setFactory(this);
		Animation in = AnimationUtils.loadAnimation(getContext(), ResourceHelper.getResourceId(ctx, "anim", "slide_in_up"));
		Animation out = AnimationUtils.loadAnimation(getContext(), ResourceHelper.getResourceId(ctx, "anim", "slide_out_down"));
		sizeSwitcher.setInAnimation(in);
		sizeSwitcher.setOutAnimation(out);
		// With no audio, the empty view is shown and the method returns early, so deleteButton,
		// selectionManager, selectionSizer and listAdapter stay null.
		if(this.audioItems.size()==0){
			rootView.findViewById(ResourceHelper.getResourceId(ctx, "id", "content")).setVisibility(View.GONE);
			rootView.findViewById(ResourceHelper.getResourceId(ctx, "id", "noaudio")).setVisibility(View.VISIBLE);
			return rootView;
		}
		deleteButton = (Button) rootView.findViewById(ResourceHelper.getResourceId(ctx, "id", "btn_delete"));
		CheckBox cb = (CheckBox) rootView.findViewById(ResourceHelper.getResourceId(ctx, "id", "checkbox_select_all"));
		selectionManager = new SelectionManager(cb, audioItems);
		selectionSizer = new MediaSizeTotal();
		// The total comes from a MediaStore aggregate query, not from summing audioItems.
		updateTotalSize();
		updateButtons();
		listView = (ListView) rootView.findViewById(ResourceHelper.getResourceId(ctx, "id", "video_list"));
		// The adapter constructor sorts audioItems in place, so the click positions below index
		// the sorted order that the list displays.
		listView.setAdapter(listAdapter = new AudioListAdapter(getContext(),audioItems));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> listview, View listitemview,
					int position, long id) {

				final AudioItem musicItem = audioItems.get(position);
				Context ctx = getContext();
				// Builds a file URI from the stored path and pairs it with the MediaStore MIME
				// type. If no activity can handle it, startActivity throws and a toast is shown
				// instead.
				Uri data = Uri.fromFile(new File(musicItem.path));
				Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(data, musicItem.mimeType);
				try {
					getContext().startActivity(intent);
				} catch (Exception e) {
					Toast mToast = new Toast(getContext());
					mToast.makeText(getContext(),getContext().getResources().getString(ResourceHelper.getResourceId(ctx, "string", "audio_notexist")), Toast.LENGTH_SHORT).show();					
					e.printStackTrace();
				}			
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty selection posts message 2, which the handler turns into a toast.
				if (selectionManager.getSelection().getCount() == 0){
					//can't delete;
					handler.sendEmptyMessage(2);
				}
				else{
					Context ctx = getContext();
					// The confirm dialog is the platform AlertDialog when the SDK channel equals
					// this exact string, and a DialogFactory dialog otherwise. Both confirm
					// buttons do the same toast-then-delete.
					if(DeviceUtils.getSdkChannel(ctx).equals("AQ200009")){
					new AlertDialog.Builder(ctx).setTitle(ResourceHelper.getResourceId(ctx, "string", "item_label_audio")).setMessage(getContext().getResources().getString(ResourceHelper.getResourceId(ctx, "string", "audio_dialog_delete"),selectionManager.getSelection().getCount()))
					.setPositiveButton(ResourceHelper.getResourceId(ctx, "string", "reduce_weight_dialog_ok"), new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							Context ctx = getContext();
							Toast mToast = new Toast(ctx);
							// The toast is built before deleteSelected, because deleting clears
							// the selection count and zeroes selectedSize.
							mToast.makeText(ctx, ctx.getResources().getString(ResourceHelper.getResourceId(ctx, "string", "audio_delete_successed"),selectionManager.getSelection().getCount(),Formatter.formatFileSize(ctx,selectedSize)), Toast.LENGTH_SHORT).show();
							deleteSelected();
						}
					}).setNegativeButton(ResourceHelper.getResourceId(ctx, "string", "reduce_weight_dialog_cancel"),new android.content.DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).create().show();
					}else{
					DialogFactory.DialogFactoryBuilder dialogFactoryBuilder = new DialogFactory.DialogFactoryBuilder(ctx);
					dialogFactoryBuilder
							.setTitle(ResourceHelper.getResourceId(ctx, "string", "item_label_audio"))
							.setMessage(
									getContext()
											.getResources()
											.getString(
													ResourceHelper.getResourceId(
															ctx, "string",
															"audio_dialog_delete"),
													selectionManager.getSelection().getCount()))
							.setLeftButton(
									ResourceHelper.getResourceId(ctx, "string",
											"reduce_weight_dialog_ok"),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
											Context ctx = getContext();
											Toast mToast = new Toast(ctx);
											mToast.makeText(
															ctx,
															ctx.getResources()
																	.getString(
																			ResourceHelper
																					.getResourceId(
																							ctx,
																							"string",
																							"audio_delete_successed"),
																			selectionManager
																					.getSelection()
																					.getCount(),
																			Formatter
																					.formatFileSize(
																							ctx,
																							selectedSize)),
															Toast.LENGTH_SHORT)
													.show();
											deleteSelected();
										}
									})
							.setMiddleButton(
									ResourceHelper.getResourceId(ctx,
											"string", "reduce_weight_dialog_cancel"),
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									}).create().show();
				}
			}
			}
		});
		// Handles select-all: checking it sums every item through computeTotal, and unchecking it
		// zeroes the size and resets the sizer. It then refreshes the rows and the labels.
		selectionManager.setSelectionListener(new SelectionManager.SelectionListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				listAdapter.notifyDataSetChanged();
				if (isChecked) {
					selectedSize = selectionSizer.computeTotal(audioItems);
				}
				else {
					selectedSize = 0;
					selectionSizer.reset();
				}
				updateButtons();
			}
		});
		return rootView;
	}
	
	private void updateTotalSize() {
		long size = getTotalSize();
		Context ctx = getContext();
		// Fills the total-size string resource with the formatted byte count, then colours part of
		// it.
		String text = ctx.getResources().getString(ResourceHelper.getResourceId(ctx, "string", "audio_total_size"),Formatter.formatFileSize(ctx, size));
		sizeLabel.setText(text);
		highlightSize(text, sizeLabel);
	}
	
	private void updateButtons() {
		Context ctx = getContext();
		// The button label embeds the current selection count.
		deleteButton.setText(ctx.getResources().getString(ResourceHelper.getResourceId(ctx, "string", "audio_clear"),selectionManager.getSelection().getCount()));
		updateSizeText(Formatter.formatFileSize(ctx, selectedSize));
		
	}
	
	private void updateSizeText(String text) {
		
		// setText on a TextSwitcher animates the next child in, so it is called only when the text
		// changes. For example, two updates that both read "1.2 MB" animate once.
		if (lastSizeText == null || !lastSizeText.equals(text)) {
			sizeSwitcher.setText(text);
		}
		lastSizeText = text;
	
	}
	
	private void highlightSize(CharSequence text, TextView textview) {
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		Context ctx = getContext();
		// The colour span runs from index 6 to the end, so the formatted text must be at least six
		// characters long.
		style.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(ResourceHelper.getResourceId(ctx, "color", "highlight"))),  6, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textview.setText(style);
	}
	
	/**
	 * Works in two passes. The first collects checked items whose files exist, deleting each one's
	 * MediaStore row (matched on the _data path) and then its file. The second removes the
	 * collected items from audioItems; they are removed after the first loop because changing the
	 * list while its iterator is open would throw ConcurrentModificationException. A checked item
	 * whose file is missing is not collected and stays in the list.
	 */
	public void deleteSelected() {
		Iterator<AudioItem> iterator = audioItems.iterator();
		ArrayList<AudioItem> tmplist = new ArrayList<AudioPage.AudioItem>();
		player.reset();
		Context ctx = getContext();
		while(iterator.hasNext()){
			AudioItem item = iterator.next();
			if(item.isChecked()){
				File f1 = new File(item.path);
				if (f1.exists() ){
					tmplist.add(item);
					getContext().getContentResolver().delete(
							MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "_data=?",
							new String[] { f1.getAbsolutePath() });
					f1.delete();
				}
			}
		}
		iterator = tmplist.iterator();
		
		while (iterator.hasNext()) {
			AudioItem tmpItem = iterator.next();
			audioItems.remove(tmpItem);
		} 
		tmplist.clear();
		listAdapter.notifyDataSetChanged();
		// Resyncs the selection manager with the shrunk list and zeroes all selection state before
		// the labels are redrawn.
		selectionManager.setItems(audioItems);
		selectionManager.getSelection().clear();
		selectionSizer.reset();
		selectedSize = 0;
		updateTotalSize();
		updateButtons();
		// Switches to the empty view once the last item has been deleted.
		if(audioItems.size()==0){
			rootView.findViewById(ResourceHelper.getResourceId(ctx, "id", "content")).setVisibility(View.GONE);
			rootView.findViewById(ResourceHelper.getResourceId(ctx, "id", "noaudio")).setVisibility(View.VISIBLE);
		}
	}
	
	
	
	/**
	 * Rebuilds audioItems from a query with no projection, filter or sort order, so the rows come
	 * in provider order until the adapter sorts them. A null cursor leaves the list empty. TITLE,
	 * ARTIST and SIZE are looked up with getColumnIndexOrThrow, which throws if a column is
	 * absent.
	 */
	public void loadAudioItems(){
		audioItems.clear();
		Context ctx = this.getContext();
		ContentResolver contentResolver = ctx.getContentResolver();
		Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null); 
		if(cursor!=null){
			while(cursor.moveToNext()){
				String tilte =cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.TITLE));
				String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.ARTIST));
				long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.AudioColumns.SIZE));
				String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
				String type = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
				audioItems.add(new AudioItem(tilte,size,artist,path,type,"play"));
			}
			cursor.close();
		}
	}
	
	public long getTotalSize() {
		Context ctx = this.getContext();
		ContentResolver contentResolver = ctx.getContentResolver();		
		long size = 0;
		// The projection is an SQL aggregate, so the provider returns a single row whose sum_size
		// column holds the byte total of all audio rows.
		final String sumsize = "sum(" + MediaStore.Audio.Media.SIZE + ") as sum_size";
		final String[] projection = new String[] {sumsize};
		Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null); 
		
		if(cursor!=null){
			// With one aggregate row, the loop reads one value; a null cursor leaves the result at
			// 0.
			while(cursor.moveToNext()){
				size = cursor.getLong(cursor.getColumnIndex("sum_size"));
			}
			cursor.close();
		}
		return size;
	}
	
	/**
	 * One list row. The checked flag is kept only here, and getSize feeds the adapter's size sort.
	 */
	public class AudioItem implements Checkable,SizedItem{
		public String title;
		public long size;
		public String artist;
		public String path;
		public String mimeType;
		public String flag;
		private boolean checked = false;
		
		public AudioItem(String name,long size,String artist,String path,String type,String flag){
			this.title = name;
			this.size = size;
			this.artist = artist;
			this.path = path;
			this.mimeType = type;
			this.flag = flag;
		}

		@Override
		public boolean isChecked() {
			return checked;
		}

		@Override
		public void setChecked(boolean checked) {
			this.checked = checked;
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
	 * Holds the same list object as audioItems, so the sort in its constructor and later removals
	 * apply to the page's list too.
	 */
	public class AudioListAdapter extends BaseAdapter{

		protected Context context;
		protected LayoutInflater inflater;
		protected List<AudioItem> items;
		public AudioListAdapter(Context context,List<AudioItem> itemlist){
			this.context = context;
			this.items = itemlist;
			this.inflater = LayoutInflater.from(context);
			// largest files first
			Collections.sort(this.items,new Comparator<AudioItem>() {
				@Override
				public int compare(AudioItem lhs, AudioItem rhs) {
					return compareSizes(lhs, rhs);
				}
	
			// Sorts in descending order: a 5 MB item against a 3 MB item returns -1, so the 5 MB
			// item comes first. Equal sizes return 0, and Collections.sort is stable, so those
			// items keep their query order.
			private int compareSizes(AudioItem lhs, AudioItem rhs)
			{
				if (lhs.getSize() > rhs.getSize())
					return -1;
				else if (lhs.getSize() < rhs.getSize())
					return 1;
				else
					return 0;
			}	
			});
		}
		@Override
		public int getCount() {
			return this.items.size();
		}
		@Override
		public Object getItem(int location) {
			return items.get(location);
		}
		@Override
		public long getItemId(int location) {
			// Uses the row position as the id, so ids change when items are removed.
			return location;
		}
		
		/**
		 * Cached in the row view's tag, so recycled rows skip the findViewById lookups.
		 */
		public class ViewHolder{
			ImageView thumbnailView;
			TextView titleView;
			TextView sizeView;
			TextView artistView;
			CheckBox checkBox;
		}
		@Override
		public View getView(int location, View convertView, ViewGroup parent) {
			final AudioItem musicItem;
			ViewHolder holder = null;
			
			Context  ctx = AudioPage.this.getContext();
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(ResourceHelper.getResourceId(ctx, "layout", "musiclist"), parent, false);
				holder.thumbnailView = (ImageView) convertView.findViewById(ResourceHelper.getResourceId(ctx, "id", "grid_item_img111"));
				holder.titleView = (TextView) convertView.findViewById(ResourceHelper.getResourceId(ctx, "id", "grid_music_name"));
				holder.artistView = (TextView) convertView.findViewById(ResourceHelper.getResourceId(ctx,"id","grid_music_artist"));
				holder.sizeView = (TextView) convertView.findViewById(ResourceHelper.getResourceId(ctx, "id", "grid_music_size"));
				holder.checkBox = (CheckBox) convertView.findViewById(ResourceHelper.getResourceId(ctx, "id", "checkbox_selected"));
				convertView.setTag(holder);		
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			// A position past the end of the list leaves the recycled view as it is.
			if(location<items.size()){
				musicItem = (AudioItem) audioItems.get(location);
				holder.titleView.setText(items.get(location).title);
				holder.thumbnailView.setBackgroundResource(ResourceHelper.getResourceId(ctx, "drawable", "audioitem_bg"));
				holder.sizeView.setText(Formatter.formatFileSize(AudioPage.this.getContext(), items.get(location).size));
				holder.artistView.setText(items.get(location).artist);
				// The tag links the checkbox to its current item. setChecked runs while a recycled
				// row's earlier listener may still be attached; that listener reads the new item
				// from the tag, and because the states already match, it does nothing.
				holder.checkBox.setTag(items.get(location));
				holder.checkBox.setChecked(items.get(location).isChecked());
			
				
				
				holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						CheckBox checkBox = (CheckBox) buttonView;
						AudioItem item = (AudioItem) checkBox.getTag();
						// Acts only on a real change, which also filters out the programmatic
						// setChecked made while binding the row.
						if (item.isChecked() != isChecked) {
							
							item.setChecked(isChecked);
							// updateTotal adjusts the running byte total for this one item, and
							// the selection manager is then told, so that its count matches before
							// the labels refresh.
							selectedSize = selectionSizer.updateTotal(musicItem, musicItem.isChecked());
							selectionManager.setItemChecked(musicItem, musicItem.isChecked());
							listAdapter.notifyDataSetChanged();
							updateButtons();
						}
					}
					
				});
				//update selection counts;
				selectionManager.updateCounts();
			}
			return convertView;
		}
		
		
		
		
	}

	@Override
	public View makeView() {
		Context  ctx =  getContext();
		TextView t = new TextView(ctx);
		t.setGravity(Gravity.RIGHT);
		t.setTextColor(getContext().getResources().getColor(ResourceHelper.getResourceId(ctx, "color", "highlight")));
		return t;
	}
	
	/**
	 * Only message 2 is handled; it shows the no-selection toast on the thread that created this
	 * Handler.
	 */
	private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
               case 2:
            	  Toast mToast;
            	  Context ctx= getContext();
            	  mToast = new Toast(getContext());
            	  mToast.makeText(getContext(),getContext().getResources().getString(ResourceHelper.getResourceId(ctx, "string", "noaudio_check_select")), Toast.LENGTH_SHORT).show();
                  break;
            }
        };
    };
}
