/*
 * Contract pairing a test on a task definition with an action on it.
 */
package cn.zalrator.task.delay.handler;

import cn.zalrator.task.delay.beans.TaskDefinition;

/**
 * 延迟任务重试异常处理器
 */
public interface DelayTaskRetryErrorHandler {

    /**
     * Returns true when this handler applies to the given task.
     */
    boolean supports(TaskDefinition taskDefinition);

    void process(TaskDefinition taskDefinition);

}
