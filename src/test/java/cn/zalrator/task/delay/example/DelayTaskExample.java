/*
 * Command-line demo in which each argument of the form value:delayMillis becomes a task due that
 * many milliseconds from now. PrintTask prints the value and the current time, then counts down a
 * latch sized to the number of arguments. main waits on that latch, then stops the task, waits for
 * the pool and closes the connection. Tasks are created before start, so they wait in Redis until
 * the loops begin.
 */
package cn.zalrator.task.delay.example;

import cn.zalrator.task.delay.AbstractRedisDelayTask;
import cn.zalrator.task.delay.beans.TaskDefinition;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * 示例：每个参数 value:delayMillis 创建一个延时任务，全部执行后停止
 */
public class DelayTaskExample {

    static class PrintTask extends AbstractRedisDelayTask {

        private final CountDownLatch done;

        PrintTask(StringRedisTemplate template, CountDownLatch done) {
            super(template);
            this.done = done;
        }

        @Override
        public void execute(TaskDefinition task) {
            System.out.println(task.getValue() + " " + new Date());
            done.countDown();
        }
    }

    public static void main(String[] args) throws InterruptedException {
        LettuceConnectionFactory factory = new LettuceConnectionFactory("localhost", 6379);
        factory.afterPropertiesSet();
        // With no arguments the latch starts at zero, so await returns at once and the program
        // stops straight away.
        CountDownLatch done = new CountDownLatch(args.length);
        PrintTask delayTask = new PrintTask(new StringRedisTemplate(factory), done);
        ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 8, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        delayTask.setThreadPool(pool);
        System.out.println("start " + new Date());
        for (String arg : args) {
            // "a:2000" gives value a due 2 s from now. An argument without a colon makes parts[1]
            // throw, and a non-numeric delay makes parseLong throw NumberFormatException.
            String[] parts = arg.split(":");
            delayTask.createTask(System.currentTimeMillis() + Long.parseLong(parts[1]), parts[0]);
        }
        delayTask.start();
        done.await();
        delayTask.stop();
        // Waits at most 10 s for the pool's loops to end before the connection factory is
        // destroyed.
        pool.awaitTermination(10, TimeUnit.SECONDS);
        factory.destroy();
    }
}
