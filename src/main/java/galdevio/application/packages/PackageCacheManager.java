/*
 * Measures per-package cache sizes by calling the package manager's hidden size query through
 * reflection and passes each result to a caller-supplied StatsListener. A bulk load runs
 * SizeLoadTask, which lists installed packages off the main thread and then sends one request per
 * package to statsObserver. A single-package load goes through requestPackageSize and
 * specificObserver instead. Both observers count callbacks and, when their run is done, post
 * message 0 to handler, which calls listener.onComplete on the thread that built the manager. Each
 * load replaces the shared listener field only when it is given a non-null listener.
 */
package galdevio.application.packages;

import android.content.Context;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.format.Formatter;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;

public class PackageCacheManager {
	private Context context;
	private SizeLoadTask loadTask = null;
	
	private StatsListener listener = null;
	
	private PackageStatsObserver statsObserver = new PackageStatsObserver(false);
	
	private PackageStatsObserver specificObserver = new PackageStatsObserver(true);
	
	/**
	 * Set by the last load call: false for a bulk load, true for a single-package load.
	 */
	private boolean specificMode = false;
	
	public PackageCacheManager(Context context) {
		this.context = context;
		loadTask = new SizeLoadTask();
	}
	
	public boolean isSpecificMode() {
		return specificMode;
	}

	/**
	 * cancel(true) keeps onPostExecute from sending size requests if the listing has not finished;
	 * requests already sent still call back.
	 */
	public void cancelLoading() {
		loadTask.cancel(true);
	}	
	public void loadAllPackages(StatsListener listener) {
		// A null listener is allowed only when an earlier call stored one, which is then reused.
		if (listener != null || this.listener != null) {
			if (listener != null) {
				this.listener = listener;
			}
			specificMode = false;
			// An AsyncTask runs only once, so a used task is replaced by a fresh one.
			if (loadTask.getStatus() != AsyncTask.Status.PENDING) {
				loadTask.cancel(true);
				loadTask = new SizeLoadTask();
			}
			loadTask.execute();
		}
	}
	public void loadPackages(StatsListener listener, String packageNames) {
		if ((listener != null || this.listener != null) && packageNames!=null) {
			if (listener != null) {
				this.listener = listener;
			}
			specificMode = true;
			requestPackageSize(packageNames);
		}
	}
	/**
	 * Requests the size of a single package through the hidden getPackageSizeInfo method.
	 */
	protected void requestPackageSize(String packageNames) {
		PackageManager packageManager=context.getPackageManager();
		try {
			Method method=null;
			// Integer.valueOf parses the SDK string; below API 17 the query takes no user
			// argument.
			if(Integer.valueOf(android.os.Build.VERSION.SDK)<Build.VERSION_CODES.JELLY_BEAN_MR1){
				method=packageManager.getClass().getDeclaredMethod("getPackageSizeInfo",String.class,IPackageStatsObserver.class);				
				method.invoke(packageManager,packageNames,specificObserver);
			}else{
				// From API 24 the per-user form is named getPackageSizeInfoAsUser.
				method=packageManager.getClass().getDeclaredMethod(Build.VERSION.SDK_INT >= 24 ? "getPackageSizeInfoAsUser" : "getPackageSizeInfo",String.class,int.class,IPackageStatsObserver.class);
				// Dividing the uid by 100000, the platform's per-user uid range, gives the user
				// id; uid 10057 gives user 0.
				method.invoke(packageManager,packageNames,android.os.Process.myUid()/100000,specificObserver);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failed reflective call still counts as one callback so that completion is
			// signalled; in specific mode it signals at once.
			specificObserver.markFailed();
		}
	}
	private class PackageStatsObserver extends IPackageStatsObserver.Stub {
		// Each observer keeps its own mode; this shadows the manager's flag inside the callback.
		private final boolean specific;

		PackageStatsObserver(boolean specific) {
			this.specific = specific;
		}

		public boolean isSpecificMode() {
			return specific;
		}

		void markFailed() {
			completedCount++;
			if (completedCount == expectedCount || specific) {
				handler.sendEmptyMessage(0);
			}
		}
		
		private int expectedCount = 0;
		private int completedCount = 0;

		@Override
		public void onGetStatsCompleted(PackageStats stats, boolean succeeded) throws RemoteException {
			// Counts every callback, failed or not, so the run can finish even when some packages
			// report failure.
			completedCount++;
			
			if (succeeded) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				//On API 17 and above a cache size of exactly 12288 is skipped
				if ((stats.cacheSize > 0 && stats.cacheSize != 12288) || isSpecificMode()) {
					listener.onPackageInfo(new PackageCacheInfo(stats.packageName, stats.cacheSize));
				}
			}
			else {
				if (stats.cacheSize > 0 || isSpecificMode()) {
					listener.onPackageInfo(new PackageCacheInfo(stats.packageName, stats.cacheSize));
				}
			}
			}

			// A bulk run ends when the count reaches the number of requested packages, for example
			// on the third of three callbacks; a specific request ends on its first callback.
			if (completedCount == expectedCount|| isSpecificMode()) {				
				handler.sendEmptyMessage(0);				
			}			
		}

		public void setExpectedCount(int count) {
			expectedCount = count;
			completedCount = 0;
		}
	}
	private class SizeLoadTask extends AsyncTask<Void, Object, List<String>> {
		@Override
		protected List<String> doInBackground(Void... params) {
			return loadPackageNames();
		}

		@Override
		protected void onPostExecute(List<String> result) {
			requestSizes(result);
		}

		protected List<String> loadPackageNames() {
			return new PackageLister(context).getPackageNames(0);
		}

		protected void requestSizes(List<String> result) {
			Method method;
			PackageManager packageManager = context.getPackageManager();

			// The total is set, and the counter reset, before any request is sent, so early
			// callbacks compare against this run's total rather than the previous run's.
			statsObserver.setExpectedCount(result.size());

			for (String packageName : result) {
				try {
					if (Integer.valueOf(android.os.Build.VERSION.SDK) < Build.VERSION_CODES.JELLY_BEAN_MR1) {
						method = packageManager.getClass().getDeclaredMethod("getPackageSizeInfo", String.class,IPackageStatsObserver.class);
						method.invoke(packageManager, packageName, statsObserver);
					} else {
						method = packageManager.getClass().getDeclaredMethod(Build.VERSION.SDK_INT >= 24 ? "getPackageSizeInfoAsUser" : "getPackageSizeInfo", String.class,int.class, IPackageStatsObserver.class);
						method.invoke(packageManager, packageName,android.os.Process.myUid() / 100000,statsObserver);
					}
				} catch (Exception ex) {
					Log.e("yhh", "NoSuchMethodException");
					ex.printStackTrace();
					statsObserver.markFailed();
				}
			}
		}
	}	
	public class PackageCacheInfo {
		public final String packageName;
		public final long cacheSize;

		public PackageCacheInfo(String packageName, long cacheSize) {
			this.packageName = packageName;
			this.cacheSize = cacheSize;
		}

		public String getFormattedSize() {
			return Formatter.formatFileSize(context, cacheSize);
		}

		@Override
		public String toString() {
			return "PackageCacheInfo{" + packageName + ": " + getFormattedSize() + "}";
		}
	}
	public interface StatsListener {
		void onComplete();

		void onPackageInfo(PackageCacheInfo cacheSize);
		
		void onPackageStats(String packageName, boolean succeeded);
		
	}
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// 0 is the only message sent, by either observer when its run completes.
			if (msg.what == 0) {
				listener.onComplete();
			}
		}
	};	
	
}
