package com.yandex.auth.reg.tasks;

/**
 * Holder of running tasks; getOwner is the screen that gets their results (null once it left).
 */
public interface TaskOwner {
    Object getOwner();
}
