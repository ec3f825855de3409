package com.gemius.sdk.internal.utils.concurrent;

import java.util.concurrent.ThreadFactory;

/**
 * This implementation of {@link ThreadFactory} creates plain {@link Thread}s in one {@link ThreadGroup}.
 */
public class GroupingThreadFactory implements ThreadFactory {

    private final ThreadGroup group;

    /**
     * Threads go to the group of the thread that calls newThread.
     */
    public GroupingThreadFactory() {
        this((ThreadGroup) null);
    }

    public GroupingThreadFactory(String groupName) {
        // Each factory built this way gets a new group, whose parent is the creating thread's
        // group.
        this(new ThreadGroup(groupName));
    }

    public GroupingThreadFactory(ThreadGroup group) {
        this.group = group;
    }

    @Override
    public Thread newThread(Runnable r) {
        // Priority and daemon status are inherited from the thread that calls newThread.
        return new Thread(group, r);
    }
}
