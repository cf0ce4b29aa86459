package com.lanretro.spocclient.connection;

import com.lanretro.spocclient.ICallbackExceptionHandler;
import com.lanretro.spocclient.IEndpoint;
import com.lanretro.spocclient.ISpocCallback;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpocRunner implements Runnable {

    private static Logger logger = LoggerFactory.getLogger(SpocRunner.class);

    private IEndpoint spoc;
    private int duration;
    private Map<String, SpocEntity> listeners;
    private volatile boolean bRun = false;
    private volatile boolean bListenersChanged;

    volatile Thread RunnerThread = null;

    public SpocRunner(IEndpoint spoc, int duration) {
        this.spoc = spoc;
        this.duration = duration;
        this.bListenersChanged = true;
        this.listeners = new HashMap<String, SpocEntity>();
    }

    public synchronized void start() {
        // A live runner is left alone, so repeated registrations start at most one thread. An
        // ended runner still in Listen is replaced, and stops once it sees it is no longer current.
        if (bRun && RunnerThread != null && RunnerThread.isAlive())
            return;
        RunnerThread = new Thread(this);
        bRun = true;
        RunnerThread.start();
    }

    @Override
    public void run() {

        while (bRun && RunnerThread == Thread.currentThread()) {

            // Check for updated list of listeners.
            boolean checkRevisions = false;
            synchronized (listeners) {
                // Read and clear together under the lock so a registration made during this check
                // is not lost; it sets the flag again and is handled on the next loop.
                checkRevisions = bListenersChanged;
                bListenersChanged = false;
            }
            if (checkRevisions)
                initialRevisions();

            // Run Listen; blocks until Listen returns
            Collection<SpocEntity> responseList = null;
            Collection<SpocEntity> listenList;
            synchronized (listeners) {
                // Listen gets a copy, so registrations or removals made meanwhile don't change it.
                listenList = new LinkedList<SpocEntity>(listeners.values());
            }
            try {
                responseList = spoc.Listen(listenList, duration);
            } catch (SpocEndpointException e) {
                logger.warn(String.format("A SpocException was thrown with statuscode \"%s\" and message \"%s\"",
                        e.getStatusCode(), e.getMessage()));

                // Callbacks implementing ICallbackExceptionHandler
                // can do their own handling
                synchronized (listeners) {
                    listenList = new LinkedList<SpocEntity>(listeners.values());
                }
                for (SpocEntity entity : listenList) {
                    ISpocCallback callback = entity.callback;
                    if (callback instanceof ICallbackExceptionHandler)
                        ((ICallbackExceptionHandler) callback).handleException(e);
                }
                // And then we give up on the callbacks.
                return;
            }

            processResponse(responseList);
        }

        logger.info("Finishing Spoc runner.");

    }

    public synchronized void end() {
        this.bRun = false;
    }

    public void RegisterCallback(SpocEntity entity, ISpocCallback callback) throws SpocEndpointException {
        // Channels are limited to 0 through 500 inclusive; a null or empty ID is rejected before
        // the lock is taken.
        if ((entity.entityID == null) || (entity.entityID.isEmpty()) || !(entity.channel >= 0 && entity.channel <= 500))
            throw new SpocEndpointException(SpocEndpointException.StatusCode.BAD_REQUEST,
                    "Invalid entity/channel.");

        synchronized (listeners) {
            logger.info("Listening on " + entity.entityID + ":" + entity.channel + ":" + entity.rev);
            entity.callback = callback;
            // An entity with the same ID and channel replaces the previous one and its callback.
            listeners.put(mapKey(entity), entity);
            bListenersChanged = true;
            // Ensure that the runner thread is running
            start();
        }

    }

    public void RemoveCallback(ISpocCallback callback) {
        if (callback == null)
            return;

        synchronized (listeners) {
            Iterator<Map.Entry<String, SpocEntity>> it = listeners.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, SpocEntity> entry = it.next();
                if (callback.equals(entry.getValue().callback))
                    it.remove();
            }

            // End the thread if there are no more listeners
            if (listeners.isEmpty()) {
                end();
            }
        }
    }

    private void initialRevisions() {

        Collection<SpocEntity> pollList = new LinkedList<SpocEntity>();
        synchronized (listeners) {
            for (SpocEntity entity : listeners.values()) {
                // Only entities with a revision below 2 are polled for their current revision
                // before listening; higher revisions are passed to Listen as given.
                if (entity.rev < 2) {
                    pollList.add(entity);
                }
            }
        }

        if (!pollList.isEmpty()) {

            // Get new revision information.
            Collection<SpocEntity> responseList;
            try {
                responseList = spoc.Poll(pollList);
            } catch (SpocEndpointException e) {
                logger.warn(String.format("A SpocException was thrown with statuscode \"%s\" and message \"%s\"",
                        e.getStatusCode(), e.getMessage()));
                // A failed poll only logs; the flag is already cleared, so these entities are not
                // polled again until the listener set changes.
                return;
            }

            // Update with new revision numbers if these entities
            // are still being listened to.
            synchronized (listeners) {
                // Polled entities replace stored ones only while still registered, so a callback
                // removed during the unlocked Poll is not brought back.
                for (SpocEntity receivedEntity : responseList) {
                    String mapKey = mapKey(receivedEntity);
                    SpocEntity stored = listeners.get(mapKey);
                    if (stored != null) {
                        // Store the polled entity, keeping the
                        // callback of the stored one.
                        receivedEntity.callback = stored.callback;
                        listeners.put(mapKey, receivedEntity);
                    }
                }
            }
        }
    }

    private void processResponse(Collection<SpocEntity> received) {

        if (received == null || received.isEmpty()) {
            logger.warn("Null or empty response from SPOC.");
            return;
        }

        synchronized (listeners) {
            for (SpocEntity receivedEntity : received) {
                String mapKey = mapKey(receivedEntity);
                SpocEntity storedEntity = listeners.get(mapKey);
                if (storedEntity == null)
                    continue;

                // A notification fires only when the revision differs from the stored one, and the
                // received entity is stored first so the callback sees the new state.
                if (receivedEntity.rev != storedEntity.rev) {
                    // Update the revision number in our map
                    ISpocCallback callback = storedEntity.callback;
                    receivedEntity.callback = callback;
                    listeners.put(mapKey, receivedEntity);
                    // Notify the callback of updated revision number
                    callback.onNotification(receivedEntity);
                }
                // else the revision number didn't change, don't notify
            }
        }
    }

    /**
     * The channel, a number, comes first, so the first ':' is the only separator and any ID,
     * whatever characters it holds, gives its own key.
     */
    private String mapKey(SpocEntity entity) {
        return entity.channel + ":" + entity.entityID;
    }
}
