/*
 * Shows five categories of junk files, one JunkFileGroup per row, with the icon and title picked
 * by row position, and lets the user tick which ones to remove. Row checkboxes write the choice
 * back to the group and call onSelectionChanged. startScan runs CleanTask in the background.
 * CleanTask first totals the ticked groups into sizeText, cleanFileCount and totalSize, then
 * deletes their files and removes parent folders left empty, and finally calls onCleanFinished.
 * Parents whose path matches isLostDirPath are never queued for removal.
 */
package com.lenovo.cleanmanager.allRubbish;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Html;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.cleanmanager.ResourceHelper;
import com.lenovo.cleanmanager.junk.FileUtils;
import com.lenovo.cleanmanager.junk.JunkFileGroup;
import com.lenovo.cleanmanager.junk.RubbishCategory;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class SystemRubbishAdapter extends BaseAdapter {

    private Context context;
    /**
     * Both arrays are indexed by row position, so the group list must hold five groups in the same
     * order as these resources. getFileCount, getCheckedSizeText and CleanTask also read indices 0
     * to 4.
     */
    private int[] iconIds = new int[5];
    private int[] titleIds = new int[5];
    /**
     * Replaced by the caller's list in the constructor; that list is kept, not copied.
     */
    private List<JunkFileGroup> groups = new ArrayList<JunkFileGroup>();

    /**
     * Results of the last clean, written by CleanTask off the main thread.
     */
    private String sizeText = null;
    private int cleanFileCount = 0;
    private long totalSize = 0;

	public SystemRubbishAdapter(Context context, List<JunkFileGroup> result){
        this.context = context;
        groups = result;
        iconIds[0] = ResourceHelper.getResourceId(this.context, "drawable", "sysclear_ic_temp");
        iconIds[1] = ResourceHelper.getResourceId(this.context, "drawable", "sysclear_ic_thumbnail");
        iconIds[2] = ResourceHelper.getResourceId(this.context, "drawable", "sysclear_ic_log");
        iconIds[3] = ResourceHelper.getResourceId(this.context, "drawable", "sysclear_ic_lost_dir");
        iconIds[4] = ResourceHelper.getResourceId(this.context, "drawable", "sysclear_ic_empty_dir");
        titleIds[0] = ResourceHelper.getResourceId(this.context, "string", "sysclear_cate_system_temp");
        titleIds[1] = ResourceHelper.getResourceId(this.context, "string", "sysclear_cate_thumbnail");
        titleIds[2] = ResourceHelper.getResourceId(this.context, "string", "sysclear_cate_log");
        titleIds[3] = ResourceHelper.getResourceId(this.context, "string", "sysclear_cate_lost_dir");
        titleIds[4] = ResourceHelper.getResourceId(this.context, "string", "sysclear_cate_empty_dir");

	}

    public abstract void onSelectionChanged();

    public abstract void onCleanFinished();

    private void setTotalSize(long size) {
        this.totalSize = size;
    }

    public long getTotalSize() {
        return this.totalSize;
    }

	@Override
	public Object getItem(int i) {
		return getGroup(i);
	}

	@Override
	public int getCount() {
		return groups.size();
	}

    public JunkFileGroup getGroup(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
		if (convertView == null) {
            holder = new ViewHolder();
			convertView = LayoutInflater
					.from(context)
					.inflate(
							ResourceHelper.getResourceId(context, "layout", "sysclear_system_list_item"),
							parent, false);
            holder.iconView = (ImageView) convertView.findViewById(ResourceHelper.getResourceId(context, "id", "img_sysclear_system_type"));
            holder.nameView = (TextView) convertView.findViewById(ResourceHelper.getResourceId(context, "id", "txt_sysclear_system_name"));
            holder.contentView = (TextView) convertView.findViewById(ResourceHelper.getResourceId(context, "id", "txt_sysclear_system_content"));
            holder.checkBox = (CheckBox)convertView.findViewById(ResourceHelper.getResourceId(context, "id", "ckb_sysclear_system_checked"));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

        // Position picks both the icon and the title, so a sixth row would run past the arrays.
        holder.iconView.setImageResource(iconIds[position]);
        holder.nameView.setText(context.getResources().getString(titleIds[position]));
        CharSequence resultText;

        int cnt = getGroup(position).getFileCount();
        // Rows with files get a checkbox. The empty-folder category shows only the count; the
        // others show the count and the formatted size. Html.fromHtml renders any markup in the
        // string resource.
        if (cnt>0) {
            if (getGroup(position).getType() == RubbishCategory.CategoryType.EMPTY_DIR) {
            resultText = Html.fromHtml(context.getResources().getString(ResourceHelper.getResourceId(context, "string", "sysclear_trash_empty_folder_num"), cnt));
            }else{
            resultText = Html.fromHtml(context.getResources().getString(ResourceHelper.getResourceId(context, "string", "sysclear_cate_file_num"),
                                                                        cnt,  getGroup(position).getSizeText(context)));

            }
            holder.checkBox.setVisibility(View.VISIBLE);
            // The tag is set before setChecked, so a listener left from a recycled row reads this
            // group, sees no change and does nothing.
            holder.checkBox.setTag(groups.get(position));
            holder.checkBox.setChecked(groups.get(position).isChecked());
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    JunkFileGroup item = (JunkFileGroup) buttonView.getTag();
                    if (item.isChecked() != isChecked){
                        item.setChecked(isChecked);
                        notifyDataSetChanged();
                        onSelectionChanged();
                    }
                }
            });
        }else {
            // When nothing was found, the message names the category. INVISIBLE hides the checkbox
            // but keeps its space, so rows stay aligned.
            resultText = context.getResources().getString(ResourceHelper.getResourceId(context, "string", "sysclear_trash_clean_undetected"), 
            		context.getResources().getString(titleIds[position]));
            holder.checkBox.setVisibility(View.INVISIBLE);
        }
        holder.contentView.setText(resultText);
		return convertView;
	}

	public class ViewHolder {
		ImageView iconView;
		TextView nameView;
		TextView contentView;
        CheckBox checkBox;
	}

    /**
     * Counts the files in all five groups, ticked or not.
     */
    public synchronized int getFileCount() {
        int sumCnt = 0;
        for (int i = 0; i < 5; i++) {
            sumCnt += getGroup(i).getFileCount();
        }
        return sumCnt;
    }

    /**
     * Sums only the ticked groups: ticked groups of 1,000 and 500 bytes give the formatted size of
     * 1,500.
     */
    public synchronized String getCheckedSizeText() {
        long sumSize = 0;
        for (int i = 0; i < 5; i++) {
            if (getGroup(i).isChecked()){
                sumSize += getGroup(i).getTotalSize();
           }
        }
        return Formatter.formatFileSize(context, sumSize);
 	}

    public void startScan(){
        // A new task is made for each call, since an AsyncTask instance can be executed only once.
        CleanTask mTask = new CleanTask();
        mTask.execute();
    }

    private class CleanTask extends AsyncTask<Void,Void,Integer> {
        @Override
        protected synchronized Integer doInBackground(Void... arg0) {
     	   long cleanSizeSum = 0;
     	   int cleanFileCnt = 0;
     	   LinkedList<File> emptyList = new LinkedList<File>();
            // The totals are stored after each group, so after the fifth they cover every ticked
            // group: ticked groups of 300 and 700 bytes leave totalSize at 1000.
            for (int i = 0; i < 5; i++) {
                if (getGroup(i).isChecked()) {
                	cleanSizeSum += getGroup(i).getTotalSize();
                	cleanFileCnt += getGroup(i).getFileCount();
                }
                setTotalSize(cleanSizeSum);
                sizeText = Formatter.formatFileSize(context, cleanSizeSum);
                cleanFileCount = cleanFileCnt;
            }

            for (int i = 0; i < 5; i++) {
                if (getGroup(i).isChecked()) {
                   List<File> FileList = getGroup(i).getFiles();
                    for( int j = 0; j < FileList .size( ); j++) {
                    	File file = FileList.get(j);
                    	if (file != null) {
                            Log.i("weimin", "clearSelectedTrash: " + file.getAbsolutePath() + " FileList.size()= " + FileList.size());
                    		// The parent is captured before the delete so it can be checked for
                    		// emptiness afterwards.
                    		File tmpParent = file.getParentFile();
                    		// Files are deleted directly; folders go through
                    		// FileUtils.deleteFolder.
                    		if (file.isFile()) {
                    			file.delete();
                    		} else {
                    			FileUtils.deleteFolder(file);
                    		}
                    		// A parent left empty is queued for removal unless its path matches
                    		// isLostDirPath.
                    		if ((tmpParent != null) && (FileUtils.isEmptyFolder(tmpParent)) && !isLostDirPath(tmpParent.getPath())) {
                    			emptyList.add(tmpParent);
                    		}
                    	}
                    }
                }
            }

            removeEmptyDirs(emptyList);
            // Returns the file count totalled before deletion, not the number actually deleted.
            return cleanFileCount;         
        }
        /**
         * Treats the list as a queue. Each empty entry is deleted. If that leaves its parent empty,
         * the parent is appended. This climbs the tree: emptying a/b/c can then remove b, then a.
         */
        public void removeEmptyDirs(LinkedList<File> emptyList) {
	        for (int i = 0; i < emptyList.size(); i++) {
				File tmp = emptyList.get(i);
				// Entries that are no longer empty stay in the list and are skipped.
				if ((tmp != null) && (FileUtils.isEmptyFolder(tmp))) {
					File tmpParent = tmp.getParentFile();
					FileUtils.deleteFolder(tmp);
					emptyList.remove(i);
					// Entry i was removed, so stepping i back keeps the loop going while new
					// parents are added.
					i--;
					// The climb stops at the first ancestor that is not empty or whose path
					// matches isLostDirPath.
					if ((tmpParent != null) && (FileUtils.isEmptyFolder(tmpParent)) && (!isLostDirPath (tmpParent.getPath()))) {
						emptyList.add(tmpParent);
					}
				}
			}
		}
        
        @Override
        protected void onPostExecute(Integer result) {
            finishClean(result);
        }

        protected void finishClean(Integer result) {
            onCleanFinished( );
        }
	}

    private boolean isLostDirPath(String path) {
        // Matching is case-sensitive. "/sdcard/LOST.DIR" matches the first test and
        // "/sdcard/lost_photos" the second, but "/sdcard/Lost" matches neither.
        boolean DoesNeedAvoidScan = path.contains("/LOST.DIR") || path.contains("lost");
        return DoesNeedAvoidScan;
    }
	
    /**
     * Stays null until a clean has run its totalling loop.
     */
    public String getSizeText() {
        return sizeText;
    }
    
    public int getCleanFileCount() {
        return cleanFileCount;
    }
}
