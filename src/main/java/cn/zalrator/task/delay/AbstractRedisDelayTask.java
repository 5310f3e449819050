/*
 * Runs delayed tasks on Redis for one subclass, which supplies execute. createTask stores each
 * task's JSON in a hash keyed by its value and puts the value in a sorted set scored by execute
 * time. A scan loop moves due values into a list. A consume loop pops them into a transfer set,
 * loads the JSON and runs each task on the shared thread pool. Success clears the hash and set
 * entries, and failures are rescheduled with a doubling delay or passed to the error handlers.
 * setThreadPool must come before start, which submits recover, the scan loop and the consume loop
 * to that pool.
 */
package cn.zalrator.task.delay;

import cn.zalrator.task.delay.beans.TaskDefinition;
import cn.zalrator.task.delay.handler.DelayTaskRetryErrorHandler;
import cn.hutool.core.collection.ListUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.json.JSONUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

public abstract class AbstractRedisDelayTask implements DelayTask {

    /**
     * Monitor the scan loop sleeps on, so createTask can wake it early to look at a newly added
     * task; it is per instance, so it only wakes the loop in the same object.
     */
    private final Object lock = new Object();

    /**
     * Only waited on with a timeout in the consume loop, so it serves as a one-second pause.
     */
    private final Object waitLock = new Object();

    /**
     * 已经转移的任务key
     */
    private String transferRecordsKeyOfSet = "delay_task_transfer_record_";
    /**
     * 所有任务key
     */
    private String allValueKeyOfHash = "delay_task_all_value_";
    /**
     * 延时任务key
     */
    private String delayKeyOfZSet = "delay_task_delay_key_";
    /**
     * 队列key
     */
    private String queueKeyOfList = "delay_task_queue_key_";

    /**
     * 错误任务key
     */
    private String errorTaskKeyOfList = "delay_task_error_key_";

    /**
     * Prefix for per-task locks: the task value is appended when a lock is taken, giving one key
     * per value.
     */
    private String lockKeyOfStr = "delay_task_lock_key_";

    private StringRedisTemplate template;

    /**
     * Stays 0 until setRetryCount is called, so by default a first failure goes straight to the
     * handlers.
     */
    private int retryCount;

    private Collection<DelayTaskRetryErrorHandler> handlers;

    private ThreadPoolExecutor threadPool;

    private AbstractRedisDelayTask () {}


    public AbstractRedisDelayTask(StringRedisTemplate stringRedisTemplate){
        if(stringRedisTemplate == null){
            throw new NullPointerException("stringRedisTemplate 不能为空");
        }
        // Every key gets the simple class name as suffix, so different subclasses keep separate
        // Redis data while instances of one class, even in other processes, share it.
        String providerName = getClass().getSimpleName();
        this.template = stringRedisTemplate;
        transferRecordsKeyOfSet = transferRecordsKeyOfSet + providerName;
        allValueKeyOfHash = allValueKeyOfHash + providerName;
        delayKeyOfZSet = delayKeyOfZSet + providerName;
        queueKeyOfList = queueKeyOfList + providerName;
        errorTaskKeyOfList = errorTaskKeyOfList + providerName ;
        lockKeyOfStr = lockKeyOfStr + providerName ;
        handlers = new ArrayList<>();
        // Default final handler: it accepts every definition and left-pushes its JSON onto the
        // error list, so each task that runs out of retries is recorded there.
        handlers.add(new DelayTaskRetryErrorHandler() {
            @Override
            public boolean supports(TaskDefinition definition) {
                return true;
            }

            @Override
            public void process(TaskDefinition definition) {
                 stringRedisTemplate.opsForList().leftPush(errorTaskKeyOfList,JSONUtil.toJsonStr(definition));
            }

        });
    }

    /**
     * 设置线程池大小 ，这里设的参数是 核心线程数和最大线程数
     * @param coreSize
     * @param activeCount
     */
    public void setThreadPool(int coreSize, int activeCount){
        // The queue holds 1000 waiting jobs and idle extra threads end after 30 seconds; a thread
        // beyond the core count is only started once that queue is full.
        setThreadPool(new ThreadPoolExecutor(coreSize, activeCount, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(1000)));
    }

    public void setThreadPool(ThreadPoolExecutor threadPool) {
        int corePoolSize = threadPool.getCorePoolSize();
        int maximumPoolSize = threadPool.getMaximumPoolSize();
        // The scan and consume loops each hold a pool thread until stop, so a pool of two or fewer
        // gets two more threads. For example, core 1 becomes 3. The maximum is raised first, as
        // the core may not exceed it.
        if(maximumPoolSize <= 2){
            threadPool.setMaximumPoolSize( 2 + maximumPoolSize);
        }
        if(corePoolSize <= 2){
            threadPool.setCorePoolSize( 2 + corePoolSize);
        }
        this.threadPool = threadPool;
    }

    /**
     * 设置任务执行失败的重试次数（取绝对值），为0表示不重试
     * @param retryCount
     */
    public void setRetryCount(int retryCount){
        this.retryCount = Math.abs(retryCount);
    }

    /**
     * 添加最终错误处理器，默认会存放在redis的list中，可以继承 AbstractRedisDelayTask 类 ，然后添加相应的处理器处理任务报错情况 ,可以通过errorTaskKeyOfList这个key到redis中获取
     * @param handler
     */
    public void addHandler (DelayTaskRetryErrorHandler handler){
        if(handler != null){
            handlers.add(handler);
        }
    }



    @Override
    public boolean createTask(Long executeTime, String taskValue) {
        // The definition is built from the two values and stored through the TaskDefinition
        // overload.
        TaskDefinition task =  TaskDefinition.create(executeTime,taskValue);
        return createTask(task);
    }

    @Override
    public boolean createTask(TaskDefinition task) {
        if(task == null){
            throw new NullPointerException("缺少任务信息");
        }
        if(StringUtils.isEmpty(task.getValue())){
            throw new NullPointerException("缺少任务信息");
        }
        if(task.getExecuteTime() == null){
            // A missing execute time means now, so the next scan moves the task to the queue.
            task.setExecuteTime(System.currentTimeMillis());
        }
        // Recorded in the stored JSON together with the task.
        task.setTaskClass(this.getClass().getCanonicalName());
        DefaultRedisScript<Object> script = new DefaultRedisScript<>();
        script.setResultType(Object.class);
        // The script writes the hash entry and the schedule entry in one atomic step, so the
        // consumer never finds a scheduled value without its JSON.
        script.setScriptText(
                " redis.call('HSET',KEYS[1],ARGV[1],ARGV[2]); " +
                " if (tonumber(ARGV[3]) > 0) " +
                " then " +
                " redis.call('ZADD',KEYS[2],ARGV[4],ARGV[1]); " +
                " else " +
                " redis.call('LPUSH',KEYS[3],ARGV[1]); " +
                " end "
        );
        List<String> keys = new ArrayList<>();
        keys.add(allValueKeyOfHash);
        keys.add(delayKeyOfZSet);
        keys.add(queueKeyOfList);
        String args1 = task.getValue();
        String args2 = JSONUtil.toJsonStr(task);
        // With ARGV[3] fixed at "1", the script takes the ZADD branch, so every task, even one
        // already due, reaches the queue through the scan loop.
        String args3 = "1";
        String args4 = task.getExecuteTime().toString();
        template.execute(script, keys, args1 , args2 , args3 , args4);
        try{
            synchronized(lock){
                // Wakes a scan loop that is sleeping up to 3000 ms, so an earlier task is checked
                // at once.
                lock.notifyAll();
            }
        }catch (Exception e){

        }
        return true;
    }

    @Override
    public boolean removeTask(String... tasks) {
        if(tasks.length == 0){
            return true;
        }
        // The queue list is not touched; a value already queued is popped later, finds no hash
        // entry and is cleared by the consumer.
        template.opsForHash().delete(allValueKeyOfHash ,tasks);
        template.opsForZSet().remove(delayKeyOfZSet ,tasks);
        template.opsForSet().remove(transferRecordsKeyOfSet ,tasks);
        return true;
    }

    @Override
    public boolean removeTask(Collection<String> tasks) {
        if(CollectionUtils.isEmpty(tasks)){
            return true;
        }
        String[] array = new String[tasks.size()];
        array = tasks.toArray(array);
        return removeTask(array);
    }

    @Override
    public boolean supportsException(Exception e) {
        return false;
    }

    @Override
    public void start() {
        if(threadPool == null){
            throw new NullPointerException("任务处理线程池不能为空");
        }
        // Values left in the transfer set by an earlier run are queued again, and then both loops
        // start on the pool.
        recover();
        scan();
        consume();
    }

    @Override
    public void stop() {
        if(threadPool != null){
            // 平滑关闭线程池，不再接收新的任务
            threadPool.shutdown();
        }
    }

    private void scan(){
        threadPool.execute(() ->{
            // After stop, each loop ends once its current wait or Redis call returns.
            while(!threadPool.isShutdown()){
                try {
                    long now = System.currentTimeMillis();
                    int transfer = transferToQueueByZSet(delayKeyOfZSet ,queueKeyOfList , now);
                    // A result of 0 means one due value was moved, so the loop runs again at once
                    // to drain further due values one per call.
                    if(transfer == 0){
                        continue;
                    }
                    // 默认每次扫描完后休息3000毫秒
                    long waitTime = 3000;
                    // 如果结果大于0 则休息结果值，但是绝对不能大于3000
                    if(transfer > 0){
                        // A positive result is the time until the earliest task: due in 1200 ms
                        // gives a 1200 ms wait, due in 10000 ms gives 3000. A result of -1 (empty
                        // set) keeps 3000.
                        waitTime = transfer;
                    }
                    synchronized(lock){
                        try {
                            lock.wait(Math.min(waitTime,3000));
                        } catch (InterruptedException e) {
                        }
                    }
                } catch (Exception e){
                    // 扫描失败（如 Redis 连接异常）不中止，休息3000毫秒后重试
                    e.printStackTrace();
                    synchronized(lock){
                        try {
                            lock.wait(3000);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Looks only at the lowest-scored member. It returns -1 if the set is empty, the milliseconds
     * left if that member is not yet due, or 0 after moving it to the list.
     */
    private int transferToQueueByZSet(String zSetKey, String queueKey, long timeStamp){
        DefaultRedisScript<Long> script = new DefaultRedisScript<>();
        script.setResultType(Long.class);
        script.setScriptText(
                " local zList; " +
                " zList = redis.call('ZRANGE',KEYS[1],0,0,'WITHSCORES'); " +
                " if (#zList == 0) " +
                " then return -1 " +
                " else " +
                " local value = zList[1]; " +
                " local executeTime = zList[2]; " +
                " if (tonumber(executeTime) > tonumber(ARGV[1])) " +
                " then return tonumber(executeTime) - tonumber(ARGV[1]); end; " +
                " redis.call('LPUSH',KEYS[2],value); " +
                " redis.call('ZREM',KEYS[1],value); return 0; " +
                " end "
                );
        List<String> keys = new ArrayList<>();
        keys.add(zSetKey);
        keys.add(queueKey);
        Long result = template.execute(script, keys, String.valueOf(timeStamp));
        // A null reply counts as 0, which makes the scan loop try again at once.
        return result == null ? 0 : result.intValue();
    }

    private void recover(){
        // The set holds values popped from the queue but not yet cleared, meaning tasks that were
        // running or waiting on the pool when the last run ended.
        Set<String> members = template.opsForSet().members(transferRecordsKeyOfSet);
        if(CollectionUtils.isEmpty(members)){
            return;
        }
        // Values are pushed in chunks of at most 500 per LPUSH; 1200 members give pushes of 500,
        // 500 and 200. They stay in the set, and the SADD in consumeOne adds them again without
        // effect.
        List<List<String>> partition = ListUtil.split(new ArrayList<>(members), 500);
        threadPool.execute(() ->{
            partition.forEach(val->{
                String[] array = new String[val.size()];
                array = val.toArray(array);
                template.opsForList().leftPushAll(queueKeyOfList,  array);
            });
        });
    }

    /**
     * 消费线程
     */
    private void consume(){
        // Read once when the loop starts, so a later change to the maximum does not affect this
        // limit.
        int maxPoolSize = threadPool.getMaximumPoolSize();
        threadPool.execute(() ->{
            while(!threadPool.isShutdown()){
                try {
                    // With a maximum of 10, consuming pauses while more than 9 threads are active;
                    // the scan and consume loops count toward that figure.
                    if(maxPoolSize * 0.9 < threadPool.getActiveCount()){
                        synchronized(waitLock){
                            try {
                                waitLock.wait(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                        continue;
                    }
                    String taskValue = consumeOne();
                    if(StringUtils.isEmpty(taskValue)){
                        synchronized(waitLock){
                            try {
                                waitLock.wait(1000);
                            } catch (InterruptedException e) {
                            }
                        }
                        continue;
                    }
                    Object taskInfo = template.opsForHash().get(allValueKeyOfHash, taskValue);
                    // No JSON means the task was removed after it was queued, so only its
                    // transfer-set entry and any hash remnant are cleared.
                    if(taskInfo == null || StringUtils.isEmpty(taskInfo.toString())){
                        taskOverWithClear(taskValue);
                        continue;
                    }
                    TaskDefinition task = JSONUtil.toBean(taskInfo.toString(), TaskDefinition.class);
                    // If the pool rejects this job, the outer catch logs it and the value stays in
                    // the transfer set until recover queues it on the next start.
                    threadPool.execute(() ->{
                        Boolean locked = null;
                        try {
                            // The 5-second key keeps two consumers from running the same value at
                            // once. If the key is already held, nothing runs and the key is left
                            // to its holder. The value stays in the hash and the transfer set until
                            // recover queues it at the next start.
                            locked = template.opsForValue().setIfAbsent(lockKeyOfStr + task.getValue(),"0",5, TimeUnit.SECONDS);
                            if(locked != null && locked) {
                                execute(task);
                                taskOverWithClear(task.getValue());
                            }
                        } catch (Exception e){
                            // When an override returns true, nothing is cleared here, so the value
                            // keeps its hash and transfer-set entries.
                            if(!supportsException(e)){
                                failProcess(task , e);
                            }
                        } finally {
                            if(locked != null && locked) {
                                template.delete(lockKeyOfStr + task.getValue());
                            }
                        }
                    });
                } catch (Exception e){
                    // 消费失败（如 Redis 连接异常）不中止，休息1000毫秒后重试
                    e.printStackTrace();
                    synchronized(waitLock){
                        try {
                            waitLock.wait(1000);
                        } catch (InterruptedException ie) {
                        }
                    }
                }
            }
        });
    }

    private String consumeOne(){
        DefaultRedisScript<String> script = new DefaultRedisScript<>();
        script.setResultType(String.class);
        // Redis gives Lua false for an empty list, so the type check tells an empty queue apart.
        // Popping and adding to the transfer set in one script means a crash between the two
        // cannot lose the value. LPUSH in the scan and LPOP here take the newest value first.
        script.setScriptText(
                " local task = redis.call('LPOP',KEYS[1]); " +
                " if (task ~= nil and type(task) == 'string') " +
                " then " +
                " redis.call('SADD',KEYS[2],task) " +
                " return task; " +
                " end " +
                " return nil; "
                );
        List<String> keys = new ArrayList<>();
        keys.add(queueKeyOfList);
        keys.add(transferRecordsKeyOfSet);
        return template.execute(script, keys);
    }

    /**
     * Run on success and on failure; HDEL and SREM do nothing for a value already gone.
     */
    private void taskOverWithClear(String value){
        DefaultRedisScript<Object> script = new DefaultRedisScript<>();
        script.setResultType(Object.class);
        script.setScriptText(
                " redis.call('HDEL',KEYS[1],ARGV[1]); " +
                " redis.call('SREM',KEYS[2],ARGV[1]);  "
                );
        List<String> keys = new ArrayList<>();
        keys.add(allValueKeyOfHash);
        keys.add(transferRecordsKeyOfSet);
        template.execute(script, keys, value);
    }

    protected void failProcess(TaskDefinition task , Exception e){
        e.printStackTrace();
        Integer count = task.getExecuteCount();
        // A definition without a count is treated as its first run.
        if(count == null){
            task.setExecuteCount(1);
        }
        // This must come before createTask below, or the HDEL would delete the hash entry that the
        // retry just wrote.
        taskOverWithClear(task.getValue());
        // 如果超过次数
        if(task.getExecuteCount() > retryCount ){
            task.setTaskClass(this.getClass().getCanonicalName());
            task.setError(ExceptionUtil.stacktraceToString(e));
            task.setErrorTime(DateUtil.formatDateTime(new Date()));
            retryError(task);
            return;
        }else{
            // 如果没有设置重试间隔则初始化为 2 秒
            if(task.getRetryDelayTime() <= 0){
                task.setRetryDelayTime(2000);
            }
            task.setExecuteTime(System.currentTimeMillis() + task.getRetryDelayTime());
            // The delay doubles on each retry and is saved in the JSON, so the next failure waits
            // twice as long.
            task.setRetryDelayTime(task.getRetryDelayTime() * 2);
            task.setExecuteCount(task.getExecuteCount() + 1);
            createTask(task);
        }
    }

    private void retryError(TaskDefinition task) {
        // Every handler whose supports returns true is called, in the order added, starting with
        // the default error-list handler.
        if(CollectionUtils.isEmpty(handlers)){
            return;
        }
        handlers.forEach(handler->{
            if(handler.supports(task)){
                handler.process(task);
            }
        });
    }

}
