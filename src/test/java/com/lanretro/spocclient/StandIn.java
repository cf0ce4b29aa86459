/*
 * Gives the spocclient tests a SpocServer on a free localhost port and the host:port string that
 * clients are built with. It also offers a bump helper that POSTs a payload to /bump with the
 * agent the server accepts, asserting a 200 answer.
 */
package com.lanretro.spocclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanretro.spocserver.SpocServer;
import com.sun.net.httpserver.HttpServer;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Starts the SPOC server stand-in of stubs/ on a free port and bumps its entities, as a user does
 * with curl.
 */
public final class StandIn
{
    /**
     * Clients must send exactly this user agent, because SpocServer answers any other with 401.
     */
    public static final String USER_AGENT = "SpocUserAgent/1.0/Client";

    public static HttpServer start() throws Exception
    {
        return SpocServer.start(0, USER_AGENT);
    }

    public static String host(HttpServer server)
    {
        return "localhost:" + server.getAddress().getPort();
    }

    public static void bump(HttpServer server, String entity, int channel, String payload) throws Exception
    {
        // Entity and channel go into the query unencoded, so callers must pass plain names.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://" + host(server) + "/bump?entity=" + entity + "&channel=" + channel))
                                         .header("User-Agent", USER_AGENT)
                                         .POST(HttpRequest.BodyPublishers.ofString(payload))
                                         .build();
        assertEquals(200, HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.discarding()).statusCode());
    }
}
