package com.bytedance.lego.init.model;

import java.util.List;

/**
 * One node of the task table: a task, or a period marker (className "init_shceduler_internal_task").
 * children are the nodes that wait for this one; dependencies are the nodes this one waits for.
 */
public class InitTaskInfo {
    public static final String INTERNAL_TASK = "init_shceduler_internal_task";

    public final String id;
    public final boolean mustRunInMainThread;
    public final float priority;
    /** "all" or "main". */
    public final List<String> process;
    public final List<String> children;
    public final List<String> dependencies;
    public final List<String> dependenciesCopy;
    public final String className;

    public InitTaskInfo(String id, boolean mustRunInMainThread, float priority, List<String> process,
                        List<String> children, List<String> dependencies, List<String> dependenciesCopy,
                        String className) {
        this.id = id;
        this.mustRunInMainThread = mustRunInMainThread;
        this.priority = priority;
        this.process = process;
        this.children = children;
        this.dependencies = dependencies;
        this.dependenciesCopy = dependenciesCopy;
        this.className = className;
    }

    public boolean isInternal() {
        return INTERNAL_TASK.equals(className);
    }
}
