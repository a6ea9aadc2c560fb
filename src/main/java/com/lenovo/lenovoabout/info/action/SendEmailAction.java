/*
 * A report row that starts an ACTION_SEND activity pre-filled with the given recipient address, a
 * subject and the report text as the body.
 */
package com.lenovo.lenovoabout.info.action;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.lenovo.lenovoabout.info.item.InfoGroup;

import java.util.ArrayList;

public class SendEmailAction extends ReportAction {
	String email;

	public SendEmailAction(ArrayList<InfoGroup> infos, String email) {
		super(infos, "发送邮件", "发送本页调试信息到: " + email);
		this.email = email;
	}

	@Override
	public void onClick(View view) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("plain/text");
		// EXTRA_EMAIL takes an array of addresses, here holding a single one.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
		intent.putExtra(Intent.EXTRA_SUBJECT, "About 调试信息");
		intent.putExtra(Intent.EXTRA_TEXT, buildReport());
		Context context = view.getContext();
		// startActivity throws when no activity handles the intent, and a toast is shown in place
		// of a crash.
		try {
			context.startActivity(intent);
		} catch (Exception e) {
			Toast.makeText(context, "找不到电子邮件客户端", Toast.LENGTH_LONG).show();
		}
	}
}
