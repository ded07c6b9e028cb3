package com.bytedance.lego.init.generate;

import com.bytedance.lego.init.IPeriodTaskCollector;
import com.bytedance.lego.init.model.PeriodTaskInfo;

import java.util.List;

/** Generated-style collector of one module; no module declares period tasks, so it adds none. */
public class PeriodTaskCollector__1314841078 implements IPeriodTaskCollector {
    @Override
    public void collectPeriodTask(List<PeriodTaskInfo> list) {
    }
}
