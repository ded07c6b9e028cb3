/*
 * Lets a module add its period tasks to the list it is given.
 */
package com.bytedance.lego.init;

import com.bytedance.lego.init.model.PeriodTaskInfo;

import java.util.List;

public interface IPeriodTaskCollector {
    void collectPeriodTask(List<PeriodTaskInfo> list);
}
