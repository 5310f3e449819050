/*
 * Plain holder for one delayed task: its value, which doubles as its identity, the due time in
 * epoch milliseconds, the creating class, how often it has run, the retry gap and the last error
 * with its time. The create factory fills only the time and value. Every other member is a bare
 * getter or setter, so the object carries no logic of its own and can be turned to and from JSON
 * field by field.
 */
package cn.zalrator.task.delay.beans;

/**
 * 延时任务定义，以JSON存放在redis中
 */
public class TaskDefinition {

    /**
     * 任务参数，同时是任务在redis中的唯一标识
     */
    private String value;

    /**
     * 任务执行时间（毫秒时间戳）
     */
    private Long executeTime;

    /**
     * 创建任务的类
     */
    private String taskClass;

    /**
     * 执行次数，第一次失败前为空
     */
    private Integer executeCount;

    /**
     * 重试间隔（毫秒）
     */
    private long retryDelayTime;

    /**
     * 错误信息
     */
    private String error;

    /**
     * 错误时间
     */
    private String errorTime;

    /**
     * Leaves taskClass, executeCount, error and errorTime null and retryDelayTime at 0.
     * executeTime is boxed, so a null time is accepted here without error.
     */
    public static TaskDefinition create(Long executeTime, String value){
        TaskDefinition task = new TaskDefinition();
        task.setExecuteTime(executeTime);
        task.setValue(value);
        return task;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Long getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(Long executeTime) {
        this.executeTime = executeTime;
    }

    public String getTaskClass() {
        return taskClass;
    }

    public void setTaskClass(String taskClass) {
        this.taskClass = taskClass;
    }

    public Integer getExecuteCount() {
        return executeCount;
    }

    public void setExecuteCount(Integer executeCount) {
        this.executeCount = executeCount;
    }

    /**
     * Unlike the boxed fields, this primitive reads 0 rather than null when it was never set,
     * including after JSON without this field is read back.
     */
    public long getRetryDelayTime() {
        return retryDelayTime;
    }

    public void setRetryDelayTime(long retryDelayTime) {
        this.retryDelayTime = retryDelayTime;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getErrorTime() {
        return errorTime;
    }

    public void setErrorTime(String errorTime) {
        this.errorTime = errorTime;
    }
}
