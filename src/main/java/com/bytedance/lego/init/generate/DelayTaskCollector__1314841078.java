package com.bytedance.lego.init.generate;

import com.bytedance.lego.init.IDelayTaskCollector;
import com.bytedance.lego.init.model.DelayTaskInfo;

import java.util.List;

/** Generated-style collector of one module; no module declares delay tasks, so it adds none. */
public class DelayTaskCollector__1314841078 implements IDelayTaskCollector {
    @Override
    public void collectDelayTask(List<DelayTaskInfo> list) {
    }
}
