/*
 * Offers a drop-down list of type labels for the current browser category and filters a source
 * list of files by the chosen label. initDialog picks the label set and the default selection. A
 * row click stores the new selectedIndex and calls refreshList, which may show a progress dialog
 * and runs filterList on a FilterThread. That thread builds filteredList, then messages the
 * Handler, which dismisses the progress dialog and hands filteredList to the OnUpdateTypeListener
 * fragment. setSrcList, initDialog and setVisible(true) must run before a click, since filtering
 * reads srcList, typeLabels and currentMode. selectedIndex, srcConverted and filteredList are
 * shared between the UI thread and the filter thread.
 */
package com.lenovo.common.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.FileItem;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.IconRecycleThread;
import com.lenovo.common.util.StorageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileTypeDialog {
    
    private Context context = null;
    private View dialogView = null;
    private View anchorView = null;
    private List<FileItem> srcList;
    /**
     * Written only once, at the end of filterList. It is volatile so the UI thread reads the
     * finished list after the filter thread's message arrives.
     */
    private volatile List<FileItem> filteredList; //srcList filtered by extension,for show
    private ProgressDialog progressDialog = null;
    private Handler handler;
    CharSequence typeAllLabel = null;
    CharSequence typeOtherLabel = null;
    CharSequence typeDirLabel = null;
    CharSequence typeFileLabel = null;
    /**
     * Each pair lists the extensions that one label stands for. getExtensions and
     * buildOtherExtensions both read the two entries.
     */
    String docExts[] = new String [] {"doc",  "docx"};
    String pptExts[] = new String [] {"ppt",  "pptx"};
    String xlsExts[] = new String [] {"xls",  "xlsx"};
    String rmExts[] = new String [] {"rm",  "rmvb"};
    String jpgExts[] = new String [] {"jpg",  "jpeg"};
    
    /**
     * Every label set puts typeAllLabel at index 0. All but the card and app sets end with
     * typeOtherLabel, which buildOtherExtensions depends on.
     */
    CharSequence[] typeLabels = null;
    /**
     * Position of the chosen label in typeLabels. It is read by filterList, matchesAppFilter and
     * TypeAdapter to mark the chosen row.
     */
    private int selectedIndex = 0;
    private boolean animating = false;
    /**
     * Set on a row click and cleared when refreshList runs. onAnimationEnd refreshes only if it is
     * still set.
     */
    private boolean pendingRefresh = false;
    private boolean srcConverted = false; //APK扫描完成后标签信息未转换
    AppState.BrowserCategory currentMode = AppState.BrowserCategory.FB_CARD;
    private PopupWindow popupWindow = null;
    private OnUpdateTypeListener listener = null;  
    private TypeAdapter typeAdapter;  
    
    
    /**
     * 更新类型后通过此接口将新链表提交给UI。
     */
    public interface OnUpdateTypeListener {  
        public void OnUpdateType(List<FileItem> newList);
    }
    
    public FileTypeDialog() {
    }
    
    
    /**
     * If any argument is null, construction stops with no handler, views or listener set. The
     * fragment must implement OnUpdateTypeListener, or the cast throws.
     */
    public FileTypeDialog(Context mcontext, View mRoot,Fragment fragment) { 
        
        if(mcontext == null || mRoot == null || fragment == null) {
            return;
        }
        context = mcontext;
        anchorView = mRoot;
        
        dialogView      = LayoutInflater.from(context).inflate(R.layout.filetype_dlg, null);
        
        listener        = (OnUpdateTypeListener)fragment;
        filteredList    = new ArrayList<FileItem>();
        
        if(dialogView != null) {
            // The no-argument Handler binds to the looper of the constructing thread, so the
            // constructor must run on a thread with a looper. Messages from FilterThread are then
            // handled on that thread.
            handler = new Handler(){
                public void handleMessage(Message paramMessage) {
                    Bundle localBundle = paramMessage.getData();
                    String str2;
                    // Sent by FilterThread after filterList finishes. The handler checks only that
                    // the key is present, then closes any progress dialog and delivers the new
                    // list.
                    if((str2 = localBundle.getString("update_generationinfoover")) != null) {
                        //收到生成信息完成的消息
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        if (listener != null) {
                            listener.OnUpdateType(filteredList);
                        }
                    } else if(localBundle.getString("update_animator_open") != null || localBundle.getString("update_animator_close") != null) {
                        int s;
                        int e;
                        // Opening slides from -height to 0 and makes the layout visible first.
                        // Closing runs from 0 to -height. For example, a 300 px layout animates
                        // from -300 to 0 on open.
                        int heigh = fileTypeLayout.getHeight();
                        
                        if(localBundle.getString("update_animator_open") != null) {
                            s = -heigh;
                            e = 0;
                            fileTypeLayout.setVisibility(View.VISIBLE);
                        } else {
                            s = 0;
                            e = -heigh;  
                        }
                            
                        ValueAnimator valueAnimator = ValueAnimator.ofFloat(s, e);
                        valueAnimator.setInterpolator(new DecelerateInterpolator(2));
                        // Duration is in milliseconds, and the animated value is only logged. What
                        // matters is that animatorListener fires, and its onAnimationEnd may run a
                        // pending refresh.
                        valueAnimator.setDuration(2);
                        valueAnimator.addListener(animatorListener);
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                float animatedValue = (Float) animation.getAnimatedValue();
                                Log.v("FileBrowser", "FileTypeDialog animatedValue = "+animatedValue);
                            }
                        });
                        valueAnimator.start(); 
                    }
                }
            };
            
            fileTypeLayout = (LinearLayout)dialogView.findViewById(R.id.fileTypeLayout);
            
            fileTypeList = (ListView)dialogView.findViewById(R.id.fileTypeList);
            fileTypeList.setClickable(true);
            fileTypeList.setDividerHeight(0);
            fileTypeList.setDivider(null);   
        }
    }
    
    private LinearLayout fileTypeLayout;
    private ListView fileTypeList;    
    
    /**
     * Resets the selection to the all label and marks app info as unloaded, so the next app-mode
     * filter reloads it for the new list.
     */
    public void setSrcList(List<FileItem> mlist) {
        srcList = mlist;
        selectedIndex = 0;
        srcConverted = false;
        Log.v("FileBrowser", "setSrcList begin");
    }
    
    /**
     * Each show builds a new PopupWindow and dismisses any earlier one first. From API 19 the
     * gravity overload of showAsDropDown is used, and older devices use default placement.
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
     * @param index : 默认选中的项
     */
    public void initDialog(AppState.BrowserCategory typeMode, int index) {  
        CharSequence[] typeDoc       = null;
        CharSequence[] typeCompression   = null;
        CharSequence[] typeMusic     = null;
        CharSequence[] typeVideo    = null;
        CharSequence[] typePicture    = null;
        CharSequence[] typeApk = null;
        CharSequence[] typeCard = null;
        
        typeAllLabel = context.getString(R.string.File_TypeAll);
        typeOtherLabel = context.getString(R.string.File_TypeOther);
        typeDirLabel = context.getString(R.string.File_TypeDir);
        typeFileLabel = context.getString(R.string.File_TypeFile);
        
        typeDoc = new CharSequence [] {
                typeAllLabel,
                "DOC",
                "PPT",
                "XLS",
                "PDF",
                "TXT",
                typeOtherLabel
        };

        typeMusic = new CharSequence [] {
                typeAllLabel,
                "MP3",
                "WMA",
                "WAV",
                "OGG",
                "MID",
                "AMR",
                typeOtherLabel            
        };
        
        typeVideo = new CharSequence [] {
                typeAllLabel,
                "MP4",
                "RMVB",
                "AVI",
                "3GP",
                "WMV",
                "MPEG",
                "MOV",
                typeOtherLabel                  
        };
        
        typePicture = new CharSequence [] {
                typeAllLabel,
                "JPEG",
                "PNG",
                "BMP",
                "GIF",
                typeOtherLabel                  
        };
        
        typeCompression = new CharSequence [] {
                typeAllLabel,
                "ZIP",
                "RAR",
                "7Z",
                "JAR",
                "TAR",
                typeOtherLabel                  
        };
        
        typeApk = new CharSequence[] {
                typeAllLabel,
                
                context.getString(R.string.File_AppCanUpdate),
                context.getString(R.string.File_AppNoInstall),
                context.getString(R.string.File_AppInstalled),
                context.getString(R.string.File_AppOldVersion)
            };
        typeCard = new CharSequence[] {typeAllLabel,typeDirLabel,typeFileLabel};
        
        // index replaces the selection only when the mode changes. The field starts as FB_CARD, so
        // a first call of initDialog(FB_CARD, 2) keeps selectedIndex at 0, and repeated calls in
        // one mode keep the user's choice.
        if(!currentMode.equals(typeMode)) {
            selectedIndex = index;
        }
        
        currentMode  = typeMode;
        
        Log.v("FileBrowser", "FBTypeManager initDialog mTypeMode = " + currentMode + " index = "+ index);
        
        typeLabels = null;
        
        // FB_CARD and FB_CARD2 share the all/dir/file set. Any other mode leaves typeLabels null,
        // and the list keeps whatever adapter it had before.
        switch (currentMode) { 
        case FB_CARD:
        case FB_CARD2:
            typeLabels = typeCard;
            break;
        case FB_DOC:
            typeLabels = typeDoc;
            break;
        case FB_VIDEO:
            typeLabels = typeVideo;
            break;    
        case FB_IMAGE:
            typeLabels = typePicture;
            break;
        case FB_COMPRESS:
            typeLabels = typeCompression;
            break;
        case FB_MUSIC:
            typeLabels = typeMusic;
            break;
        case FB_APP:
            typeLabels = typeApk;
            break;
        default:
            break;
        }
        
        if(typeLabels != null) {
            typeAdapter = new TypeAdapter(context);
            typeAdapter.setLabels(typeLabels);
            fileTypeList.setAdapter(typeAdapter); 
            fileTypeList.setOnItemClickListener(itemClickListener);
        }
    }
    
    public int getSelectedIndex() {
        return selectedIndex;
    }
    
    /**
     * Calls fillListItemInfo for each source path at most once per source list. srcConverted is
     * set even when loading an item throws, and only setSrcList clears it.
     */
    private void loadAppInfo() {
        AppState.ListItemInfo ch = null;
        try {
            // The return skips the assignment after the try block, so a null list leaves
            // srcConverted unchanged.
            if(srcList == null || srcConverted){
                return;
            }
            int count = srcList.size();
            for(int i=0;i<count;i++){
                // Each path has its own try block, so one failure does not stop the remaining
                // items from loading.
                try {
                    FileItem info = srcList.get(i);
                    ch = new AppState.ListItemInfo();
                    StorageUtils.loadItemInfo(context, info.getPath(),ch,context.getResources(),false);
                }catch(Exception e){
                    ch=null;
                }
            }
        }catch(Exception e){
            ch=null;
        }
        srcConverted = true;
    }
    
    /**
     * Used only in FB_APP mode, and false in every other mode. The item's cached count is compared
     * with the installed version stored for its summary in the helper's map. Index 1 keeps newer
     * packages, 3 equal ones and 4 older ones. Index 2 keeps items where either version is 0 or
     * missing. For example, count 12 against installed 10 matches only index 1. A path missing
     * from itemCache never matches.
     */
    private boolean matchesAppFilter(String path) {
        boolean addToList = false;
        if(currentMode == AppState.BrowserCategory.FB_APP){
            if ((null != AppState.itemCache) && (AppState.itemCache.containsKey(path))) {
                AppState.ListItemInfo ch = AppState.itemCache.get(path);
                if(null == ch){
                    return false;
                }
                int packageVersionCode = ch.count;
                String packageName = ch.summary;
                int nInstallVersionCode = 0;
                
                if(AppState.helper != null){
                    HashMap<String, String> list = AppState.helper.getPackageVersions();
                    String versionCodeStr = list.get(packageName);
                    if(!TextUtils.isEmpty(versionCodeStr)){
                        nInstallVersionCode = Integer.valueOf(versionCodeStr);
                    }
                }
                if(nInstallVersionCode > 0 && packageVersionCode > 0){
                    if(packageVersionCode>nInstallVersionCode && selectedIndex == 1){
                        addToList = true;
                    }else if(packageVersionCode==nInstallVersionCode && selectedIndex == 3){
                        addToList = true;
                    }else if(packageVersionCode<nInstallVersionCode && selectedIndex == 4){
                        addToList = true;
                    }
                }else if(selectedIndex == 2){
                    addToList = true;
                }
            } 
        }
        return addToList;
    }
    
    /**
     * Maps a label to the lowercase extensions it covers. In FB_DOC, DOC gives {doc, docx} and PDF
     * gives {pdf}. Card modes return the label itself for a later case-sensitive dir/file test.
     * FB_APP loads app info and returns null, because app filtering goes through matchesAppFilter
     * instead.
     */
    private String[] getExtensions(String typeDescrition) {
        String[] typeExtensions = null;

        if (currentMode == AppState.BrowserCategory.FB_DOC) {
            if (typeDescrition.compareTo("DOC") == 0) { //doc与docx
                typeExtensions = new String [] {docExts[0], docExts[1]};
            } else if (typeDescrition.compareTo("XLS") == 0) { //xls与xlsx
                typeExtensions = new String [] {xlsExts[0], xlsExts[1]};
            } else if (typeDescrition.compareTo("PPT") == 0) { //ppt与pptx
                typeExtensions = new String [] {pptExts[0], pptExts[1]};
            } else {
                typeExtensions = new String [] {typeDescrition.toLowerCase()};
            }            
        } else if (currentMode == AppState.BrowserCategory.FB_VIDEO) {
            if (typeDescrition.compareTo("RMVB") == 0) { //rmvb
                typeExtensions = new String [] {rmExts[0], rmExts[1]};
            } else {
                typeExtensions = new String [] {typeDescrition.toLowerCase()};
            }     
        } else if (currentMode == AppState.BrowserCategory.FB_IMAGE) {
            if (typeDescrition.compareTo("JPEG") == 0) { //jpg与jpeg
                typeExtensions = new String [] {jpgExts[0], jpgExts[1]};
            } else {
                typeExtensions = new String [] {typeDescrition.toLowerCase()};
            }    
        } else if(StorageUtils.isCardMode(currentMode)) {
            //类型为dir或file时直接使用类型名，此处需要区分大小写
            typeExtensions = new String [] {typeDescrition};
        }else if(currentMode == AppState.BrowserCategory.FB_APP){           
            loadAppInfo();
        } else {
            typeExtensions = new String [] {typeDescrition.toLowerCase()};
        }
        return typeExtensions;
    }
    
    /**
     * Collects every extension named by the known labels so the other label can exclude them. The
     * all and other labels are skipped by the length - 2 count and the i + 1 offset.
     */
    private String[] buildOtherExtensions() {
        String[] typeExtensions = null;
        
        //除了其它之外的项目已确切确定拓展名
        int labelLength = typeLabels.length - 2;
        // The array is sized one slot per label, plus one for each label that expands to two
        // extensions. In FB_DOC, 7 labels give 5 known ones plus 3, which is 8 slots: doc, docx,
        // ppt, pptx, xls, xlsx, pdf, txt.
        int supportLength = labelLength; //一个拓展名可能会对应几个已知拓展名
        if (currentMode == AppState.BrowserCategory.FB_DOC) {
            supportLength += 3; //doc、xls、ppt各多一个
        } else if (currentMode == AppState.BrowserCategory.FB_VIDEO) {
            supportLength ++;
        } else if (currentMode == AppState.BrowserCategory.FB_IMAGE) {
            supportLength ++;
            }
        if (labelLength > 0) {
            typeExtensions = new String[supportLength];
            int addedIndex = 0;
            boolean added;

            for (int i = 0; i < labelLength; i ++) {
                added = false;
                if (currentMode == AppState.BrowserCategory.FB_DOC) {
                    if (typeLabels[i + 1].toString().compareTo("DOC") == 0) { //doc与docx
                        added = true;
                        typeExtensions[addedIndex ++] = docExts[0];
                        typeExtensions[addedIndex ++] = docExts[1];
                    } else if (typeLabels[i + 1].toString().compareTo("XLS") == 0) { //xls与xlsx
                        added = true;
                        typeExtensions[addedIndex ++] = xlsExts[0];
                        typeExtensions[addedIndex ++] = xlsExts[1];
                    } else if (typeLabels[i + 1].toString().compareTo("PPT") == 0) { //ppt与pptx
                        added = true;
                        typeExtensions[addedIndex ++] = pptExts[0];
                        typeExtensions[addedIndex ++] = pptExts[1];
                    }
                } else if (currentMode == AppState.BrowserCategory.FB_VIDEO) {
                    if (typeLabels[i + 1].toString().compareTo("RMVB") == 0) { //rm与rmvb
                        added = true;
                        typeExtensions[addedIndex ++] = rmExts[0];
                        typeExtensions[addedIndex ++] = rmExts[1];
                    } 
                } else if (currentMode == AppState.BrowserCategory.FB_IMAGE) {
                    if (typeLabels[i + 1].toString().compareTo("JPEG") == 0) { //jpg与jpeg
                        added = true;
                        typeExtensions[addedIndex ++] = jpgExts[0];
                        typeExtensions[addedIndex ++] = jpgExts[1];
                    }
                }
                if (!added) {
                    typeExtensions[addedIndex ++] = typeLabels[i + 1].toString().toLowerCase();
                }
            }
        }
        return typeExtensions;
    }
    
    /**
     * Synchronized so that two FilterThreads from quick clicks build their lists one after the
     * other. The result replaces filteredList in a single write at the end.
     */
    synchronized void filterList() {
        String typeDescrition = typeLabels[selectedIndex].toString();
        // The previous filtered list goes to an IconRecycleThread before a new list is built to
        // replace it.
        IconRecycleThread releaseFileListThreadMusic = new IconRecycleThread(filteredList);
        releaseFileListThreadMusic.start();
        List<FileItem> newList = new ArrayList<FileItem>();
        // The all label copies every source item as a clone. Every other label filters by
        // extension, by dir/file kind, or by the app version rules.
        if (typeDescrition == null || typeDescrition.equals(typeAllLabel)) {
            int lengthOfSrcList = srcList.size();
            if (lengthOfSrcList >= 0) {
                try {
                    FileItem item;
                    FileItem subItem;
                    int length = srcList.size();
                    for (int idx = 0; idx < length; ++ idx) { 
                        item = (FileItem) srcList.get(idx);
                        subItem = (FileItem) item.clone();
                        newList.add(subItem);
                    }
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            String[] typeExtensions;
            if (!typeDescrition.equals(typeOtherLabel)) {
                typeExtensions = getExtensions(typeDescrition); //扩展名的通用显式暂不区分
            } else {
                typeExtensions = buildOtherExtensions();  
            }
            FileItem srcItem;
            FileItem dstItem;
            String pathName;
            int length = srcList.size();
            for (int idx = 0; idx < length; ++ idx) { 
                srcItem = (FileItem) srcList.get(idx);
                pathName = srcItem.getPath();
                if(StorageUtils.isCardMode(currentMode)){
                    // In card modes typeExtensions[0] is the label itself. The dir label keeps
                    // only directories, the file label keeps only files, and any other label keeps
                    // everything.
                    if(typeExtensions[0].compareTo(typeDirLabel.toString()) == 0 && !srcItem.isDir()) {
                        continue;    
                    }
                    if(typeExtensions[0].compareTo(typeFileLabel.toString()) == 0 && srcItem.isDir()) {
                        continue;    
                    }
                }else if(currentMode == AppState.BrowserCategory.FB_APP){ 
                    if(!matchesAppFilter(pathName)){
                        continue;
                    }
                }else{
                    // For the other label, the array holds every known extension, so a match means
                    // the file belongs to a named type and is left out.
                    if (typeDescrition.equals(typeOtherLabel) && FileUtils.hasExtensionIn(pathName, typeExtensions)) {
                        continue; //此时若找到拓展名则为已知类型不应显示在其它列表中
                    }
                    
                    if (!typeDescrition.equals(typeOtherLabel) && !FileUtils.hasExtensionIn(pathName, typeExtensions)) {
                        continue; //不在指定拓展名列表中则对应类型列表应过滤，不需要复制
                    }              
                } 
                
                // Kept items are cloned, so the UI never shares objects with srcList. If clone
                // throws, dstItem stays null and that null is still added.
                dstItem = null;
                try {
                    dstItem = (FileItem) srcItem.clone();
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                newList.add(dstItem);
            }
        }
        this.filteredList = newList;
    }
    
    /**
     * A modal, non-cancelable progress dialog is shown for lists over 1500 items. It is also shown
     * in app mode for over 50 items while app info is not yet loaded, since filtering will load it
     * first. For example, 60 APKs show it on the first filter and not on later ones until
     * setSrcList runs again. Any earlier dialog is dismissed first so only one stays open.
     */
    private void refreshList() {
        pendingRefresh = false;
        
        if (srcList.size() > 1500 || (!srcConverted && srcList.size() > 50 &&currentMode.ordinal() == AppState.BrowserCategory.FB_APP.ordinal())) {
            //若列表为需要较长时间生成且无法显示信息，则应启动点滴提示对话框代表正在生成信息
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = ProgressDialog.show(context, "", context.getString(R.string.File_Loading), true, false);
        }
        new FilterThread().start();
        // Redraws the rows so the check icon moves to the new selectedIndex, while filtering
        // continues in the background.
        if(typeAdapter != null){
            typeAdapter.notifyDataSetChanged();
        }
    }
    
    public class FilterThread extends Thread {
        
        public FilterThread(){
            
        }

        @Override
        public void run() {
            super.run();
            filterList();
            
            Bundle b = new Bundle();
            b.putString("update_generationinfoover", "");
            Message msg = handler.obtainMessage();
            msg.setData(b);
            handler.sendMessage(msg);
        }

        @Override
        public void start() {
            super.start();
        }
    }
    
    /**
     * 监听每一项点击
     */
    AdapterView.OnItemClickListener itemClickListener = new  AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?>arg0, View arg1, int arg2, long arg3) {
        
            // A click on the row already chosen does nothing. Otherwise the index is stored before
            // refreshList, because filterList reads selectedIndex when it runs.
            if (selectedIndex != arg2) {
                selectedIndex = arg2;
                pendingRefresh = true;
                setVisible(false);
                refreshList();
            }
        }
    }; 

    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        
        @Override
        public void onAnimationStart(Animator arg0) {
            animating = true;
            Log.v("FileBrowser", "onAnimationRepeat onAnimationStart");
        }
        
        @Override
        public void onAnimationRepeat(Animator arg0) {
        }
        
        @Override
        public void onAnimationEnd(Animator arg0) {
            animating = false;
            if (pendingRefresh)
            {
                refreshList();
            }
            Log.v("FileBrowser", "onAnimationRepeat animationListener");
        }
        
        @Override
        public void onAnimationCancel(Animator arg0) {
            animating = false;
        }
    };
    
    public final class TypeViewHolder {
        public TextView titleView;
        public ImageView iconView;
    }
    
    class TypeAdapter extends BaseAdapter {    
        private LayoutInflater inflater;
        private CharSequence[] labels = null;
        public TypeAdapter(Context context) {
          this.inflater = LayoutInflater.from(context);
        }
        private void setLabels(CharSequence[] list) {
            labels = list;
        }

        public int getCount() {
            return labels.length;
        }
        
        public Object getItem(int i) {
            return labels[i];
        }
        
        public long getItemId(int i){
            return i;
          }
        
        /**
         * Out-of-range positions return null. Recycled rows reuse their tagged holder. Only the
         * row at selectedIndex shows its icon, and every other row hides it on each bind.
         */
        public View getView(int arg0, View arg1, ViewGroup arg2) {
            
            TypeViewHolder holder;
            
            if(arg0 < 0 || labels == null || arg0 >= labels.length) {
                return null;
            }
            
            CharSequence myItem = labels[arg0];
            if(arg1== null){
                holder = new TypeViewHolder();
                arg1 = inflater.inflate(R.layout.filetypeitem, null);  
                holder.iconView = (ImageView)arg1.findViewById(R.id.viewImage);
                holder.titleView = (TextView)arg1.findViewById(R.id.viewTitle);
                arg1.setTag(holder);
            }else{
                holder = (TypeViewHolder)arg1.getTag();
            }
            
            if (arg0 == selectedIndex) {
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setVisibility(View.GONE);
            }
            holder.titleView.setText(myItem);
            Log.v("FileBrowser", "FileTypeDialog getView = ");
            return arg1;
        }
    } 
}
