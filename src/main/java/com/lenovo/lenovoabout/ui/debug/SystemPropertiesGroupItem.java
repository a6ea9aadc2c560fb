/*
 * Shows four config flags from AboutConfig as text rows, each with a description of what the flag
 * turns off and a WARN level when it restricts behaviour.
 */
package com.lenovo.lenovoabout.ui.debug;

import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.lenovoabout.info.item.InfoGroup;
import com.lenovo.lenovoabout.info.item.InfoItem;
import com.lenovo.lenovoabout.info.item.TextInfoItem;

public class SystemPropertiesGroupItem extends InfoGroup {
    public SystemPropertiesGroupItem(AboutConfig aboutConfig) {
        super("系统配置信息", "row, cmcc, cta, background data");
        add(new TextInfoItem("移动定制版", aboutConfig.isCmcc() ? "是， 不显示检查更新，禁止后台检查更新, 联网操作弹窗提示用户。" : "否", aboutConfig.isCmcc() ? InfoItem.Level.WARN : InfoItem.Level.NORMAL));
        add(new TextInfoItem("海外版", aboutConfig.isRow() ? "是， 隐藏检查更新，隐藏意见反馈, 隐藏QQ, 微博" : "否", aboutConfig.isRow() ? InfoItem.Level.WARN : InfoItem.Level.NORMAL));
        add(new TextInfoItem("工信部送测版", aboutConfig.isCta() ? "是， 不显示检查更新，禁止后台检查更新, 联网操作弹窗提示用户." : "否", aboutConfig.isCta() ? InfoItem.Level.WARN : InfoItem.Level.NORMAL));
        // Unlike the three rows above, this one warns when its flag is false: disabled background
        // data marks automatic update checks as ineffective.
        add(new TextInfoItem("后台数据", aboutConfig.isBackgroundDataEnabled() ? "允许后台数据" : "禁止后台数据, 自动检查更新失效", aboutConfig.isBackgroundDataEnabled() ? InfoItem.Level.NORMAL : InfoItem.Level.WARN));
    }
}
