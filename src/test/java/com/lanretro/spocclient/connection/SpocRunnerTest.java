/*
 * Tests SpocRunner built on an EndpointImpl, covering three cases. Bad entities must be refused
 * when a callback is registered. A listen refused with 401 must reach the callback's exception
 * handler. Removing the last callback and then registering again must not leave the old runner
 * thread listening beside the new one.
 */
package com.lanretro.spocclient.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.lanretro.spocclient.ICallbackExceptionHandler;
import com.lanretro.spocclient.ISpocCallback;
import com.lanretro.spocclient.StandIn;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class SpocRunnerTest
{
    /** A callback that also takes the runner's exceptions. */
    private static class Handler implements ISpocCallback, ICallbackExceptionHandler
    {
        /**
         * A blocking queue lets the test thread wait, with a timeout, for exceptions raised on
         * another thread.
         */
        final BlockingQueue<SpocEndpointException> mExceptions = new LinkedBlockingQueue<>();

        @Override
        public void onNotification(SpocEntity spocEntity)
        {
        }

        @Override
        public void handleException(SpocEndpointException exception)
        {
            mExceptions.add(exception);
        }
    }

    @Test
    void refusesEmptyEntityAndChannelOutOfRange()
    {
        // Nothing is expected to listen on port 1, so the BAD_REQUEST results point to the
        // arguments themselves: an empty entity ID and channel 501.
        SpocRunner runner = new SpocRunner(new EndpointImpl("localhost:1", StandIn.USER_AGENT), 1);
        Handler handler = new Handler();

        EndpointImplTest.assertStatus(SpocEndpointException.StatusCode.BAD_REQUEST,
                                      () -> runner.RegisterCallback(new SpocEntity("", 1, 0), handler));
        EndpointImplTest.assertStatus(SpocEndpointException.StatusCode.BAD_REQUEST,
                                      () -> runner.RegisterCallback(new SpocEntity("judy", 501, 0), handler));
    }

    @Test
    void refusedListenReachesTheExceptionHandler() throws Exception
    {
        HttpServer server = StandIn.start();
        try
        {
            // The wrong user agent makes the server answer 401. Because Handler also implements
            // ICallbackExceptionHandler, that answer is expected to arrive through handleException
            // as AUTHENTICATION.
            SpocRunner runner = new SpocRunner(new EndpointImpl(StandIn.host(server), "Stranger/1.0"), 1);
            Handler handler = new Handler();
            runner.RegisterCallback(new SpocEntity("judy", 5, 0), handler);

            SpocEndpointException exception = handler.mExceptions.poll(5, TimeUnit.SECONDS);
            assertNotNull(exception, "no exception within 5 seconds");
            assertEquals(SpocEndpointException.StatusCode.AUTHENTICATION, exception.getStatusCode());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    void registeringAfterTheLastRemovalLeavesOneRunner() throws Exception
    {
        HttpServer server = StandIn.start();
        try
        {
            SpocRunner runner = new SpocRunner(new EndpointImpl(StandIn.host(server), StandIn.USER_AGENT), 1);
            Handler first = new Handler();
            runner.RegisterCallback(new SpocEntity("judy", 5, 0), first);
            // RunnerThread is read right after the first registration, so this relies on that
            // registration having started the thread.
            Thread oldRunner = runner.RunnerThread;

            runner.RemoveCallback(first);
            // Registering after the removal is expected to start a new runner, and the old one
            // must end once its pending listen returns.
            runner.RegisterCallback(new SpocEntity("judy", 5, 0), new Handler());

            // the ended runner stops once its one-second listen returns
            oldRunner.join(5000);
            assertFalse(oldRunner.isAlive(), "the ended runner kept listening beside the new one");
        }
        finally
        {
            server.stop(0);
        }
    }
}
