/*
 * Exercises EndpointImpl's Register, Poll and Listen against a fresh SpocServer that is started
 * before each test and stopped after it. After one bump, a poll and a listen from revision 0 both
 * see revision 1, and the listen also carries the payload. A listen already at revision 1 instead
 * waits out its time and yields the entity at revision 1 with no payload. Failures are checked
 * through the status code on SpocEndpointException.
 */
package com.lanretro.spocclient.connection;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanretro.spocclient.IEndpoint;
import com.lanretro.spocclient.StandIn;
import com.sun.net.httpserver.HttpServer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class EndpointImplTest
{
    private HttpServer mServer;
    private IEndpoint mEndpoint;

    @BeforeEach
    void startStandIn() throws Exception
    {
        mServer = StandIn.start();
        mEndpoint = new EndpointImpl(StandIn.host(mServer), StandIn.USER_AGENT);
    }

    @AfterEach
    void stopStandIn()
    {
        mServer.stop(0);
    }

    @Test
    void registersEntitiesWithAndWithoutApplicationId()
    {
        // One entity carries an application ID and all three push tokens, while the other has a
        // null application ID and only one token. Registration must accept both shapes.
        assertDoesNotThrow(() -> mEndpoint.Register(List.of(
            new SpocEntity("frank", 1, 0, "app-1", "gcm-token", "wns-token", "apns-token"),
            new SpocEntity("grace", 2, 0, null, "gcm-token", null, null))));
    }

    @Test
    void pollAndListenAnswerTheCurrentRevision() throws Exception
    {
        StandIn.bump(mServer, "heidi", 3, "news");

        SpocEntity polled = mEndpoint.Poll(List.of(new SpocEntity("heidi", 3, 0))).iterator().next();
        assertEquals(1, polled.rev);

        SpocEntity heard = mEndpoint.Listen(List.of(new SpocEntity("heidi", 3, 0)), 2).iterator().next();
        assertEquals(1, heard.rev);
        assertArrayEquals("news".getBytes(StandardCharsets.UTF_8), heard.payload);

        SpocEntity unchanged = mEndpoint.Listen(List.of(new SpocEntity("heidi", 3, 1)), 1).iterator().next();
        assertEquals("heidi", unchanged.entityID);
        assertEquals(1, unchanged.rev);
        assertNull(unchanged.payload);
    }

    @Test
    void errorsCarryTheirStatusCode() throws Exception
    {
        List<SpocEntity> entities = List.of(new SpocEntity("ivan", 4, 0));

        IEndpoint stranger = new EndpointImpl(StandIn.host(mServer), "Stranger/1.0");
        assertStatus(SpocEndpointException.StatusCode.AUTHENTICATION, () -> stranger.Poll(entities));

        // Binding port 0 and then closing the socket yields a port with nothing listening on it,
        // so connecting there fails.
        int freePort;
        try (ServerSocket socket = new ServerSocket(0))
        {
            freePort = socket.getLocalPort();
        }
        IEndpoint nobody = new EndpointImpl("localhost:" + freePort, StandIn.USER_AGENT);
        assertStatus(SpocEndpointException.StatusCode.CONNECTION, () -> nobody.Listen(entities, 1));

        assertStatus(SpocEndpointException.StatusCode.BAD_REQUEST, () -> mEndpoint.Register(List.of()));
    }

    /**
     * SpocRunnerTest uses this too: the call must throw SpocEndpointException, and its status code
     * must equal the one given.
     */
    static void assertStatus(SpocEndpointException.StatusCode status, Executable call)
    {
        assertEquals(status, assertThrows(SpocEndpointException.class, call).getStatusCode());
    }
}
