/*
 * Lets a module add its feedshow tasks to the list it is given.
 */
package com.bytedance.lego.init;

import com.bytedance.lego.init.model.FeedShowTaskInfo;

import java.util.List;

public interface IFeedShowTaskCollector {
    void collectTask(List<FeedShowTaskInfo> list);
}
