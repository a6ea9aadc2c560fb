/*
 * Shows the preferences from the settings XML and handles clicks on two of them. onCreate loads
 * the screen, registers a change listener whose body is empty on the default preferences, and
 * removes the version-check entry from the software info category. The About entry opens the about
 * activity with a list of one item. Every click still goes on to the superclass, and its result is
 * returned.
 */
package com.lenovo.FileBrowser;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.StorageUtils;
import com.lenovo.common.util.UpdateChecker;
import com.lenovo.lenovoabout.LenovoAboutActivity;
import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.lenovoabout.utils.AboutItem;

import java.util.ArrayList;

public class FileSettingFragment extends PreferenceFragment {

	private PreferenceCategory softwareInfoCategory;
	private Preference detectVersionPref;
	private Preference aboutPref;
	private Activity activity;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// onCreate runs after onAttach and sets the same activity again from getActivity.
		this.activity = activity;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        activity = getActivity();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        sp.registerOnSharedPreferenceChangeListener(prefChangeListener);
        
        softwareInfoCategory=(PreferenceCategory) findPreference("PreferenceCategorySoftwareInfo");
        detectVersionPref = findPreference("FileBrowserDetectNewVersion");
        // Taken off the screen but kept in the field, so the click branch below still compares
        // against it.
        softwareInfoCategory.removePreference(detectVersionPref);
        
        aboutPref = findPreference("FileBrowserAbout");
    }
    
    @Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
			Preference preference) {
    	if (preference.equals(detectVersionPref)) {
			UpdateChecker sus = UpdateChecker.getInstance(activity);
    		// getInstance may return null, in which case the check is skipped.
    		if (sus != null) {
    			sus.checkUpdate();
    		}
    	}
    	else if(preference.equals(aboutPref))
    	{
    		// Any exception while building or starting the about screen is caught and ignored, and
    		// the click then falls through to the superclass.
    		try{
    			AboutConfig config = new AboutConfig(activity);
    			// Applies the about screen's action bar theme before that activity starts.
    			config.edit().setActionBarTheme(R.style.MyAboutActionBar).commit();
    			Intent it = new Intent(activity, LenovoAboutActivity.class);
    			ArrayList<AboutItem> listItem = new ArrayList<AboutItem>();
    			listItem.add(new AboutItem("all", null,
    					null, "000000000", null, 0,false, StorageUtils.getAboutInfo(),StorageUtils.getAboutDetails()));
    			it.putParcelableArrayListExtra("key_about_list", listItem);
    			startActivity(it);
    		}catch(Exception e){
    			
    		}
    		
    	}
    	
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	/**
	 * Created at construction, so it exists when onCreate registers it; kept in a field because
	 * SharedPreferences holds its listeners only weakly.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener prefChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {          
		}
	};
}
