/*
 * Four independent Robolectric tests: the fetch queue's handling of a running task that urgent
 * tasks interrupt, message parsing under a Turkish default locale, line breaking against a stub
 * Paint, and a serialization round trip of a markup response. The queue test drives TaskExecutor
 * with CountingTask, whose latches let the test hold a run open and then count how often each task
 * executed.
 */
package io.repro.android.message.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import io.repro.android.message.PaintUtils;
import io.repro.android.message.model.InAppMessage;

/** The rules that in-app messages rest on: their parsing, their fetch queue and their text layout. */
@RunWith(RobolectricTestRunner.class)
public class InAppMessageRulesTest {

    @Test
    public void aRunningTaskThatTwoUrgentTasksCancelRunsOnceMore() throws Exception {
        TaskExecutor<String> executor = new TaskExecutor<>();
        CountingTask precache = new CountingTask();
        executor.enqueueTask(precache, TaskExecutor.Priority.LOWEST);
        // Waiting for started makes sure the low-priority task is running, not just queued, when
        // the urgent tasks arrive.
        assertTrue(precache.started.await(5, TimeUnit.SECONDS));

        CountingTask first = new CountingTask();
        CountingTask second = new CountingTask();
        // The urgent tasks are released in advance so they return at once, while precache's latch
        // is released last, after both are enqueued, so it is still inside execute when they come.
        first.release.countDown();
        second.release.countDown();
        executor.enqueueTask(first, TaskExecutor.Priority.HIGHEST);
        executor.enqueueTask(second, TaskExecutor.Priority.HIGHEST);
        precache.release.countDown();

        long end = System.currentTimeMillis() + 5000;
        // Polls the executor's package-visible thread field as the sign that the queue drained;
        // the 5-second bound makes a stuck executor fail the assertions instead of hanging.
        while (executor.mThread != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, first.runs.get());
        assertEquals(1, second.runs.get());
        // Two runs are the one under way plus exactly one rerun, even though two urgent tasks
        // interrupted it.
        assertEquals(2, precache.runs.get());
    }

    @Test
    public void aDialogParsesUnderATurkishLocale() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            InAppMessage message = new InAppMessage(new JSONObject("{\"id\": \"1\", \"variant_group_id\": \"g1\","
                    + " \"kind\": \"dialog\", \"trigger\": {\"type\": \"event\", \"condition\": {\"event_name\": \"e\"}},"
                    + " \"panels\": [{\"header\": \"Hi\", \"updated_at\": \"2026-12-01T00:00:00.000Z\"}]}"), false);
            assertEquals(InAppMessage.Kind.DIALOG, message.getKind());
        } finally {
            // Restores the default so later tests in the same JVM run under the original locale.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void aLineBrokenBackToABlankMeasuresTheTextItKeeps() {
        // every character one unit wide
        Paint paint = new Paint() {
            @Override
            public float measureText(String text) {
                // With one unit per character, widths equal string lengths.
                return text.length();
            }

            @Override
            public int breakText(String text, boolean measureForwards, float maxWidth, float[] measuredWidth) {
                // Fits as many characters as the width allows, so a maxWidth of 10 gives "hello
                // worl", which cuts through "world".
                measuredWidth[0] = Math.min(text.length(), (int) maxWidth);
                return (int) measuredWidth[0];
            }
        };
        float[] width = new float[1];
        // Breaking back to the blank keeps "hello " with its space: six characters, and six units
        // of measured width.
        assertEquals(6, PaintUtils.breakTextWithComplement(paint, "hello world again", 10, width));
        assertEquals(6, width[0], 0);
    }

    @Test
    public void aMarkupResponseSerializes() throws Exception {
        MessageApiResponse response = MessageApiResponse.parse(
                new JSONObject("{\"success\": true, \"results\": {\"message\": {\"rendered_html\": \"<p>Hi</p>\"}}}"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Java serialization throws NotSerializableException unless the response and every object
        // it holds are Serializable.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(response);
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
            assertEquals("<p>Hi</p>", ((MessageApiResponse) in.readObject()).results.message.renderedHtml);
        }
    }

    /**
     * A task that counts its runs and blocks in execute until released or until 5 seconds pass.
     */
    private static class CountingTask implements TaskExecutor.Task<String> {
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final AtomicInteger runs = new AtomicInteger();

        @Override
        public String execute() {
            runs.incrementAndGet();
            started.countDown();
            try {
                // The timeout bounds each run; once release has been counted down, later runs such
                // as precache's rerun return at once.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the executor thread can still see it.
                Thread.currentThread().interrupt();
            }
            return "done";
        }

        @Override
        public void cancel() {
        }

        @Override
        public boolean equals(TaskExecutor.Task t) {
            // Identity, so two CountingTasks are never treated as the same task and both urgent
            // tasks count separately.
            return this == t;
        }
    }
}
