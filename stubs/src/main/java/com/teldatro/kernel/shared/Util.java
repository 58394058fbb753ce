// Stand-in for the maker's shared library class Util: only the members this project calls.
package com.teldatro.kernel.shared;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small helpers shared by the SDK: locks, emptiness checks, logging, time, files, reflection.
 */
public final class Util {

    public static final Logger log = LoggerFactory.getLogger(Util.class);

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private Util() {
    }

    /**
     * A runnable that may throw; wrap it with {@link #catchRunnable(CatchRunnable)}.
     */
    @FunctionalInterface
    public interface CatchRunnable {
        void run() throws Exception;
    }

    /**
     * Memory and cpu figures of this JVM.
     */
    public record SysStat(int cpu, String maxHeap, String heapCommitted, String maxNonHeap, String nonHeapCommitted) {
    }

    /**
     * One message sent to several log sinks in turn.
     */
    public static final class LogLink {
        private final String message;
        private final Throwable error;

        private LogLink(String message, Throwable error) {
            this.message = message;
            this.error = error;
        }

        public LogLink log(Consumer<String> sink) {
            sink.accept(message);
            return this;
        }

        public LogLink logError(BiConsumer<String, Throwable> sink) {
            sink.accept(message, error);
            return this;
        }
    }

    public static LogLink logLink(String message) {
        return new LogLink(message, null);
    }

    public static LogLink logLink(String message, Throwable error) {
        return new LogLink(message, error);
    }

    private static final class KeyLock {
        final ReentrantLock lock = new ReentrantLock();
        int users;
    }

    private static final Map<String, KeyLock> KEY_LOCKS = new ConcurrentHashMap<>();

    /**
     * Runs the callable while holding the lock of key in this JVM; waits at most timeout for it,
     * else throws TimeoutException.
     */
    public static <T> T lock(String key, Callable<T> callable, long timeout, TimeUnit unit) throws Exception {
        KeyLock keyLock = KEY_LOCKS.compute(key, (k, l) -> {
            KeyLock r = l == null ? new KeyLock() : l;
            r.users++;
            return r;
        });
        try {
            if (!keyLock.lock.tryLock(timeout, unit)) {
                throw new TimeoutException("cannot lock " + key + " within " + timeout + " " + unit);
            }
            try {
                return callable.call();
            } finally {
                keyLock.lock.unlock();
            }
        } finally {
            KEY_LOCKS.computeIfPresent(key, (k, l) -> --l.users == 0 ? null : l);
        }
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> c) {
        return !isEmpty(c);
    }

    public static boolean isEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean isNotEmpty(Map<?, ?> m) {
        return !isEmpty(m);
    }

    /**
     * Compares two values of which either may be null; null sorts first.
     */
    public static <T extends Comparable<? super T>> int compare2(T a, T b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        return a.compareTo(b);
    }

    /**
     * The stack trace of t (with its causes), one line per entry.
     */
    public static List<String> errorStackList(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return Arrays.asList(writer.toString().split("\\r?\\n"));
    }

    public static RuntimeException convert2RuntimeException(Throwable t) {
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
    }

    public static String convert2String(Object o) {
        return o == null ? null : o.toString();
    }

    /**
     * Wraps a throwing runnable; whatever it throws is logged, not passed on.
     */
    public static Runnable catchRunnable(CatchRunnable runnable) {
        return () -> {
            try {
                runnable.run();
            } catch (Throwable t) {
                log.error(t.getMessage(), t);
            }
        };
    }

    /**
     * Threads named name-1, name-2 ...; daemon threads.
     */
    public static ThreadFactory newThreadFactory(String name) {
        AtomicInteger count = new AtomicInteger();
        return r -> {
            Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }

    /**
     * Runs the task now and then period after each run ends, as long as continuePredicate holds.
     * An error goes to errorHandler; its false stops the schedule.
     */
    public static void schedule(ScheduledExecutorService executor, CatchRunnable runnable, long period, TimeUnit unit,
                                Predicate<Throwable> errorHandler, BooleanSupplier continuePredicate) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (!continuePredicate.getAsBoolean()) {
                    return;
                }
                try {
                    runnable.run();
                } catch (Throwable t) {
                    if (!errorHandler.test(t)) {
                        return;
                    }
                }
                executor.schedule(this, period, unit);
            }
        });
    }

    public static String formatTime(LocalDateTime time) {
        return TIME_FORMAT.format(time);
    }

    public static String formatTime(LocalDateTime time, String pattern) {
        return DateTimeFormatter.ofPattern(pattern).format(time);
    }

    /**
     * The local date-time of epoch milliseconds.
     */
    public static LocalDateTime dateTime(long epochMillis) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault());
    }

    /**
     * A short random id (the first part of a random UUID).
     */
    public static String uniqueFirstPart() {
        return UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * The non-static fields declared by clazz itself, by name, in declaration order.
     */
    public static Map<String, Field> flatProperty(Class<?> clazz) {
        return flatProperty(clazz, field -> true);
    }

    public static Map<String, Field> flatProperty(Class<?> clazz, Predicate<Field> filter) {
        Map<String, Field> fieldMap = new LinkedHashMap<>();
        for (Field field : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && filter.test(field)) {
                fieldMap.put(field.getName(), field);
            }
        }
        return fieldMap;
    }

    /**
     * Writes the file through a temporary file beside it, so readers see all or nothing.
     */
    public static void writeAtomic(File file, byte[] data) throws IOException {
        Path target = file.toPath().toAbsolutePath();
        Path tmp = Files.createTempFile(target.getParent(), file.getName(), ".tmp");
        try {
            Files.write(tmp, data);
            Files.move(tmp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            Files.deleteIfExists(tmp);
        }
    }

    public static byte[] getBytes(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    public static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Lower-case hex digits.
     */
    public static String toHex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * MD5 of the UTF-8 bytes, as lower-case hex; null stays null.
     */
    public static String md5(String s) {
        if (s == null) {
            return null;
        }
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(utf8(s)));
        } catch (NoSuchAlgorithmException e) {
            throw convert2RuntimeException(e);
        }
    }
}
