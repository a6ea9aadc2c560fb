/*
 * Lists the modules held in ModuleTypeActivity.otherModules by name, and tapping a row opens
 * FeedbackActivity for that module. onCreate runs initExtras, prepareData, findViews, setListeners
 * and setViews in that order. setListeners needs the views from findViews and the list from
 * prepareData before it builds the adapter. The app and image details from the starting Intent are
 * passed on unchanged to FeedbackActivity, together with the chosen module's component and the
 * current theme text. The activity adds itself to the application's activity list on create and
 * removes itself on destroy.
 */
package com.lenovo.feedback.feedback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.feedback.BaseActivity;
import com.lenovo.feedback.FeedbackConfig;
import com.lenovo.feedback.bean.ModuleBean;
import com.lenovo.feedback.data.FeedbackDatabase;
import com.lenovo.feedback.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ModuleAppChooseActivity extends BaseActivity {

	private String pkgName;
	private String appName;
	private int versionCode;
	private String versionName;
	private String updateTime;
	private String versionType;
	private ListView listView;
	private ImageView backButton;
	/**
	 * prepareData replaces this empty list with the static list object itself, so the initial
	 * empty list is used only if prepareData never runs.
	 */
	private List<ModuleBean> moduleTypes = new ArrayList<ModuleBean>();
	private View rootView;
	private Uri dataUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FeedbackDatabase.init(this);
		super.configTheme();
		Logger.log(this.getClass(), "进入模块类型选择界面ModuleAppChooseActivity");
		rootView = getLayoutInflater().inflate(R.layout.fb_activity_module_type,
				null);
		setContentView(rootView);
		super.configActionBar();
		// Paired with the removal in onDestroy, so the application's list holds this activity only
		// while it exists.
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
		// Shares the list object with ModuleTypeActivity, so a later prepareData there, which
		// clears and refills otherModules, changes this same list.
		moduleTypes=ModuleTypeActivity.otherModules;
	}

	@Override
	protected void initExtras() {
		super.initExtras();
		Intent intent=getIntent();
		dataUri=intent.getData();
		pkgName=getIntent().getStringExtra("pkgname");
		appName=getIntent().getStringExtra("appName");
		// Stays -1 when the caller gave no version_code, and is forwarded as it is.
		versionCode=getIntent().getIntExtra("version_code", -1);
		versionName=getIntent().getStringExtra("version_name");
		updateTime=getIntent().getStringExtra("update_time");
		versionType=getIntent().getStringExtra("version_type");
	}

	@Override
	protected void findViews() {
		super.findViews();
		listView=(ListView)findViewById(R.id.moduleListView);
		backButton=(ImageView)findViewById(R.id.back);
	}

	@Override
	protected void setListeners() {
		super.setListeners();
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The adapter takes moduleTypes as it stands now, so prepareData must already have run.
		listView.setAdapter(new ModuleAppAdapter(this, moduleTypes));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Logger.log(getClass(), "onClickFeedbackItem:" + position);
				try {
					// Positions match moduleTypes one to one because the adapter shows that list
					// in order. Any failure here is logged, and no activity starts.
					ModuleBean info = moduleTypes.get(position);
					Intent intent = new Intent(ModuleAppChooseActivity.this,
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
					
				} catch (Exception e) {
					Logger.logException(getClass(), "onClickFeedbackItem", e);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Logger.log(this.getClass(), "onDestroy()");
		mFeedbackApplication.getActivities().remove(this);
	}

	@Override
	protected void setViews() {
		super.setViews();
		setTitle(R.string.fb_choose_module_app);
		// This is the second screen of the flow, so it shows the back button that
		// ModuleTypeActivity hides.
		super.showBackButton();
	}
	
	/**
	 * Read-only adapter over the list it is given; item ids are just positions, so they do not
	 * stay stable if the list changes.
	 */
	public class ModuleAppAdapter extends BaseAdapter {
		
		List<ModuleBean> modules;

		public ModuleAppAdapter(Context context, List<ModuleBean> moduleTypeList) {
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
			ModuleAppViewHolder viewHolder = null;
			// Rows are recycled: a row is inflated only when no convertView is given, and its
			// holder is kept as the tag so findViewById is not repeated.
			if (convertView == null) {
				convertView = LinearLayout.inflate(mContext,
						R.layout.fb_module_gridview_item, null);
				viewHolder = new ModuleAppViewHolder();
				viewHolder.nameView = (TextView) convertView
						.findViewById(R.id.moduleNameTv);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ModuleAppViewHolder) convertView.getTag();
			}

			ModuleBean bean = (ModuleBean) getItem(position);
			viewHolder.nameView.setText(bean.name);
			
			return convertView;
		}

		private class ModuleAppViewHolder {
			TextView nameView;
		}
	}
}
