package com.torrotro.deployit.repository;

/**
 * The work dir of the current thread. Creating a context makes its factory the one that
 * initWorkdir uses.
 */
public class WorkDirContext {

    private static final ThreadLocal<WorkDir> WORK_DIR = new ThreadLocal<>();
    private static WorkDirFactory workDirFactory;

    public WorkDirContext(WorkDirFactory workDirFactory) {
        WorkDirContext.workDirFactory = workDirFactory;
    }

    public static void initWorkdir() {
        WORK_DIR.set(workDirFactory.newWorkDir());
    }

    public static WorkDir get() {
        return WORK_DIR.get();
    }

    public static void clear() {
        WORK_DIR.remove();
    }
}
