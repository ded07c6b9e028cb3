package com.bytedance.lego.init.generate;

import com.bytedance.lego.init.IFeedShowTaskCollector;
import com.bytedance.lego.init.model.FeedShowTaskInfo;

import java.util.List;

/** Generated-style collector of one module; no module declares feedshow tasks, so it adds none. */
public class FeedShowTaskCollector__1314841078 implements IFeedShowTaskCollector {
    @Override
    public void collectTask(List<FeedShowTaskInfo> list) {
    }
}
