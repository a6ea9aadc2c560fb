/*
 * Shows a drop-down option menu anchored to a view and reports the chosen option to the fragment
 * that created it. initDialog rebuilds the option rows for a browser category from the three
 * suppression flags and attaches an OptionAdapter to the list view. setVisible(true) then opens a
 * fresh PopupWindow around the inflated layout. A row click dismisses the popup and passes that
 * row's option id to the OptionSelectListener. The setters must be called before initDialog, and
 * initDialog before the popup is shown, because the rows are fixed only when initDialog runs.
 */
package com.lenovo.common.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.FileBrowser.activities.FileBrowserMain;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.StorageUtils;

import java.util.ArrayList;
import java.util.List;

public class FileOptionDialog {
    
    private Context context = null;
    private View dialogView = null;
    private View anchorView = null;
    private OptionAdapter adapter;
    AppState.BrowserCategory currentMode = AppState.BrowserCategory.FB_CARD;
    private PopupWindow popupWindow = null;
    private boolean suppressFolderSize = false; // 是否屏蔽"显示文件夹大小"
    
    /**
     * Receives the optionId of the clicked row, after the popup has already been dismissed.
     */
    public interface OptionSelectListener {  
        public void OnUpdateOption(int optionId);
    } 
    
    public FileOptionDialog() {
    }
    
    
    /**
     * If any argument is null the constructor returns at once, leaving context, the views and the
     * listener at their defaults.
     */
    public FileOptionDialog(Context mcontext, View mRoot,Fragment fragment) { 
        
        if(mcontext == null || mRoot == null || fragment == null) {
            return;
        }
        context = mcontext;
        anchorView = mRoot;
        
        dialogView      = LayoutInflater.from(context).inflate(R.layout.filetype_dlg, null);
        resources       = context.getResources();
        
        // The fragment must implement OptionSelectListener, or this cast throws
        // ClassCastException.
        listener        = (OptionSelectListener)fragment;
        
        if(dialogView != null) {
            fileTypeLayout = (LinearLayout)dialogView.findViewById(R.id.fileTypeLayout);
            
            fileTypeList = (ListView)dialogView.findViewById(R.id.fileTypeList);
            // The divider is removed both by zero height and by a null drawable, so rows sit
            // directly against each other.
            fileTypeList.setClickable(true);
            fileTypeList.setDividerHeight(0);
            fileTypeList.setDivider(null);   
        }
    }
    
    private LinearLayout fileTypeLayout;
    private ListView fileTypeList;
    private List<OptionItem> options = new ArrayList<OptionItem>();
    private Resources resources = null;
    private OptionSelectListener listener = null;
    
    private boolean suppressHiddenToggle = false; // 是否屏蔽"显示隐藏文件"
    private boolean suppressMenuItems = false; // 是否屏蔽"设置","退出"等Item
    
    /**
     * The three flags are read only in initDialog, so changing one affects the rows only after the
     * next initDialog call.
     */
    public void setSuppressFolderSize(boolean suppress) {
        suppressFolderSize = suppress;
    }
    
    public void setSuppressHiddenToggle(boolean suppress){
        suppressHiddenToggle = suppress;
    }
    
    public void setSuppressMenuItems(boolean suppress){
        suppressMenuItems = suppress;
    }
    
    /**
     * Each show builds a new PopupWindow, dismissing any earlier one first, so at most one popup
     * from this instance is open. Hiding reuses the last popup without creating one.
     */
    public void setVisible(boolean bVisible) {  
        if (bVisible) {
            if(popupWindow != null) {
                popupWindow.setTouchInterceptor(null);
                popupWindow.dismiss();
            }   
            int typeDlgWidth = context.getResources().getDimensionPixelSize(R.dimen.type_dlg_main_width);
            popupWindow = new PopupWindow(dialogView, typeDlgWidth, LinearLayout.LayoutParams.WRAP_CONTENT);  
            popupWindow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.menu_dropdown_panel_holo_light));
            
            popupWindow.setOutsideTouchable(true);
            popupWindow.setFocusable(true);
                
            // The overload with a gravity argument exists only from API 19, so older devices fall
            // back to the default drop-down placement.
            if(Build.VERSION.SDK_INT >= 19) {
                popupWindow.showAsDropDown(anchorView, 0, 0, Gravity.TOP | Gravity.RIGHT);   
            } else {
                popupWindow.showAsDropDown(anchorView); 
            }
        } else {
            popupWindow.setTouchInterceptor(null);
            popupWindow.dismiss();  
        }
    }
    
    
    /**
     * 
     * @param typeMode : 模式
     * @param index : 仅用于日志输出
     */
    public void initDialog(AppState.BrowserCategory typeMode, int index) {  
        this.currentMode  = typeMode;
        
        Log.v("FileBrowser", "FBTypeManager initDialog mTypeMode = " + currentMode + " index = "+ index);
        // The adapter holds this same list object, not a copy, so clearing it also empties what
        // the current adapter shows until it is refilled below.
        options.clear();
        
        // The folder-size row needs all three suppression flags off and a card mode. For example,
        // in card mode with only suppressFolderSize set, the rows are the hidden-files row (id 3),
        // then ids 6 and 7.
        if(!suppressFolderSize && !suppressMenuItems && !suppressHiddenToggle && StorageUtils.isCardMode(typeMode)) { 
            OptionItem op = new OptionItem();
            // Building this row requires the context to be a FileBrowserMain. Its
            // modeChangePending flag chooses which of the two labels is shown.
            if(((FileBrowserMain)context).modeChangePending){
                op.label           = resources.getString(R.string.File_Unshow_folder_size);
            }else{
                op.label           = resources.getString(R.string.File_Show_folder_size); 
            }
            // The ids are passed to the listener unchanged. Row positions shift with the flags, so
            // callers must switch on the id, not the position.
            op.optionId                     = 124;  
            options.add(op);
        }
        // 显示隐藏文件可由suppressMenuItems或suppressHiddenToggle控制
        if(!suppressMenuItems && !suppressHiddenToggle && StorageUtils.isCardMode(typeMode)) {     
            // The label reflects the current global setting, so it must be rebuilt through
            // initDialog after that setting changes.
            boolean bIsShowHiddenDirs = AppState.fbHelper.isShowHiddenDirs();
            
            OptionItem op   = new OptionItem();
            if(bIsShowHiddenDirs) {
                op.label    = resources.getString(R.string.File_UnShowHideFile);
            } else {
                op.label    = resources.getString(R.string.File_ShowHideFile); 
            }
            op.optionId     = 3;  
            options.add(op);
        }
        
        // Settings and quit depend only on suppressMenuItems. If it is set and the mode is not a
        // card mode, the list is empty.
        if(!suppressMenuItems) {
            OptionItem op = new OptionItem();    
            op.label = resources.getString(R.string.File_set); 
            op.optionId               = 6;  
            options.add(op);
        }

        if(!suppressMenuItems) {
            OptionItem op = new OptionItem();    
            op.label = resources.getString(R.string.File_quit); 
            op.optionId               = 7;  
            options.add(op);
        }

        adapter = new OptionAdapter(context);  

        adapter.setItems(options); 
        fileTypeList.setAdapter(adapter); 
        fileTypeList.setOnItemClickListener(itemClickListener);
    }
    
    /**
     * 监听每一项点击
     */
    AdapterView.OnItemClickListener itemClickListener = new  AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?>arg0, View arg1, int arg2, long arg3) {
            setVisible(false);   
            
            // arg2 is the row position, which indexes options directly because the adapter shows
            // that list in order.
            int optionID = options.get(arg2).optionId;
            
            if (listener != null) {
                listener.OnUpdateOption(optionID); 
            }
        }
    }; 
    
    public final class OptionItem {
        public String label;
        public int optionId;
    }
    
    public final class OptionViewHolder {
        public TextView titleView;
        public ImageView iconView;
    }
    
    class OptionAdapter extends BaseAdapter {    
        private LayoutInflater inflater;
        private List<OptionItem> items = null;
        
        public OptionAdapter(Context context) {
          this.inflater = LayoutInflater.from(context);
        }
        
        /**
         * Stores the caller's list by reference, so later changes to options show up through this
         * adapter.
         */
        private void setItems(List<OptionItem> list) {
            items = list;
        }

        public int getCount() {
            return items.size();
        }
        
        public Object getItem(int i) {
            return (Object) items.get(i);
        }
        
        public long getItemId(int i){
            return i;
        }
        
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            
            OptionViewHolder holder;
            
            // A position outside the list, or an unset list, yields null instead of a row view.
            if(arg0 < 0 || items == null || arg0 >= items.size()) {
                return null;
            }
            
            String myItem = items.get(arg0).label;
            // Reuses a recycled row and its tagged holder when one is given, inflating and tagging
            // a new row only when none is passed.
            if(arg1== null){
                holder = new OptionViewHolder();
                arg1 = inflater.inflate(R.layout.filetypeitem, null);  
                holder.iconView = (ImageView)arg1.findViewById(R.id.viewImage);
                holder.titleView = (TextView)arg1.findViewById(R.id.viewTitle);
                arg1.setTag(holder);
            } else{
                holder = (OptionViewHolder)arg1.getTag();
            }
            
            // This menu never shows the row icon, so it is hidden on every bind, including
            // recycled rows.
            holder.iconView.setVisibility(View.GONE);
            holder.titleView.setText(myItem);
            Log.v("FileBrowser", "FileTypeDialog getView = ");
            return arg1;
        }  
    } 
}
