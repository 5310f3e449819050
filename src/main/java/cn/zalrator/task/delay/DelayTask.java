package cn.zalrator.task.delay;

import cn.zalrator.task.delay.beans.TaskDefinition;

import java.util.Collection;

/**
 * @Description: 延时任务
 */
public interface DelayTask {

    /**
     * 创建任务
     * @param executeTime 任务执行时间
     * @param taskValue 任务参数
     * @return
     */
    boolean createTask (Long executeTime , String taskValue);

    /**
     * 创建任务
     * @param taskDefinition
     * @return
     */
    boolean createTask(TaskDefinition taskDefinition);

    /**
     * 删除任务
     * @param tasks
     * @return
     */
    boolean removeTask (String ... tasks);

    /**
     * 删除任务
     * @param tasks
     * @return
     */
    boolean removeTask(Collection<String> tasks);

    /**
     * 如果异常需要忽略重试，则可以重写这个方法，只需要判断异常的类型，返回true则不重试
     * @param e
     * @return
     */
    public boolean supportsException (Exception e);

    /**
     * start方法会启动消费进程，所以必须调用该方法才能执行定时任务
     */
    void start();

    /**
     * 中止延时任务
     */
    void stop();

    /**
     * 重写 execute 方法执行任务逻辑处理
     * @param task 延时任务参数
     */
    void execute(TaskDefinition task);
}
