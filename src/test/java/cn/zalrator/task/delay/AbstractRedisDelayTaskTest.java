/*
 * Integration tests that drive AbstractRedisDelayTask against a live Redis through subclasses of
 * Recorder. Each test uses its own empty subclass, so its simple name gives the test its own set
 * of Redis keys. The connection factory and template are opened once for the whole class. start
 * hands each recorder its own pool and starts it, and the after-each hook stops it again. Recorder
 * pushes every run and every handled error into blocking queues, so tests can wait on them with
 * timeouts. Assertions also read the Redis structures directly: the all-values hash, the delay
 * sorted set, the error list, the transfer-record set, the queue list and the lock keys.
 */
package cn.zalrator.task.delay;

import cn.hutool.json.JSONUtil;
import cn.zalrator.task.delay.beans.TaskDefinition;
import cn.zalrator.task.delay.handler.DelayTaskRetryErrorHandler;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceClientConfiguration;
import org.springframework.data.redis.connection.lettuce.LettuceConnectionFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs against the Redis server on localhost:6379.
 */
class AbstractRedisDelayTaskTest {

    /**
     * Shared by every test; set in connect and torn down in close, so recorders must only be built
     * after connect has run.
     */
    static LettuceConnectionFactory factory;
    static StringRedisTemplate template;

    /**
     * JUnit makes a fresh test instance per method, so this stays null in tests that never call
     * start, and stop then skips it.
     */
    Recorder task;

    /** Records every run and handled error; each subclass has its own simple name and so its own keys. */
    static class Recorder extends AbstractRedisDelayTask {
        final BlockingQueue<TaskDefinition> runs = new LinkedBlockingQueue<>();
        final BlockingQueue<TaskDefinition> handled = new LinkedBlockingQueue<>();
        /**
         * Each recorder owns its pool, so awaitTermination on it observes only this task's loops
         * and jobs.
         */
        final ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 8, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

        Recorder() {
            this(template);
        }

        Recorder(StringRedisTemplate redis) {
            super(redis);
            // Clears leftovers from earlier runs before anything is queued. For Moved the pattern
            // delay_task_*Moved* matches keys such as delay_task_delay_key_Moved. The deletion
            // always goes through the shared template, even when another template is passed in.
            template.delete(template.keys("delay_task_*" + getClass().getSimpleName() + "*"));
            // Accepts every definition and records it, so tests can tell which tasks reached the
            // error handler once retries were used up.
            addHandler(new DelayTaskRetryErrorHandler() {
                @Override
                public boolean supports(TaskDefinition definition) {
                    return true;
                }

                @Override
                public void process(TaskDefinition definition) {
                    handled.add(definition);
                }
            });
        }

        /**
         * getClass resolves to the runtime subclass, so key("delay_task_error_key_") on a Retried
         * gives delay_task_error_key_Retried.
         */
        String key(String prefix) {
            return prefix + getClass().getSimpleName();
        }

        @Override
        public void execute(TaskDefinition definition) {
            runs.add(definition);
        }

        /** The next run, checked not to come before its execute time. */
        TaskDefinition next() throws InterruptedException {
            // A null result after 15 s means no run arrived, and the next line turns that into a
            // test failure.
            TaskDefinition run = runs.poll(15, TimeUnit.SECONDS);
            assertNotNull(run, "task did not run");
            assertTrue(System.currentTimeMillis() >= run.getExecuteTime(), "ran before its time");
            return run;
        }
    }

    static class Failing extends Recorder {
        @Override
        public void execute(TaskDefinition definition) {
            // Records the attempt before throwing, so failed runs still show up through next().
            super.execute(definition);
            throw new IllegalStateException("boom");
        }
    }

    @BeforeAll
    static void connect() {
        factory = new LettuceConnectionFactory("localhost", 6379);
        // Initialises the factory; the template built on it cannot connect before this call.
        factory.afterPropertiesSet();
        template = new StringRedisTemplate(factory);
    }

    @AfterAll
    static void close() {
        factory.destroy();
    }

    @AfterEach
    void stop() {
        if (task != null) {
            task.stop();
        }
    }

    Recorder start(Recorder recorder) {
        task = recorder;
        // The pool must be set before start; startWithoutThreadPoolIsRefused shows start throws
        // NullPointerException without one.
        task.setThreadPool(task.pool);
        task.start();
        return task;
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 150 times at 100 ms, about 15 s in all. It then checks once more, so a
        // condition that was never met fails the test.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    static class Scheduled extends Recorder {}

    @Test
    void taskRunsAtItsTimeAndIsCleared() throws InterruptedException {
        Recorder t = start(new Scheduled());
        // Due 1.5 s from now; after the run the test waits for the value to leave the all-values
        // hash.
        t.createTask(System.currentTimeMillis() + 1500, "v1");
        assertEquals("v1", t.next().getValue());
        waitUntil(() -> !template.opsForHash().hasKey(t.key("delay_task_all_value_"), "v1"));
    }

    static class Immediate extends Recorder {}

    @Test
    void definitionWithoutTimeRunsAtOnceAndEmptyOnesAreRefused() throws InterruptedException {
        Recorder t = start(new Immediate());
        // A null definition and an empty value are both rejected with NullPointerException.
        assertThrows(NullPointerException.class, () -> t.createTask(null));
        assertThrows(NullPointerException.class, () -> t.createTask(1L, ""));
        TaskDefinition definition = new TaskDefinition();
        definition.setValue("now");
        t.createTask(definition);
        assertEquals("now", t.next().getValue());
    }

    static class Moved extends Recorder {}

    @Test
    void sameValueMovesTheTaskAndRunsOnce() throws InterruptedException {
        Recorder t = start(new Moved());
        // Creating the same value again moves the task from ten minutes ahead to 500 ms ahead.
        // Afterwards the delay set must be empty and no second run may arrive within 1 s.
        t.createTask(System.currentTimeMillis() + 600_000, "m");
        t.createTask(System.currentTimeMillis() + 500, "m");
        assertEquals("m", t.next().getValue());
        assertEquals(0L, template.opsForZSet().size(t.key("delay_task_delay_key_")));
        assertNull(t.runs.poll(1, TimeUnit.SECONDS));
    }

    static class Removed extends Recorder {}

    @Test
    void removedTasksNeverRun() throws InterruptedException {
        Recorder t = start(new Removed());
        long time = System.currentTimeMillis() + 1000;
        t.createTask(time, "r1");
        t.createTask(time, "r2");
        t.createTask(time, "keep");
        // Covers both removal overloads, by a single value and by a list.
        t.removeTask("r1");
        t.removeTask(Collections.singletonList("r2"));
        assertEquals("keep", t.next().getValue());
        // Waits a further 1.5 s to confirm that r1 and r2 never run.
        assertNull(t.runs.poll(1500, TimeUnit.MILLISECONDS));
    }

    static class Retried extends Failing {}

    @Test
    void failureIsRetriedThenHandled() throws InterruptedException {
        Retried t = new Retried();
        // Allows one retry, so the task runs twice before reaching the handler.
        t.setRetryCount(1);
        start(t).createTask(System.currentTimeMillis(), "f");
        t.next();
        // The retry carries executeCount 2 and a retry delay of 4000 ms.
        TaskDefinition retry = t.next();
        assertEquals(2, retry.getExecuteCount());
        assertEquals(4000, retry.getRetryDelayTime());
        assertEquals("f", t.handled.poll(15, TimeUnit.SECONDS).getValue());
        // Once retries are exhausted, exactly one JSON entry is left in the error list, holding
        // the exception message and an error time.
        List<String> errors = template.opsForList().range(t.key("delay_task_error_key_"), 0, -1);
        assertEquals(1, errors.size());
        TaskDefinition error = JSONUtil.toBean(errors.get(0), TaskDefinition.class);
        assertTrue(error.getError().contains("boom"));
        assertNotNull(error.getErrorTime());
        assertTrue(t.runs.isEmpty());
    }

    static class NotRetried extends Failing {}

    @Test
    void retryCountZeroRunsOnce() throws InterruptedException {
        // With the default retry count the failing task runs once and leaves one error entry.
        Recorder t = start(new NotRetried());
        t.createTask(System.currentTimeMillis(), "f");
        t.next();
        waitUntil(() -> template.opsForList().size(t.key("delay_task_error_key_")) == 1);
        assertTrue(t.runs.isEmpty());
    }

    static class Ignored extends Failing {
        @Override
        public boolean supportsException(Exception e) {
            return e instanceof IllegalStateException;
        }
    }

    @Test
    void supportedExceptionIsNeitherRetriedNorHandled() throws InterruptedException {
        Ignored t = new Ignored();
        t.setRetryCount(1);
        start(t).createTask(System.currentTimeMillis(), "i");
        t.next();
        // Even with one retry allowed, no second run arrives within 3.5 s.
        assertNull(t.runs.poll(3500, TimeUnit.MILLISECONDS));
        assertTrue(t.handled.isEmpty());
        assertEquals(0L, template.opsForList().size(t.key("delay_task_error_key_")));
    }

    static class Recovered extends Recorder {}

    @Test
    void leftoverTransferRecordRunsAfterStart() throws InterruptedException {
        Recovered t = new Recovered();
        // Seeds the all-values hash and the transfer-record set before start, with execute time 1
        // so the task is already due. start must find the record and run the value.
        template.opsForHash().put(t.key("delay_task_all_value_"), "lost", JSONUtil.toJsonStr(TaskDefinition.create(1L, "lost")));
        template.opsForSet().add(t.key("delay_task_transfer_record_"), "lost");
        assertEquals("lost", start(t).next().getValue());
    }

    @Test
    void startWithoutThreadPoolIsRefused() {
        assertThrows(NullPointerException.class, () -> new Scheduled().start());
    }

    @Test
    void smallPoolGetsTwoMoreThreads() {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
        // A pool with 1 core and 1 max thread is raised to 3 and 3 by setThreadPool.
        new Scheduled().setThreadPool(pool);
        assertEquals(3, pool.getCorePoolSize());
        assertEquals(3, pool.getMaximumPoolSize());
    }

    static class Stopped extends Recorder {}

    @Test
    void stopEndsTheLoopsAndKeepsLaterTasksScheduled() throws InterruptedException {
        Recorder t = start(new Stopped());
        t.createTask(System.currentTimeMillis(), "first");
        t.next();
        // Tasks created after stop stay in the delay set. awaitTermination only returns true
        // because stop shut the pool down.
        t.stop();
        t.createTask(System.currentTimeMillis(), "later");
        assertTrue(t.pool.awaitTermination(10, TimeUnit.SECONDS));
        assertEquals(1L, template.opsForZSet().size(t.key("delay_task_delay_key_")));
    }

    static class Held extends Recorder {
        final CountDownLatch release = new CountDownLatch(1);

        @Override
        public void execute(TaskDefinition definition) {
            super.execute(definition);
            try {
                // Blocks the run for up to 15 s until release is counted down; an interrupt is
                // swallowed and the run simply returns.
                release.await(15, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
            }
        }
    }

    @Test
    void valueQueuedAgainWhileRunningKeepsItsLock() throws InterruptedException {
        Held t = new Held();
        start(t).createTask(System.currentTimeMillis(), "h");
        t.next();
        // Taken while the first run is still blocked, so any later increase comes from handling
        // the re-queued value.
        long completed = t.pool.getCompletedTaskCount();
        // The value is queued again while it runs, as recover does when a second instance starts.
        template.opsForList().leftPush(t.key("delay_task_queue_key_"), "h");
        waitUntil(() -> t.pool.getCompletedTaskCount() > completed);
        // The lock for h must survive the second dispatch, which finishes while the first run
        // still holds it.
        assertTrue(template.hasKey(t.key("delay_task_lock_key_") + "h"));
        // Lets the held run finish so the pool can terminate after stop.
        t.release.countDown();
    }

    static class Resumed extends Recorder {
        Resumed(StringRedisTemplate redis) {
            super(redis);
        }
    }

    @Test
    void loopsGoOnAfterRedisTimesOut() throws InterruptedException {
        // A 500 ms command timeout on a separate factory makes the task's own commands fail
        // quickly during the pause. The shared template issues the pause and keeps its default
        // timeout.
        LettuceConnectionFactory quick = new LettuceConnectionFactory(new RedisStandaloneConfiguration("localhost", 6379),
                LettuceClientConfiguration.builder().commandTimeout(Duration.ofMillis(500)).build());
        quick.afterPropertiesSet();
        Recorder t = start(new Resumed(new StringRedisTemplate(quick)));
        // Longer than the scan's 3000 ms wait, so both loops time out at least once.
        template.execute((RedisCallback<Object>) c -> c.execute("CLIENT", "PAUSE".getBytes(), "4000".getBytes()));
        template.execute(RedisConnection::ping);
        // Created after the pause, so the run proves both loops resumed after their commands timed
        // out.
        t.createTask(System.currentTimeMillis(), "after");
        assertEquals("after", t.next().getValue());
        // Stops and drains the pool before destroying the quick factory, so no loop touches it
        // once it is closed.
        t.stop();
        t.pool.awaitTermination(10, TimeUnit.SECONDS);
        quick.destroy();
    }
}
