/*
 * A report row that, when tapped, copies the text from buildReport to the clipboard through
 * ClipboardHelper and shows a long toast.
 */
package com.lenovo.lenovoabout.info.action;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.lenovo.lenovoabout.ClipboardHelper;
import com.lenovo.lenovoabout.info.item.InfoGroup;

import java.util.ArrayList;

public class CopyAction extends ReportAction {
	public CopyAction(ArrayList<InfoGroup> infos) {
		super(infos, "拷贝到粘贴板","将调试信息拷贝到粘贴板");
	}

	@Override
	public void onClick(View view) {
		// Uses the tapped view's context, so no context is stored.
		Context context =view.getContext();
		ClipboardHelper clipboardHelper = new ClipboardHelper(context);
		clipboardHelper.copyText(buildReport());
		Toast.makeText(context, "已拷贝", Toast.LENGTH_LONG).show();
	}
}
