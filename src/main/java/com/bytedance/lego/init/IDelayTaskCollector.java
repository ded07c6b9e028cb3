/*
 * Lets a module add its delay tasks to the list it is given.
 */
package com.bytedance.lego.init;

import com.bytedance.lego.init.model.DelayTaskInfo;

import java.util.List;

public interface IDelayTaskCollector {
    void collectDelayTask(List<DelayTaskInfo> list);
}
