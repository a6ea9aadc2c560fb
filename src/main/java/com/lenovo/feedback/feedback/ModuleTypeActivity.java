/*
 * Builds the first feedback screen from a module list read from a JSON file in external storage,
 * or from FeedbackManager.loadModulesFromRaw when that file gives nothing. prepareData splits the
 * modules by catalog. Modules in the first non-empty catalog become rows here, followed by one
 * added row that opens ModuleAppChooseActivity. All other modules go into the static otherModules
 * list that ModuleAppChooseActivity reads. Picking any other row opens FeedbackActivity with that
 * module's component. prepareData also requests a module file from the configured feedback host,
 * and onResult writes the reply through FileUtils as .modules.json when its parsed version differs
 * from the loaded one.
 */
package com.lenovo.feedback.feedback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.RPSFeedback.sdk.config.local.LocalConfigManager;
import com.lenovo.feedback.BaseActivity;
import com.lenovo.feedback.FeedbackConfig;
import com.lenovo.feedback.bean.ModuleBean;
import com.lenovo.feedback.data.FeedbackDatabase;
import com.lenovo.feedback.http.ResultListener;
import com.lenovo.feedback.util.FileUtils;
import com.lenovo.feedback.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ModuleTypeActivity extends BaseActivity implements ResultListener {

	/**
	 * Stays null until prepareData; onResult compares its first entry's version against the server
	 * reply.
	 */
	private List<ModuleBean> remoteModules = null;
	private List<ModuleBean> moduleItems = new ArrayList<ModuleBean>();
	/**
	 * Static and shared: ModuleAppChooseActivity uses this very list, and prepareData clears and
	 * refills it only when modules were found.
	 */
	public static List<ModuleBean> otherModules = new ArrayList<ModuleBean>();
	private ListView moduleListView;
	private String pkgName;
	private String appName;
	private int versionCode;
	private String versionName;
	private String updateTime;
	private String versionType;
	private Uri dataUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FeedbackDatabase.init(this);
		// Stores the caller's theme in shared config before configTheme reads it; later screens
		// get it back through the theme extra.
		FeedbackConfig.text=getIntent().getStringExtra("theme");
		super.configTheme();
		Logger.log(this.getClass(), "进入模块类型选择界面ModuleTypeActivity");
		// 加载xml文件
		setContentView(R.layout.fb_activity_module_type);
		super.configActionBar();
		mFeedbackApplication.getActivities().add(this);

		initExtras();
		prepareData();
		findViews();
		setListeners();
		setViews();
	}

	@Override
	protected void prepareData() {
		super.prepareData();
		try {
			File file = new File(Environment.getExternalStorageDirectory(),
					".modules.json");
			// A missing file sets remoteModules to null so that the raw fallback below runs.
			if (!file.exists()) {
				Logger.log(this.getClass(), "MODULE_TYPE_JSON_FILE is not exist");
				remoteModules = null;
			} else {
				String jsonString = FileUtils.readFile(file);
				remoteModules = FeedbackManager.getInstance(mContext)
						.parseModules(jsonString);
			}
		} catch (Exception e) {
			// Any failure while reading or parsing the file also leads to the raw fallback.
			Logger.logException(this.getClass(),
					"read sdCard MODULE_TYPE_JSON_FILE Exception", e);
			remoteModules = null;
		} 

		// A parse that yields an empty list is treated the same as a missing file.
		if (remoteModules == null || remoteModules.size() == 0) {
			remoteModules = FeedbackManager.getInstance(mContext)
					.loadModulesFromRaw();
		}
		
		// If the fallback also yields nothing, neither list is cleared, and the static
		// otherModules keeps whatever an earlier run left in it.
		if (remoteModules != null && remoteModules.size() > 0) {
			String flag="";
			otherModules.clear();
			moduleItems.clear();
			for (ModuleBean bean : remoteModules) {
				// flag takes the first non-empty catalog met. For example, catalogs A, A, B, A put
				// three beans here and B into otherModules. Earlier beans with an empty catalog
				// also land here, because they equal the still-empty flag.
				if (TextUtils.isEmpty(flag)) {
					flag = bean.catalog;
				}
				if (bean.catalog.equals(flag)) {
					moduleItems.add(bean);
				} else {
					otherModules.add(bean);
				}
			}
			// Synthetic row with only a name and no component. The click handler and the adapter
			// recognise it by being last, so it must stay at the end.
			ModuleBean moduleBean=new ModuleBean();
			moduleBean.name=getString(R.string.fb_specific_app);
			moduleItems.add(moduleBean);
		}

		// Sent whether or not modules were found; the reply arrives in onResult.
		mNetworkModel.requestAsync(new LocalConfigManager(mContext).getRpsFeedbackHost() + "/feedbackWeb/script/module.txt");
	}
	@Override
	protected void initExtras() {
		super.initExtras();
		dataUri=getIntent().getData();
		pkgName=getIntent().getStringExtra("pkgname");
		appName=getIntent().getStringExtra("appName");
		versionCode=getIntent().getIntExtra("version_code", -1);
		versionName=getIntent().getStringExtra("version_name");
		updateTime=getIntent().getStringExtra("update_time");
		versionType=getIntent().getStringExtra("version_type");
	}

	@Override
	protected void findViews() {
		super.findViews();
		moduleListView = (ListView) findViewById(R.id.moduleListView);
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		moduleListView.setAdapter(new ModuleTypeAdapter(this, moduleItems));
		moduleListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Logger.log(getClass(), "onClickFeedbackItem:" + position);
				try {
					// This branch passes no module component, only the app, theme and image
					// details.
					if(position==moduleItems.size()-1){//最后一项：选择具体应用
						Intent intent = new Intent(
								ModuleTypeActivity.this,
								ModuleAppChooseActivity.class);
						intent.putExtra("theme", FeedbackConfig.text);
						intent.setDataAndType(dataUri, "image/*");
						intent.putExtra("pkgname", pkgName);
						intent.putExtra("appName", appName);
						intent.putExtra("version_code", versionCode);
						intent.putExtra("version_name", versionName);
						intent.putExtra("update_time", updateTime);
						intent.putExtra("version_type", versionType);
						startActivity(intent);
					}else {
						// Any other row maps to moduleItems by position, and its component names
						// the module for FeedbackActivity.
						ModuleBean info = moduleItems.get(position);
						Intent intent = new Intent(
								ModuleTypeActivity.this,
								FeedbackActivity.class);
						intent.putExtra("bugModuleType", info.component);
						intent.putExtra("entry", "about");
						intent.putExtra("theme", FeedbackConfig.text);
						intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
						intent.setDataAndType(dataUri, "image/*");
						intent.putExtra("pkgname", pkgName);
						intent.putExtra("appName", appName);
						intent.putExtra("version_code", versionCode);
						intent.putExtra("version_name", versionName);
						intent.putExtra("update_time", updateTime);
						intent.putExtra("version_type", versionType);
						startActivity(intent);
					}
				} catch (Exception e) {
					Logger.logException(getClass(), "onClickFeedbackItem", e);
				}
			}
		});
	}

	@Override
	protected void setViews() {
		super.setViews();
		setTitle(R.string.fb_choose_module);
		// This is the first screen of the flow, so it shows no back button.
		super.hideBackButton();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mFeedbackApplication.getActivities().remove(this);
	}

	@Override
	public void onResult(Integer responseCode, String url, String resultStr) {
		// Codes -1, -2 and -3 stop here, and any code other than these and 0 also does nothing.
		if (responseCode.intValue() == -2
				|| responseCode.intValue() == -1
				|| responseCode.intValue() == -3) {
			return;
		} else if (responseCode.intValue() == 0) {
			// With no loaded modules there is no version to compare against, so nothing is saved.
			if (remoteModules == null || remoteModules.size() <= 0) {
				return;
			}
			// The first module's version stands for the whole loaded set. For example, loaded "3"
			// and reply "4" saves the reply, while reply "3" or an empty version does not.
			String oldVersion = remoteModules.get(0).version;
			String version = FeedbackManager.getInstance(mContext)
					.parseVersion(resultStr);
			if (!TextUtils.isEmpty(version) && !version.equals(oldVersion)) {
				FileUtils.writeFile(resultStr,".modules.json");
			}
		}
	}

	public class ModuleTypeAdapter extends BaseAdapter {
		List<ModuleBean> modules;

		public ModuleTypeAdapter(Context context, List<ModuleBean> moduleTypeList) {
			modules = moduleTypeList;
		}

		@Override
		public int getCount() {
			return modules.size();
		}

		@Override
		public Object getItem(int position) {
			return modules.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ModuleTypeViewHolder viewHolder = null;
			// Rows are recycled, and the holder caches both views so that findViewById runs only
			// when a row is first inflated.
			if (convertView == null) {
				convertView = LinearLayout.inflate(mContext,
						R.layout.fb_module_gridview_item, null);
				viewHolder = new ModuleTypeViewHolder();
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.moduleNameTv);
				viewHolder.arrowView = (ImageView) convertView
						.findViewById(R.id.arrowImgView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ModuleTypeViewHolder) convertView.getTag();
			}

			ModuleBean bean = (ModuleBean) getItem(position);
			// Only the last row, the added one, shows the arrow; the visibility is reset on every
			// call because recycled rows keep their old state.
			if(position==getCount()-1){
				viewHolder.arrowView.setVisibility(View.VISIBLE);
			}else{
				viewHolder.arrowView.setVisibility(View.GONE);
			}
			viewHolder.nameView.setText(bean.name);
			
			return convertView;
		}

		private class ModuleTypeViewHolder {
			TextView nameView;
			ImageView arrowView;
		}
	}
	
}
