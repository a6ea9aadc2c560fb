/*
 * A report row that writes the text from buildReport to the path given at construction and
 * confirms with a toast. Opening the stream replaces any existing file contents.
 */
package com.lenovo.lenovoabout.info.action;

import android.view.View;
import android.widget.Toast;

import com.lenovo.lenovoabout.info.item.InfoGroup;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class SaveToFileAction extends ReportAction {
	String filePath;

	public SaveToFileAction(ArrayList<InfoGroup> infos, String filePath) {
		super(infos, "保存调试信息", "保存调试信息到文件" + filePath);
		this.filePath = filePath;
	}

	@Override
	public void onClick(View view) {
		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(filePath);
			// getBytes encodes with the platform default charset.
			fileOutputStream.write(buildReport().getBytes());
			fileOutputStream.close();

			Toast.makeText(view.getContext(), "已保存到文件", Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
}
