/*
 * Shows a selectable list of APK files whose package is already installed at the same version and
 * enabled, and deletes the chosen files once the user confirms. getPageView inflates the page once
 * and starts LoadAppsTask, which checks ApkInfoManager's list against the PackageManager in the
 * background. Its onLoaded step then attaches the adapter and wires the list, the delete button
 * and the select-all box. apkList is the one list shared by the adapter and the click handlers, so
 * list positions map straight onto it, and selectedList mirrors the checked items. A delete goes
 * from the button through createDeleteDialog to deleteSelected, which refreshes the counts, the
 * size label and a running total kept in SharedPreferences.
 */
package com.lenovo.apkmgr.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galdevio.ui.DialogFactory;
import com.galdevio.ui.TextSwitcherEx;
import com.lenovo.apkmgr.ApkInfo;
import com.lenovo.apkmgr.ApkInfoManager;
import com.lenovo.cleanmanager.DeviceUtils;
import com.lenovo.cleanmanager.ResourceHelper;
import com.lenovo.cleanmanager.media.MediaPage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class AppInstallFragment extends MediaPage implements ViewSwitcher.ViewFactory {
    /**
     * Size freed by the latest delete; deleteSelected resets it on each call.
     */
    private long totalDeletedSize = 0;
    /**
     * Filled by LoadAppsTask and handed to the adapter as its own items list, so it is sorted in
     * place there and every removal here shows in the list after notifyDataSetChanged.
     */
    private final List<ApkInfo> apkList = new ArrayList<ApkInfo>();
    private Button deleteButton = null;
    /**
     * Inflated once and returned by every later getPageView; the empty-state toggles find their
     * views through it.
     */
    private View contentView = null;
    /**
     * Set only in onLoaded; the handlers that use it, deleteSelected included, are reachable only
     * through listeners wired there.
     */
    private InstalledAppAdapter adapter;
    private LinearLayout progressBar;
    /**
     * Last text given to bottomRightText, so a repeat value does not start the switcher's slide
     * animation again.
     */
    private String topInfoText = null;
    private CheckBox selectAllBox;
    private ListView listView;
    private TextView bottomLeftText = null;
    private TextSwitcherEx bottomRightText = null;
    /**
     * Checked items, kept in step with each ApkInfo's checked flag by the item click handler and
     * selectAll; its size drives the delete button label, the dialog message and getSelectedSize.
     */
    private final List<ApkInfo> selectedList = new ArrayList<ApkInfo>();
    /**
     * Null until getPageView runs, and every ResourceHelper lookup here passes it, so no other method
     * may run before the view is built.
     */
    private Context context2 = null;

    /**
     * An AsyncTask executes only once; getPageView starts it only on the first inflate, since later
     * calls return the cached view.
     */
    private LoadAppsTask loadTask = new LoadAppsTask();

    /**
     * Protected, so only this package or subclasses can create it; BrowsersHolder builds it as
     * page index 1.
     */
    protected AppInstallFragment(Context context) {
        super(context);
    }

    /**
     * Deletes each checked file in selectedList and, for each one that really goes, drops it from
     * ApkInfoManager, the media store and both lists. Example: three selected items of 2, 3 and 4
     * MB where the 4 MB file fails to delete give a toast for 2 items and 5 MB, add 5 MB to the
     * stored total, and leave the failed item listed and selected.
     */
    public void deleteSelected() {
        Iterator<? extends ApkInfo> iterator;
        iterator = selectedList.iterator();
        ArrayList<ApkInfo> tmplist = new ArrayList<ApkInfo>();
        // Counts this call only: saveDeletedSize adds it to the stored running total.
        totalDeletedSize = 0;

        while (iterator.hasNext()) {
            ApkInfo item = iterator.next();
            if (item.isChecked()) {
                File file = new File(item.getPath());
                // The size is read from disk, so it is taken before the file goes.
                long fileSize = item.getFileSize();
                // Only a file that was actually removed is counted and dropped from the lists.
                if(file.exists() && file.delete()){
                    tmplist.add(item);
                    totalDeletedSize += fileSize;
                    ApkInfoManager.getInstance().removeApk(file.getAbsolutePath());

                    // Build.VERSION.SDK is the API level as a string, parsed here; from level 14
                    // the media store files row whose DATA column equals the deleted path is
                    // removed as well.
                    if(Integer.valueOf(android.os.Build.VERSION.SDK) >= 14){
                        Uri mUri = Uri.parse("content://media/external/file");
                        getContext().getContentResolver().delete(mUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                    }
                }
            }
        }
        // Removals wait until the loop over selectedList ends, since removing from that list while
        // its iterator runs would throw ConcurrentModificationException.
        iterator = tmplist.iterator();
        while(iterator.hasNext()){
            ApkInfo tmpItem = iterator.next();
            apkList.remove(tmpItem);
            selectedList.remove(tmpItem);
        }

        // The tip takes the number and the size removed by this call.
        String msg = getContext().getResources().getString(ResourceHelper.getResourceId(context2,"string", "appmgr_delete_opti_cache_tip"),
                tmplist.size(), Formatter.formatFileSize(getContext(), totalDeletedSize));
        // Adds this call's size to the stored total, even when nothing was deleted and it is zero.
        saveDeletedSize(totalDeletedSize);
        Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
        toast.show();

        tmplist.clear();
        adapter.notifyDataSetChanged();
        updateInstalledCount();
        updateBottomButton();
        // When the last item is gone the list area is hidden and the empty view shown, as onLoaded
        // does for an empty load.
        if (apkList.size() == 0) {
            contentView.findViewById(ResourceHelper.getResourceId(context2, "id", "content")).setVisibility(View.GONE);
            contentView.findViewById(ResourceHelper.getResourceId(context2, "id", "noaudio")).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public String getTitle() {
        return getContext().getResources().getString(ResourceHelper.getResourceId(context2, "string", "appmgr_install_state_installed"));
    }
 
    // for viewfactory
    public View makeView() {
        // The switcher calls this through the factory set in getPageView; each view is right
        // aligned in the highlight color so the size label keeps its look as the text switches.
        TextView t = new TextView(getContext());

        t.setGravity(Gravity.RIGHT);
        t.setTextColor(getContext().getResources().getColor(ResourceHelper.getResourceId(context2,"color", "highlight")));
        return t;
    }

    /**
     * Builds the confirmation dialog, whose message takes the current selection count; a device
     * reporting the SDK channel compared here gets a platform AlertDialog, any other a
     * DialogFactory dialog with the same texts. In both, confirming cancels the dialog and then
     * runs deleteSelected, and the other button only dismisses it.
     */
    private Dialog createDeleteDialog(){
        if(DeviceUtils.getSdkChannel(context2).equals("AQ200009")){
            final AlertDialog.Builder optimizerBuilder = new AlertDialog.Builder(context2);
            optimizerBuilder.setTitle(ResourceHelper.getResourceId(context2, "string", "appmgr_confirm_delete_title"))
              .setMessage(getContext().getResources().getString(ResourceHelper.getResourceId(context2, "string", 
                  "appmgr_popup_delete_confirm_message"), selectedList.size()))
              .setPositiveButton(ResourceHelper.getResourceId(context2, "string", "dialog_yes"), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {                      
                      dialog.cancel();
                      deleteSelected();
                  };
              })
              .setNegativeButton(ResourceHelper.getResourceId(context2, "string", "dialog_cancel"), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                  };
              });
            return optimizerBuilder.create();
        }else{
            final DialogFactory.DialogFactoryBuilder optimizerBuilder = new DialogFactory.DialogFactoryBuilder(context2);
            optimizerBuilder.setTitle(ResourceHelper.getResourceId(context2, "string", "appmgr_confirm_delete_title"))
              .setMessage(getContext().getResources().getString(ResourceHelper.getResourceId(context2, "string", 
                  "appmgr_popup_delete_confirm_message"), selectedList.size()))
              .setLeftButton(ResourceHelper.getResourceId(context2, "string", "dialog_yes"), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {                      
                      dialog.cancel();
                      deleteSelected();
                  };
              })
              .setMiddleButton(ResourceHelper.getResourceId(context2, "string", "dialog_cancel"), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                      dialog.dismiss();
                  };
              });
            return optimizerBuilder.create();
        }
    }

    /**
     * Sums getFileSize over the selection, giving 0 when nothing is selected; 2 MB and 3 MB
     * selected give 5 MB.
     */
    private long getSelectedSize() {
        long selectedSize = 0;
        for (int i = 0; i < selectedList.size(); i++) {
            selectedSize +=selectedList.get(i).getFileSize();
        }
        return selectedSize;
    }

    /**
     * Called after every change to selectedList: the delete button shows the selected count and
     * the right-hand label the formatted selected size.
     */
    private void updateBottomButton() {
        deleteButton.setText(getContext().getResources().getString(ResourceHelper.getResourceId(context2,"string", "appmgr_clear"),
                selectedList.size()));
        updateTopInfoRight(Formatter.formatFileSize(getContext(), getSelectedSize()));
    }

    private void updateInstalledCount() {
        // The bottom-left label counts apkList, so it drops after each successful delete.
        CharSequence bottom_bar_left_text = getContext().getResources().getString(ResourceHelper.getResourceId(context2, "string", "appmgr_install_title_installed"), apkList.size());
        bottomLeftText.setText((CharSequence) bottom_bar_left_text);
        setSpannableText((CharSequence) bottom_bar_left_text, bottomLeftText);
    }

    private void setSpannableText(CharSequence text, TextView textview) {
        SpannableStringBuilder style = new SpannableStringBuilder(text);
        textview.setText(style);
    }

    /**
     * The switcher gets the text only when it differs from the last one, so an unchanged size does
     * not animate; the cache is updated either way.
     */
    private void updateTopInfoRight(String text) {
        if ((topInfoText == null) || !(topInfoText.equals(text))) {
            bottomRightText.setText(text);
        }
        topInfoText = text;
        Log.d("liyp", "in updateTopInfoRight text = " + text);
    }

    @Override
    public View getPageView(int index, ViewGroup recycle){
        context2 = getContext();
        if(contentView != null){
            return contentView;
        } else {
            contentView = LayoutInflater.from(getContext()).inflate(ResourceHelper.getResourceId(context2,
                    "layout", "apkmgr_page_app_install_fragment"), null);

            progressBar = (LinearLayout) contentView.findViewById(ResourceHelper.getResourceId(context2,"id", "progress_bar"));
            // Stays visible until onLoaded hides it.
            progressBar.setVisibility(View.VISIBLE);
            bottomLeftText = (TextView) contentView.findViewById(ResourceHelper.getResourceId(context2, "id", "bottom_bar_text_left"));
            bottomRightText = (TextSwitcherEx) contentView.findViewById(ResourceHelper.getResourceId(context2,"id", "bottom_bar_text_right"));
            // The switcher's child views come from makeView, so the factory is set before
            // updateBottomButton gives it any text.
            bottomRightText.setFactory(this);
            Animation in = AnimationUtils.loadAnimation(getContext(), ResourceHelper.getResourceId(context2,"anim", "slide_in_up"));
            Animation out = AnimationUtils.loadAnimation(getContext(), ResourceHelper.getResourceId(context2,"anim", "slide_out_down"));
            bottomRightText.setInAnimation(in);
            bottomRightText.setOutAnimation(out);

            deleteButton = (Button) contentView.findViewById(ResourceHelper.getResourceId(context2,"id", "btn_delete"));
            selectAllBox = (CheckBox) contentView.findViewById(ResourceHelper.getResourceId(context2,"id", "checkbox_select_all"));
            listView = (ListView) contentView.findViewById(ResourceHelper.getResourceId(context2,"id", "list"));
            loadTask.execute();
            return contentView;
        }
    }

    /**
     * Runs loadInstalledApps off the UI thread and hands the adapter to onLoaded on the UI thread,
     * where every view is touched.
     */
    private class LoadAppsTask extends AsyncTask<Void, Void, InstalledAppAdapter> {

        /**
         * Keeps an APK only if its package is installed, the version names agree when both are
         * known, the version codes match and the installed app is enabled. Example: an APK at
         * version code 5 whose package is installed at 6 is skipped, and one whose package is not
         * installed throws NameNotFoundException and is skipped after its trace is printed.
         */
        protected InstalledAppAdapter loadInstalledApps(Void... params) {
            List<ApkInfo> list = ApkInfoManager.getInstance().getApks();
            Iterator<ApkInfo> iterator = list.iterator();
            while (iterator.hasNext()) {
                ApkInfo apk = iterator.next();
                PackageInfo packageInfo = null;
                try {
                    packageInfo = getContext().getPackageManager().getPackageInfo(apk.getPackageName(), 0);
                    // A null version name on either side skips the name check and leaves the
                    // version code check to decide.
                    if(apk.getVersionName() != null && packageInfo.versionName != null && !apk.getVersionName().equals(packageInfo.versionName))
                        continue;
                    if (apk.getVersionCode() != packageInfo.versionCode)
                        continue;

                    if (packageInfo.applicationInfo.enabled) {
                        apkList.add(apk);
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // This ascending sort is followed by the adapter constructor sorting the same list
            // largest first, so rows appear in descending size order.
            SizeComparator comparator = new SizeComparator();
            if(apkList.size() > 1) {
                Collections.sort(apkList, comparator);
            }
            // apkList itself is passed, not a copy, so adapter positions and apkList indexes
            // always line up.
            return new InstalledAppAdapter(getContext(), apkList);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected InstalledAppAdapter doInBackground(
                Void... params) {
            return loadInstalledApps(params);
        }

        @Override
        protected void onPostExecute(InstalledAppAdapter result) {
            onLoaded(result);
        }

        protected void onLoaded(InstalledAppAdapter result){
            // Hides the progress bar whatever the result; with a non-null adapter it installs it
            // and wires the list, delete button and select-all box.
            progressBar.setVisibility(View.GONE);

            if(result != null) {
                adapter = result;
                listView.setAdapter(adapter);
                // An empty result swaps the list area for the empty view.
                if (adapter.getCount() == 0) {
                    contentView.findViewById(ResourceHelper.getResourceId(context2, "id", "content")).setVisibility(View.GONE);
                    contentView.findViewById(ResourceHelper.getResourceId(context2, "id", "noaudio")).setVisibility(View.VISIBLE);
                }

                if(adapter.getCount() > 0){
                    // Starts with nothing checked, clearing any checked flag the ApkInfo objects
                    // already carry.
                    selectAll(false);
                }

                updateInstalledCount();
                updateBottomButton();

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> listView, View itemView, int position, long id) {
                        // position indexes apkList directly, since the adapter's items are that
                        // same list.
                        ApkInfo item = apkList.get(position);
                        item.toggleChecked();

                        if(item.isChecked()){
                            selectedList.add(item);
                        }else{
                            selectedList.remove(item);
                        }

                        // The select-all box follows the selection and is ticked only when every
                        // listed item is selected.
                        if(selectedList.size() == apkList.size()){
                            selectAllBox.setChecked(true);
                        }else{
                            selectAllBox.setChecked(false);
                        }
                        adapter.notifyDataSetChanged();
                        updateBottomButton();
                    }
                });

                deleteButton.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        // An empty selection gets a toast from the string resource instead of the
                        // dialog.
                        if(selectedList.size() == 0){
                            Toast toast = Toast.makeText(getContext(),
                                    ResourceHelper.getResourceId(context2, "string", "appmgr_no_target_to_delete"), Toast.LENGTH_LONG);
                            toast.show();
                        }else{
                            Dialog dialog = (Dialog)createDeleteDialog();
                            dialog.show();
                        }
                    }
                });

            selectAllBox.setOnTouchListener(new View.OnTouchListener(){
                public boolean onTouch(View v, MotionEvent event) {
                    boolean ret = false;
                    // Only ACTION_UP acts: the box is toggled by hand and the whole list set to
                    // match, and returning true keeps the CheckBox's own click handling from
                    // toggling it a second time.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        ret = true;
                        selectAllBox.setChecked(!selectAllBox.isChecked());
                        selectAll(selectAllBox.isChecked());
                        adapter.notifyDataSetChanged();
                        updateBottomButton();
                    }
                    return ret;
                }
            });
            }
        }
    }

    /**
     * With true, each item not already in selectedList is added, so none is listed twice; with
     * false, selectedList is cleared on each pass, which leaves it empty but does nothing when
     * apkList is empty. Each item's checked flag is set either way.
     */
    private void selectAll(boolean isChecked){
        for (int i = 0; i < apkList.size(); i++) {
            apkList.get(i).setChecked(isChecked);
            if(isChecked){
                if(!selectedList.contains(apkList.get(i))){
                    selectedList.add(apkList.get(i));
                }
            }else{
                selectedList.clear();
            }
        }
    }

    /**
     * Adds allSize to the long under apk_size in the private Delete_Apk_Size preferences, starting
     * from 0, and writes it with commit, which blocks until stored. Example: a stored 10 MB plus a
     * 5 MB delete leaves 15 MB.
     */
    private void saveDeletedSize(Long allSize) {
        SharedPreferences sharedPreferences = getContext().getSharedPreferences("Delete_Apk_Size",0);
        Long apksize = sharedPreferences.getLong("apk_size",0);
        SharedPreferences.Editor prefsPrivateEditor=sharedPreferences.edit();
        prefsPrivateEditor.putLong("apk_size",apksize+allSize).commit();
    }

    /**
     * Orders ApkInfo objects by file size, smallest first, with equal sizes giving 0; both
     * arguments are cast, so it fits only lists of ApkInfo.
     */
    public class SizeComparator implements Comparator<Object> {
        public int compare(Object arg0, Object arg1) {
            ApkInfo info1 = (ApkInfo) arg0;
            ApkInfo info2 = (ApkInfo) arg1;

            if(info1.getFileSize() > info2.getFileSize()) {
                return 1;
            }else{
                if(info1.getFileSize() < info2.getFileSize()) {
                    return -1;
                } else {
                    return 0;
                }
            }
        }
    }

    /**
     * Binds a list of ApkInfo to rows and sorts that list in place on construction, so the
     * caller's list order changes too.
     */
    public class InstalledAppAdapter extends BaseAdapter {
        protected Context context;
        protected List<? extends ApkInfo> items;
        protected LayoutInflater inflater;

        public InstalledAppAdapter(Context context, List<? extends ApkInfo> itemlist) {
            this.context = context;
            this.items = itemlist;
            inflater = LayoutInflater.from(context);

            Collections.sort(items, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareBySize((ApkInfo)o1,(ApkInfo)o2);
                }

                public int compareBySize(ApkInfo o1, ApkInfo o2) {
                    // Returns -1 when o1 is larger, putting larger files first, so 9 MB comes
                    // before 4 MB.
                    return o1.getFileSize() > o2.getFileSize() ? -1
                        : (o1.getFileSize() < o2.getFileSize() ? 1 : 0);
                }

            });
        }

        public int getCount() {
            return items.size();
        }

        public Object getItem(int location) {
            return items.get(location);
        }

        public long getItemId(int location) {
            // The id is simply the position.
            return (long) location;
        }

        /**
         * Inflates a row and caches its views in a ViewHolder tag on first use, then reuses them
         * for recycled rows.
         */
        public View getView(int location, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                int layoutId  = ResourceHelper.getResourceId(context, "layout", "apkmgr_list_item_app_installed");
                convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
                holder.iconView = (ImageView) convertView.findViewById(ResourceHelper.getResourceId(context, "id", "app_icon"));
                holder.nameText = (TextView) convertView.findViewById(ResourceHelper.getResourceId(context, "id", "app_name"));
                holder.versionText = (TextView) convertView.findViewById(ResourceHelper.getResourceId(context, "id", "app_version"));
                holder.newIconView = (ImageView) convertView.findViewById(ResourceHelper.getResourceId(context, "id", "new_small"));
                holder.pathText = (TextView) convertView.findViewById(ResourceHelper.getResourceId(context, "id", "app_path"));
                holder.sizeText = (TextView) convertView.findViewById(ResourceHelper.getResourceId(context, "id", "app_size"));
                holder.flagText = (TextView) convertView.findViewById(ResourceHelper.getResourceId(context, "id", "app_flag"));
                holder.checkBox = (CheckBox) convertView.findViewById(ResourceHelper.getResourceId(context, "id", "checkbox_app_selected"));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }

            // A position past the end leaves the row as it was.
            if(location < items.size()) {
                ApkInfo installItem = items.get(location);
                holder.nameText.setText(installItem.getLabel(getContext()));
                holder.iconView.setImageDrawable(installItem.getIcon());
                holder.sizeText.setText(installItem.getFormattedSize(getContext()));

                String version = installItem.getVersionName();
                // A version already starting with V or v is shown as it is, any other is formatted
                // through the version string, and a null one gets the no-version string; all go
                // into the pathText view. So v2.1 shows unchanged while 2.1 is formatted.
                if (version != null) {
                    if (version.startsWith("V") || version.startsWith("v")) {
                      holder.pathText.setText(version);
                    } else {
                      holder.pathText.setText(getContext().getString(
                          ResourceHelper.getResourceId(context, "string", "appmgr_app_version"),
                          version));
                    }
                } else {
                    holder.pathText.setText(getContext().getString(
                        ResourceHelper.getResourceId(context, "string", "appmgr_app_version_null")));
                }

                // The checkbox carries its ApkInfo as tag and mirrors its checked flag, which the
                // list click handler toggles.
                holder.checkBox.setTag(installItem);
                holder.checkBox.setChecked(installItem.isChecked());
            }
            return convertView;
        }

        /**
         * Views looked up once per inflated row and kept as the row's tag.
         */
        public class ViewHolder {
            ImageView iconView;
            TextView nameText;
            TextView versionText;
            ImageView newIconView;
            TextView pathText;
            TextView sizeText;
            TextView flagText;
            CheckBox checkBox;
        }
    }
}
