/*
 * Shows the settings screen with no window title and an action bar set up by StorageUtils that
 * carries the settings title. A back image finishes the activity. A FileSettingFragment is placed
 * in the fileset_fragment container with a fade transition.
 */
package com.lenovo.FileBrowser;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.StorageUtils;

public class FileSettingActivity extends Activity{
	private TextView titleView;
	private ImageView backButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fileset_activity);
		
		setupViews();
	}
	
	private void setupViews(){
		StorageUtils.setupActionBar(this, null, false);
		titleView = (TextView)findViewById(R.id.title);
		titleView.setText(R.string.File_set);
		backButton = (ImageView)findViewById(R.id.actionbarBackImage);
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FileSettingActivity.this.finish();
			}
		});
		
		FragmentManager fragmentManager = getFragmentManager();
	    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
	    
	    FileSettingFragment fragment = new FileSettingFragment();
	    // replace drops any fragment already in the container before adding this one.
	    fragmentTransaction.replace(R.id.fileset_fragment, fragment);
	    fragmentTransaction.commit();
	}
}
