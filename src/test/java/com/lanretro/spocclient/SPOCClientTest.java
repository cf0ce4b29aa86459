/*
 * Drives SPOCClient through its connect arguments in three ways. The first test runs against a
 * local SpocServer started by StandIn, the second pipes commands into System.in, and the third
 * uses a properties file. In the first, the client's thread is found by scanning every thread's
 * stack for a Listen frame; two bumps must then arrive as revisions 1 and 2 in order before the
 * client is ended.
 */
package com.lanretro.spocclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.fail;

import com.lanretro.spocclient.connection.SpocEntity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SPOCClientTest
{
    @Test
    void connectReportsEachBumpInOrderUntilDone() throws Exception
    {
        HttpServer server = StandIn.start();
        try
        {
            BlockingQueue<SpocEntity> bumps = new LinkedBlockingQueue<>();
            SPOCClient client = new SPOCClient();
            // The flags turn off the prompt and point at the local server. They subscribe entity
            // carol on channel 9 from revision 0, set a polling interval of 1 and connect; each
            // notification lands on the queue through bumps::add.
            client.connect(bumps::add, new String[] { "--prompt", "false", "--h", StandIn.host(server),
                                                      "--e", "carol", "9", "0", "--pi", "1", "--connect", "true" });
            assertFalse(client.isConsole());
            // Taking the thread here gives the test something to join after done().
            // listeningRunner fails the test if no thread reaches Listen within about five
            // seconds.
            Thread runner = listeningRunner();

            StandIn.bump(server, "carol", 9, "first");
            assertBump(bumps.poll(5, TimeUnit.SECONDS), 1, "first");
            StandIn.bump(server, "carol", 9, "second");
            assertBump(bumps.poll(5, TimeUnit.SECONDS), 2, "second");

            client.done();
            runner.join(5000);
            assertFalse(runner.isAlive());
            // done() came first, so waiting returns at once
            assertTimeoutPreemptively(Duration.ofSeconds(5), client::waitUntilDone);
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    void promptAppliesEachPipedLineAndExits()
    {
        // after the two lines, input blocks: a third prompt would never return
        InputStream blocking = new InputStream()
        {
            @Override
            public int read() throws InterruptedIOException
            {
                try
                {
                    Thread.sleep(Long.MAX_VALUE);
                }
                catch (InterruptedException ex)
                {
                    throw new InterruptedIOException();
                }
                return -1;
            }
        };
        InputStream stdin = System.in;
        System.setIn(new SequenceInputStream(new ByteArrayInputStream("--e dave 12 3\n--exit true\n".getBytes(StandardCharsets.UTF_8)), blocking));
        try
        {
            SPOCClient client = new SPOCClient();
            // The preemptive 10-second timeout turns a missed --exit into a failure instead of a
            // hang. On timeout it interrupts the thread, which ends the sleeping read.
            assertTimeoutPreemptively(Duration.ofSeconds(10), () -> client.connect(entity -> { }, new String[0]));

            assertEquals("dave", client.getSpocUser());
            assertEquals(12, client.getSpocChannel());
            assertEquals(3, client.getSpocRevision());
        }
        finally
        {
            // Restores the real standard input so that later tests do not read from the piped
            // stream.
            System.setIn(stdin);
        }
    }

    @Test
    void propertiesFileReplacesShippedSettingsAndLaterFlagsWin(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("client.properties");
        Files.writeString(file, "spoc.host=filehost:9999\nspoc.poll.duration=42\n");

        SPOCClient client = new SPOCClient();
        // The file sets spoc.poll.duration=42, but the later --pi 9 is expected to win. The user
        // stays user1 because the file sets no user.
        client.connect(entity -> { }, new String[] { "--prompt", "false", "--pf", file.toString(), "--pi", "9" });

        assertEquals("filehost:9999", client.getSpocHost());
        assertEquals(9, client.getSpocPollingInterval());
        assertEquals("user1", client.getSpocUser());
    }

    /**
     * Decodes the payload as UTF-8, the charset StandIn.bump sends it in through
     * BodyPublishers.ofString.
     */
    private static void assertBump(SpocEntity bump, int revision, String payload)
    {
        assertNotNull(bump, "no bump within 5 seconds");
        assertEquals(revision, bump.rev);
        assertEquals(payload, new String(bump.payload, StandardCharsets.UTF_8));
    }

    /** The runner's thread once it has polled and waits in a long poll. */
    private static Thread listeningRunner() throws InterruptedException
    {
        // Checks up to 250 times, 20 ms apart (about five seconds), for a thread with a frame
        // named Listen, and returns the first such thread found.
        for (int i = 0; i < 250; i++)
        {
            for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
            {
                if (Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getMethodName().equals("Listen")))
                {
                    return thread.getKey();
                }
            }
            Thread.sleep(20);
        }
        return fail("the runner never listened");
    }
}
