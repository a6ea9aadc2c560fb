/*
 * Base for fragments that drive a shared bar of seven directory buttons and an action bar, both
 * found in the host activity's layout. onAttach keeps the activity and tries to use it as the
 * file-operation listener. onActivityCreated then looks up the bar views and builds an empty
 * directory stack, and only after that calls the subclass's loadData. Subclasses fill dirStack and
 * call updateDirButtons, which maps stack entries to buttons and tags each button. The click
 * listener uses that tag to turn a tapped button back into a stack entry and hands its path to
 * navigateTo. While multiCheckMode is set, these button taps do not navigate.
 */
package com.lenovo.common.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.StorageUtils;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public abstract class AbsBaseFragment extends Fragment {
    /**
     * When set, the stack entry equal to it is labelled with defaultLabel instead of its last path
     * segment; when empty, root paths get storage names instead.
     */
    protected String selectedPath = null;
    protected String defaultLabel = null;
    protected Activity activity;

    protected TextView titleView;
    protected ImageView backImage;
    protected FrameLayout actionBarLayout;

    /**
     * One level of the directory stack; only its path is read here.
     */
    public final class DirEntry {
        public String path;
    }

    /**
     * Created empty in initViews; with up to seven entries, updateDirButtons shows entry size-1 on
     * the first button and entry 0 on the last visible one.
     */
    protected List<DirEntry> dirStack;

    protected HorizontalScrollView dirPosScrollView = null;
    protected TextView[] dirButtons = null;
    protected ImageView[] dirButtonImages = null;
    protected BaseFragment.FileOperationListener listener;
    /**
     * False after onAttach and true once onDetach has run; kept for subclasses, since nothing in
     * this class reads it.
     */
    protected boolean isDetached = false;
    /**
     * While true, button taps show a toast and do not navigate.
     */
    protected boolean multiCheckMode = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        isDetached = false;

        // If the activity does not implement FileOperationListener, the cast fails and listener
        // stays null, so code using it must allow for null.
        try {
            listener = (BaseFragment.FileOperationListener) activity;
        } catch (ClassCastException e) {
            listener = null;
            Log.v("FileBrowser", "onAttach the activity is not implement the OnHomeListSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run first, because it creates dirStack and the button arrays that
        // loadData implementations and updateDirButtons rely on.
        initViews();
        loadData();
    }

    private void initViews() {
        actionBarLayout = (FrameLayout) activity.findViewById(R.id.actionbar_normal);
        titleView = (TextView) activity.findViewById(R.id.title);
        backImage = (ImageView) activity.findViewById(R.id.actionbarBackImage);
        dirPosScrollView = (HorizontalScrollView) activity.findViewById(R.id.dirPosbutton);
        dirPosScrollView.setVisibility(View.VISIBLE);

        setHasOptionsMenu(true);

        backImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The back image finishes the whole activity rather than going up a directory.
                activity.finish();
            }
        });

        dirStack = new ArrayList<DirEntry>();

        // Seven slots here set the limit that updateDirButtons assumes with its literal 7.
        dirButtons = new TextView[7];
        dirButtons[0] = (TextView) activity.findViewById(R.id.dirbtn1);
        dirButtons[1] = (TextView) activity.findViewById(R.id.dirbtn2);
        dirButtons[2] = (TextView) activity.findViewById(R.id.dirbtn3);
        dirButtons[3] = (TextView) activity.findViewById(R.id.dirbtn4);
        dirButtons[4] = (TextView) activity.findViewById(R.id.dirbtn5);
        dirButtons[5] = (TextView) activity.findViewById(R.id.dirbtn6);
        dirButtons[6] = (TextView) activity.findViewById(R.id.dirbtn7);

        dirButtonImages = new ImageView[7];
        dirButtonImages[0] = (ImageView) activity.findViewById(R.id.dirbtnimage1);
        dirButtonImages[1] = (ImageView) activity.findViewById(R.id.dirbtnimage2);
        dirButtonImages[2] = (ImageView) activity.findViewById(R.id.dirbtnimage3);
        dirButtonImages[3] = (ImageView) activity.findViewById(R.id.dirbtnimage4);
        dirButtonImages[4] = (ImageView) activity.findViewById(R.id.dirbtnimage5);
        dirButtonImages[5] = (ImageView) activity.findViewById(R.id.dirbtnimage6);
        dirButtonImages[6] = (ImageView) activity.findViewById(R.id.dirbtnimage7);

        int subDirLen = dirButtons.length;
        for (int index = 0; index < subDirLen; index++) {
            // Every button shares one listener; which stack entry a button means comes from the
            // Integer tag that updateDirButtons sets.
            dirButtons[index].setOnClickListener(dirButtonClickListener);
        }

        // With the stack still empty, this hides all seven buttons and their images.
        updateDirButtons();

        if (AppState.trackingEnabled) {
            AnalyticsTracker.getInstance().trackEvent("ToolsActivity", "Enter", null, 0);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        isDetached = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected abstract void loadData();

    private View.OnClickListener dirButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (multiCheckMode) {
                StorageUtils.ToastHelper.showToast(activity, R.string.File_quit_mulcheck_mode);
                return;
            }
            if (v instanceof TextView) {
                int buttonNum = (Integer) ((TextView) v).getTag();
                // Runs on every tap outside multi-check mode, even one that then navigates
                // nowhere.
                StorageUtils.resetStorage(AbsBaseFragment.this.getActivity());
                // Button k resolves to entry size-1-k, which matches what updateDirButtons drew
                // there. The button showing entry 0 fails this test, so tapping it does nothing.
                // Example: with three entries, buttons 0 and 1 open entries 2 and 1, and button 2
                // is ignored.
                if (buttonNum < dirStack.size() - 1) {
                    DirEntry dirPara = dirStack.get(dirStack.size() - 1 - buttonNum);
                    // Breadcrumb navigation always passes 0 as topOfList.
                    navigateTo(dirPara.path, 0);
                }
            }
        }
    };

    /**
     * Fills the path navigation buttons from the directory stack; with more than seven levels only seven are shown.
     */
    protected void updateDirButtons() {
        String subDir = null;
        HorizontalScrollView scrollView;
        scrollView = (HorizontalScrollView) activity.findViewById(R.id.dirPosbutton);

        if (dirStack.size() <= 7) {
            int subDirLen = dirStack.size();
            for (int index = 0; index < subDirLen; index++) {
                String path = dirStack.get(subDirLen - 1 - index).path;

                // With no selectedPath, a root path gets a storage name, and the entry equal to
                // selectedPath gets defaultLabel. Any other entry gets the text after its last
                // slash, so "/a/b" shows "b" and a path ending in '/' shows an empty label.
                if ((TextUtils.isEmpty(selectedPath) && FileUtils.isRootPath(path))
                        || (!TextUtils.isEmpty(selectedPath) && selectedPath.equals(path))) {

                    if (TextUtils.isEmpty(selectedPath) && FileUtils.isRootPath(path)) {
                        // The internal and external storage names swap depending on whether the
                        // eMMC path is exactly "/mnt/sdcard". The OTG and other roots get the
                        // external name with suffix 1 or 2 in both cases.
                        if (StorageUtils.getEmmcPath().equals("/mnt/sdcard")) {
                            if (path.equals(AppState.rootPathNative)) {
                                subDir = this.getString(R.string.File_NativeMMC);
                            } else if (path.equals(AppState.rootPathExternal)) {
                                subDir = this.getString(R.string.File_ExternelMMC);
                            } else if (path.equals(AppState.rootPathOtg)) {
                                subDir = this.getString(R.string.File_ExternelMMC) + "1";
                            } else if (path.equals(AppState.rootPathOther)) {
                                subDir = this.getString(R.string.File_ExternelMMC) + "2";
                            }
                        } else {
                            if (path.equals(AppState.rootPathNative)) {
                                subDir = this.getString(R.string.File_ExternelMMC);
                            } else if (path.equals(AppState.rootPathExternal)) {
                                subDir = this.getString(R.string.File_NativeMMC);
                            } else if (path.equals(AppState.rootPathOtg)) {
                                subDir = this.getString(R.string.File_ExternelMMC) + "1";
                            } else if (path.equals(AppState.rootPathOther)) {
                                subDir = this.getString(R.string.File_ExternelMMC) + "2";
                            }
                        }
                    } else
                        subDir = defaultLabel;
                } else
                    subDir = path.substring(path.lastIndexOf('/') + 1, path.length());

                dirButtons[index].setText(subDir);
                dirButtons[index].setVisibility(TextView.VISIBLE);
                dirButtonImages[index].setVisibility(TextView.VISIBLE);

                // The tag equals the button's own index, so the click listener maps it back to
                // entry size-1-index.
                dirButtons[index].setTag(index);
            }

            // Brings the last visible button, the one showing entry 0, into view.
            if (dirStack.size() >= 1)
                scrollView.requestChildFocus(dirButtons[dirStack.size() - 1], dirButtons[dirStack.size() - 1]);

            // Hides the leftover slots so buttons from an earlier, deeper stack do not linger.
            for (int index = dirStack.size(); index < 7; index++) {
                dirButtons[index].setVisibility(TextView.GONE);
                dirButtonImages[index].setVisibility(TextView.GONE);
            }
        } else {
            // Only entries 0 to 6 are shown, with entry i on button 6-i and always with
            // last-segment labels; deeper entries get no button.
            for (int index = 0; index < 7; index++) {
                String path = dirStack.get(index).path;
                subDir = path.substring(path.lastIndexOf('/') + 1, path.length());

                dirButtons[7 - index - 1].setText(subDir);
                dirButtons[7 - index - 1].setVisibility(TextView.VISIBLE);
                dirButtonImages[7 - index - 1].setVisibility(TextView.VISIBLE);

                // Button index gets tag size-7+index, which the click listener turns into entry
                // 6-index. Example: with ten entries, button 0 shows entry 6 and has tag 3, and a
                // tap resolves get(10-1-3), which is get(6).
                dirButtons[index].setTag(dirStack.size() - 7 + index);
            }

            scrollView.requestChildFocus(dirButtons[7 - 1],
                    dirButtons[7 - 1]);
        }
    }

    private View.OnClickListener toolsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Asks the host to switch to FB_TOOLS, adding to the back stack, but only when the
            // subclass's canShowTools returns true.
            if (canShowTools())
                listener.onModeSwitched(AppState.BrowserCategory.FB_TOOLS, true);
        }
    };

    /**
     * Called from button taps with the tapped entry's path and topOfList 0.
     */
    protected abstract void navigateTo(String dir, int topOfList);

    protected abstract boolean canShowTools();
}
