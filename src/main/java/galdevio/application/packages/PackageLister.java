/*
 * Wraps PackageManager to list installed packages and return their names, optionally dropping some
 * names through a Filter.
 */
package galdevio.application.packages;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public class PackageLister {
	private Context context;
	private PackageManager packageManager;
	public PackageLister(Context context){
		this.context=context;
		packageManager = context.getPackageManager();
	}
	public List<PackageInfo> queryInstalledPackages(int flags){
		// The flags go to getInstalledPackages unchanged; getPackageNames passes 0.
		return packageManager.getInstalledPackages(flags);
	}

	public List<String> getPackageNames(int flags) {
		// Passes no filter, so every installed package name is returned.
		return filterPackageNames(flags, null);
	}

	/**
	 * Package names for which the filter returns true are left out.
	 */
	public List<String> filterPackageNames(int flags, Filter<String> filter) {
		ArrayList<String> packageNames = new ArrayList<String>();		
		List<PackageInfo> packageInfos=queryInstalledPackages(flags);
		for (PackageInfo pkgInfo : packageInfos) {			
			if (filter != null && filter.accept(pkgInfo.packageName)) continue;
			packageNames.add(pkgInfo.packageName);
		}
		packageInfos.clear();
		// The PackageInfo list is emptied once its names are copied, and the name list is trimmed
		// to its final size before it is returned.
		packageNames.trimToSize();		
		return packageNames;
	}
	interface Filter<T> {
		boolean accept(T item);
	}
}
