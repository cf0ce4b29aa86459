/*
 * Sends one GET through the EPMPClient builder to a JDK HttpServer on a free localhost port. The
 * server's handler stores the request headers and answers 200 with an empty JSON object. The test
 * then checks that content type, customer ID, domain ID and bearer token each arrived as exactly
 * one header value.
 */
package com.lanretro.epmpclient;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanretro.epmpclient.token.BearerToken;
import com.mashape.unirest.http.HttpResponse;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

class EPMPClientTest
{
    @Test
    void requestCarriesJsonCustomerDomainAndBearerHeaders() throws Exception
    {
        // AtomicReference hands the headers from the server's handler thread to the test thread,
        // which reads them only after the response has come back.
        AtomicReference<Headers> received = new AtomicReference<>();
        // Port 0 lets the OS pick a free port, which the URL below reads back through
        // getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            received.set(exchange.getRequestHeaders());
            byte[] body = "{}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try
        {
            HttpResponse<String> response = EPMPClient.get("http://localhost:" + server.getAddress().getPort() + "/devices")
                                                      .setCustomerId("customer-1")
                                                      .setDomainId("domain-2")
                                                      .setAuthToken(new BearerToken("token-3", 3600L))
                                                      .setContentType("application/json")
                                                      .asString();

            assertEquals(200, response.getStatus());
            Headers headers = received.get();
            // List.of compares the whole value list, so a header sent twice fails the test just as
            // a missing one does.
            assertEquals(List.of("application/json"), headers.get("Content-Type"));
            assertEquals(List.of("customer-1"), headers.get("x-epmp-customer-id"));
            assertEquals(List.of("domain-2"), headers.get("x-epmp-domain-id"));
            assertEquals(List.of("Bearer token-3"), headers.get("Authorization"));
        }
        finally
        {
            server.stop(0);
        }
    }
}
