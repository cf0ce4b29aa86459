/*
 * Stand-in for the SPOC push server, a host that can't be had here. It keeps its entities in
 * memory, on the JDK's HTTP server and the project's Spoc messages, on localhost:
 *
 *   POST /register                 SpocRegistrationArray: remembers each entity and channel with
 *                                  its application ID and push tokens; answers the current revisions
 *   POST /register?t=N             long poll: answers the entries whose revision differs from the
 *                                  one sent, with their payload, as soon as there is one; else 304
 *                                  after N seconds
 *   POST /poll                     SpocPollArray: answers the current revisions
 *   POST /bump?entity=E&channel=C  the body is the payload: raises the entity's revision by one
 *
 * A request with another User-Agent than the one it serves gets 401.
 *
 *   java -cp target/backend-1.0.0-SNAPSHOT.jar stubs/com/lanretro/spocserver/SpocServer.java [port] [user agent]
 */
package com.lanretro.spocserver;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lanretro.spoc.messages.Spoc;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpocServer
{
    private static final Logger logger = LoggerFactory.getLogger(SpocServer.class);

    /** One entity on one channel, as the server keeps it. */
    private static class Entry
    {
        int mRevision;
        ByteString mPayload;
        String mApplicationID;
        List<Spoc.NotificationService> mNotificationServices = List.of();
    }

    private final Map<String, Entry> mEntries = new HashMap<>();
    private final String mUserAgent;

    private SpocServer(String userAgent)
    {
        mUserAgent = userAgent;
    }

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8888;
        String userAgent = args.length > 1 ? args[1] : "SpocUserAgent/1.0/Client";

        HttpServer server = start(port, userAgent);
        logger.info("SPOC server stand-in on localhost:" + server.getAddress().getPort() + " for User-Agent " + userAgent);
    }

    /** Starts the stand-in on the given port (0 takes a free one); stop it with server.stop(0). */
    public static HttpServer start(int port, String userAgent) throws IOException
    {
        SpocServer spocServer = new SpocServer(userAgent);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", spocServer::handle);
        // long polls hold their thread while they wait
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable);
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            if (!mUserAgent.equals(exchange.getRequestHeaders().getFirst("User-Agent")))
            {
                exchange.sendResponseHeaders(401, -1);
                return;
            }

            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] answer;

            switch (exchange.getRequestURI().getPath())
            {
                case "/register":
                    Spoc.SpocRegistrationArray registrations = Spoc.SpocRegistrationArray.parseFrom(body);
                    Spoc.SpocRegistrationArray changed = query.containsKey("t")
                        ? listen(registrations, Integer.parseInt(query.get("t")))
                        : register(registrations);
                    answer = changed == null ? null : changed.toByteArray();
                    break;
                case "/poll":
                    answer = poll(Spoc.SpocPollArray.parseFrom(body)).toByteArray();
                    break;
                case "/bump":
                    int revision = bump(query.get("entity"), Integer.parseInt(query.get("channel")), body);
                    answer = (query.get("entity") + ":" + query.get("channel") + " revision " + revision + "\n").getBytes(StandardCharsets.UTF_8);
                    break;
                default:
                    exchange.sendResponseHeaders(404, -1);
                    return;
            }

            if (answer == null)
            {
                exchange.sendResponseHeaders(304, -1);
                return;
            }
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
        }
        catch (InvalidProtocolBufferException | NumberFormatException | NullPointerException ex)
        {
            logger.warn("SpocServer refused a bad request: " + ex);
            exchange.sendResponseHeaders(400, -1);
        }
        catch (InterruptedException ex)
        {
            exchange.sendResponseHeaders(503, -1);
        }
        finally
        {
            exchange.close();
        }
    }

    private Entry entry(String entity, int channel)
    {
        return mEntries.computeIfAbsent(entity.replace(':', '@') + ":" + channel, key -> new Entry());
    }

    private synchronized Spoc.SpocRegistrationArray register(Spoc.SpocRegistrationArray request)
    {
        Spoc.SpocRegistrationArray.Builder answer = Spoc.SpocRegistrationArray.newBuilder();
        for (Spoc.SpocRegistration registration : request.getRegistrationList())
        {
            Entry entry = entry(registration.getEntity(), registration.getChannel());
            entry.mApplicationID = registration.hasApplicationID() ? registration.getApplicationID() : null;
            entry.mNotificationServices = registration.getNotificationServiceList();
            logger.info("Registered " + registration.getEntity() + ":" + registration.getChannel() +
                        " application " + entry.mApplicationID + " with " + entry.mNotificationServices.size() + " push tokens");

            answer.addRegistration(registration.toBuilder().setRevision(entry.mRevision));
        }
        return answer.build();
    }

    /** Waits up to the given seconds for a revision other than the one sent; null when none came. */
    private synchronized Spoc.SpocRegistrationArray listen(Spoc.SpocRegistrationArray request, int seconds)
        throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (true)
        {
            Spoc.SpocRegistrationArray.Builder changed = Spoc.SpocRegistrationArray.newBuilder();
            for (Spoc.SpocRegistration registration : request.getRegistrationList())
            {
                Entry entry = entry(registration.getEntity(), registration.getChannel());
                if (entry.mRevision != registration.getRevision())
                {
                    Spoc.SpocRegistration.Builder current = Spoc.SpocRegistration.newBuilder()
                        .setEntity(registration.getEntity())
                        .setChannel(registration.getChannel())
                        .setRevision(entry.mRevision);
                    if (entry.mPayload != null)
                    {
                        current.setPayload(entry.mPayload);
                    }
                    changed.addRegistration(current);
                }
            }

            long left = deadline - System.currentTimeMillis();
            if (changed.getRegistrationCount() > 0 || left <= 0)
            {
                return changed.getRegistrationCount() > 0 ? changed.build() : null;
            }
            wait(left);
        }
    }

    private synchronized Spoc.SpocPollArray poll(Spoc.SpocPollArray request)
    {
        Spoc.SpocPollArray.Builder answer = Spoc.SpocPollArray.newBuilder();
        for (Spoc.SpocPoll poll : request.getPollList())
        {
            answer.addPoll(poll.toBuilder().setRevision(entry(poll.getEntity(), poll.getChannel()).mRevision));
        }
        return answer.build();
    }

    private synchronized int bump(String entity, int channel, byte[] payload)
    {
        Entry entry = entry(entity, channel);
        entry.mRevision++;
        entry.mPayload = payload.length > 0 ? ByteString.copyFrom(payload) : null;
        logger.info("Bumped " + entity + ":" + channel + " to revision " + entry.mRevision);

        // wake the long polls
        notifyAll();
        return entry.mRevision;
    }

    private static Map<String, String> parseQuery(String rawQuery)
    {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null)
        {
            for (String pair : rawQuery.split("&"))
            {
                String[] parts = pair.split("=", 2);
                query.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                          parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
