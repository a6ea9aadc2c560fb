/*
 * Keeps an index-ordered list of page factories, with the uninstall page at index 0 and
 * AppInstallFragment at index 1, each built against the holder's context. getBrowser asks the
 * factory at an index for its page through getItem and returns null for any index outside the
 * list, while getCount gives the number of valid indexes.
 */
package com.lenovo.apkmgr.adapter;

import android.content.Context;
import android.util.Log;

import com.lenovo.cleanmanager.media.MediaPageSource;
import com.lenovo.cleanmanager.ui.ItemFactory;

import java.util.ArrayList;

public class BrowsersHolder {

    private Context context = null;
    private final ArrayList<ItemFactory<? extends MediaPageSource>> browsers
            = new ArrayList<ItemFactory<? extends MediaPageSource>>();

    public BrowsersHolder(Context context) {
        super();
        Log.d("jjj", "in BrowsersHolder constructor");
        this.context = context;

        browsers.add(0, new ItemFactory<UninstallPage>() {

            @Override
            protected UninstallPage createItem() {
                return createUninstallPage();
            }

            protected UninstallPage createUninstallPage(){
                return new UninstallPage(context);
            }
        });

        browsers.add(1, new ItemFactory<AppInstallFragment>() {

            @Override
            protected AppInstallFragment createItem() {
                return createAppInstallFragment();
            }

            protected AppInstallFragment createAppInstallFragment() {
                return new AppInstallFragment(context);
            }

        });

        // The list is complete after these two adds, so its spare capacity is dropped.
        browsers.trimToSize();
    }

    public MediaPageSource getBrowser(int type) {
        return (type >= 0 && type < browsers.size()) ? browsers.get(type).getItem() : null;
    }

    public int getCount() {
        return browsers.size();
    }
}
