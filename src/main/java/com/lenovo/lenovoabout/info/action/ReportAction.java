/*
 * Base row for the report actions. It holds the groups shown in the dialog and flattens them into
 * plain text, which subclasses copy, save or send when tapped.
 */
package com.lenovo.lenovoabout.info.action;

import com.lenovo.lenovoabout.info.item.InfoGroup;
import com.lenovo.lenovoabout.info.item.InfoItem;
import com.lenovo.lenovoabout.info.item.TextInfoItem;

import java.util.ArrayList;

public class ReportAction extends TextInfoItem {
	ArrayList<InfoGroup> infos;

	public ReportAction(ArrayList<InfoGroup> infos, String title, String summary) {
		super(title, summary, Level.NORMAL);
		this.infos = infos;
	}

	/**
	 * Each group gives a "title, summary" header, then each child's title, summary and level name
	 * on separate lines plus a blank line, and a dashed line closes the group. The text reflects
	 * the groups as they are at click time.
	 */
	protected String buildReport() {
		StringBuffer report = new StringBuffer();
		for (InfoGroup gp : infos) {
			report.append(gp.getTitle() + ", " + gp.getSummary() + "\n");
			for (InfoItem info : gp.getChilds()) {
				report.append(info.getTitle() + "\n");
				report.append(info.getSummary() + "\n");
				report.append(info.getLevel() + "\n");
				report.append("\n");
			}
			report.append("------------------------------------------\n");
		}

		return report.toString();
	}
}
