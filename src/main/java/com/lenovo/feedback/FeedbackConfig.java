/*
 * Shared feedback settings: a mutable text string and enabled flag, plus two flags fixed once from
 * SystemProps when the class loads.
 */
package com.lenovo.feedback;

import com.lenovo.lenovoabout.system.SystemProps;

public class FeedbackConfig {
	public static String text = "";
	public static boolean enabled = false;
	public static final boolean cmccOperator = SystemProps.isCmccOperator();
	public static final boolean ctaEnabled = SystemProps.isCtaEnabled();
}
