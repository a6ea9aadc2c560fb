/*
 * Lists extra tools (clean, key transfer, FTP) as tappable rows, each of which launches its own
 * activity. onCreateView inflates the layout and calls initViews, which sets up the title bar with
 * a back button that finishes the host and then binds the rows through bindItems. bindItems tags
 * each row with its key, and the shared click listener maps the key back to an activity class. Key
 * transfer is hidden when there is no external path, and at click time it is refused with a toast
 * when a storage path is missing and AppState.sdcardMounted is false.
 */
package com.lenovo.FileBrowser.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.cleanmode.activity.FileCleanMainActivity;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.StorageUtils;
import com.lenovo.keytransfer.activity.FilekeytransferMainActivity;
import com.lenovo.swiftp.FTPActivity;

public class FileToolsMoreFragment extends Fragment
{
	public Activity activity;
	private View rootView = null;
	private ImageView backImage = null;
	private TextView titleView = null;
    private boolean destroyed = false;
    
    private LinearLayout[] itemLayouts = null;
	
	/**
	 * Parallel to toolActivities by index and to the row order in bindItems, so all three must
	 * stay aligned.
	 */
	static final String[] toolKeys =
        {
            "clean",
            "keytransfer",
            "ftp"
        };
	
	static final Class<?>[] toolActivities =
        {
            FileCleanMainActivity.class,
            FilekeytransferMainActivity.class,
            FTPActivity.class
        };
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.v("FileBrowser", "FileToolsMoreFragment onCreate ");

	}
	
	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// Must be set before onCreateView, because initViews and bindItems use it for storage
		// lookups and the back button.
		this.activity = activity;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.filetoolsmore_fragment, null);
        initViews();
        return rootView;
    }
	
	private void initViews()
	{
		StorageUtils.applyTitleBar(activity, rootView, false);
		backImage = (ImageView)rootView.findViewById(R.id.actionbarBackImage);
		titleView = (TextView)rootView.findViewById(R.id.title);
	    titleView.setText(R.string.File_Tools);
	    backImage.setOnClickListener(new View.OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				activity.finish();
				
			}
	    	
	    });		
		bindItems();
	}
	
	private void bindItems()
	{    
        // i advances once per row, so row n gets toolKeys[n] as its tag, which matches the lookup
        // in itemClickListener.
        int i = 0, size = toolKeys.length;
        itemLayouts = new LinearLayout[size];
        
        itemLayouts[i] = (LinearLayout) rootView.findViewById(R.id.toolsmore_clean);
        itemLayouts[i].setOnClickListener(itemClickListener);
        itemLayouts[i].setTag(toolKeys[i]);
        
        itemLayouts[++i] = (LinearLayout) rootView.findViewById(R.id.toolsmore_keytransfer);
        itemLayouts[i].setOnClickListener(itemClickListener);
        itemLayouts[i].setTag(toolKeys[i]);
        String mExternalPath = StorageUtils.getExternalPath(activity);
        // The key transfer row is hidden when the external path is null or empty; the click check
        // covers a path that disappears after binding.
        if(TextUtils.isEmpty(mExternalPath))
        	itemLayouts[i].setVisibility(View.GONE);	        
        
        itemLayouts[++i] = (LinearLayout) rootView.findViewById(R.id.toolsmore_ftp);
        itemLayouts[i].setOnClickListener(itemClickListener);
        itemLayouts[i].setTag(toolKeys[i]);
        
    }
	
	@Override
    public void onDestroy() {
		Log.v("FileBrowser", "FileToolsMoreFragment onDestroy ");		
		destroyed = true;
        super.onDestroy();
    }
	
private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) v;
                String tag = (String) layout.getTag();

                Class<?> className = null;
                for (int i = 0; i < toolKeys.length; i++) {
                    if (tag.equals(toolKeys[i])) {
                         className = toolActivities[i];
                         break;
                    }
                }
                
                // This check runs after the lookup but before the launch; a refused key transfer
                // shows a toast and returns without starting anything.
                if(tag.equals("keytransfer"))
                	{
                	String mNativePath = StorageUtils.getNativePath(activity); 
					String mExternalPath = StorageUtils.getExternalPath(activity);
					// key transfer needs both storages unless the sdcard flag is set
					if((TextUtils.isEmpty(mNativePath) || TextUtils.isEmpty(mExternalPath)) && !AppState.sdcardMounted)
                    	{
                    	StorageUtils.ToastHelper.show(activity, R.string.File_NoExternalStorage);
                    	return;
                    	}
                	}

                Intent intent = new Intent(activity, className);
                startActivity(intent);
            }
        }
    };
}
