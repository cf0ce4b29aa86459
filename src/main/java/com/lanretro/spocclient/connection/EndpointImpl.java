package com.lanretro.spocclient.connection;

import com.google.protobuf.Message;
import com.lanretro.spoc.messages.Spoc;
import com.lanretro.spocclient.IEndpoint;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adapts SpocEntity collections to the protobuf messages sent by SpocEndpoint and converts
 * responses back.
 */
public class EndpointImpl implements IEndpoint {
  private static Logger logger = LoggerFactory.getLogger(EndpointImpl.class);
  private SpocEndpoint mEndpoint;

  public EndpointImpl(String host, String userAgent) {
    mEndpoint = new SpocEndpoint(host, userAgent);
    logger.trace("EndpointImpl constructed");
  }

  /**
   * Performs a SPOC '/register' operation.
   * @param entityList Collection of SpocEntity objects to register.
   * @throws SpocEndpointException On registration error.
   */
  @Override
  public void Register(Collection<SpocEntity> entityList) throws SpocEndpointException {

    // A null list is rejected here, but an empty list still reaches SpocEndpoint, which rejects
    // zero registrations as BAD_REQUEST.
    if (entityList == null) {
      throw new SpocEndpointException(SpocEndpointException.StatusCode.BAD_REQUEST, "Entity list is null.");
    } else {
      // Build the request message as a SpocRegistrationArray GPB.
      Spoc.SpocRegistrationArray.Builder arrayBuilder = Spoc.SpocRegistrationArray.newBuilder();
      for (SpocEntity entity : entityList) {
        Spoc.SpocRegistration.Builder regBuilder = Spoc.SpocRegistration.newBuilder();
        regBuilder.setEntity(entity.entityID);
        regBuilder.setChannel(entity.channel);
        regBuilder.setRevision(entity.rev);
        if (entity.appID != null) {
          regBuilder.setApplicationID(entity.appID);
        }
        // Each non-null push token adds one NotificationService entry, so an entity may carry zero
        // to three services.
        if (entity.gcm != null) {
          Spoc.NotificationService.Builder gcmBuilder = Spoc.NotificationService.newBuilder();
          gcmBuilder.setServiceType(Spoc.NotificationServiceType.NS_GCM);
          gcmBuilder.setRegistrationID(entity.gcm);
          regBuilder.addNotificationService(gcmBuilder);
          logger.debug("EndpointImpl.Register added notifcation for GCM");
        }
        if (entity.wns != null) {
          Spoc.NotificationService.Builder wnsBuilder = Spoc.NotificationService.newBuilder();
          wnsBuilder.setServiceType(Spoc.NotificationServiceType.NS_WNS);
          wnsBuilder.setRegistrationID(entity.wns);
          regBuilder.addNotificationService(wnsBuilder);
          logger.debug("EndpointImpl.Register added notifcation for WNS");
        }
        if (entity.apns != null) {
          Spoc.NotificationService.Builder apnsBuilder = Spoc.NotificationService.newBuilder();
          apnsBuilder.setServiceType(Spoc.NotificationServiceType.NS_APNS);
          apnsBuilder.setRegistrationID(entity.apns);
          regBuilder.addNotificationService(apnsBuilder);
          logger.debug("EndpointImpl.Register added notifcation for APNS");
        }
        arrayBuilder.addRegistration(regBuilder);
      }

      // Send the request.
      Spoc.SpocRegistrationArray result = mEndpoint.Register(arrayBuilder.build());
      // Only failure is reported; the registration response itself is not returned to the caller.
      if (result == null) {
        throw new SpocEndpointException(SpocEndpointException.StatusCode.SERVER_ERROR, "Register call returned null.");
      }
      logger.debug("EndpointImpl.Register done");
    }
  }

  /**
   * Performs a SPOC '/register?t=XXX' long-polling operation.
   * @param entityList Collection of SpocEntity objects to listen to.
   * @param longPollSeconds Maximum timeout to wait for server response.
   * @throws SpocEndpointException On error while polling.
   */
  @Override
  public Collection<SpocEntity> Listen(Collection<SpocEntity> entityList, int longPollSeconds) throws SpocEndpointException {

    if (entityList == null) {
      throw new SpocEndpointException(SpocEndpointException.StatusCode.BAD_REQUEST, "Entity list is null.");
    } else {
      // Build the request message as a SpocRegistrationArray GPB.
      Spoc.SpocRegistrationArray.Builder arrayBuilder = Spoc.SpocRegistrationArray.newBuilder();
      // Only entity, channel and revision are sent, so SpocEndpoint.Listen does not log its
      // advanced-input warning.
      for (SpocEntity entity : entityList) {
        Spoc.SpocRegistration.Builder regBuilder = Spoc.SpocRegistration.newBuilder();
        regBuilder.setEntity(entity.entityID);
        regBuilder.setChannel(entity.channel);
        regBuilder.setRevision(entity.rev);
        arrayBuilder.addRegistration(regBuilder);
      }

        // Send the request.
        Spoc.SpocRegistrationArray result = mEndpoint.Listen(arrayBuilder.build(), longPollSeconds);
        // A 304 returns the request array unchanged, which buildResultList turns into fresh
        // entities with payloads left null.
        if (result != null) {
          return buildResultList(result);

        } else {
          // Since result is null, we should assume that nothing changed on the
          // server and we can return whatever was passed.
          return entityList;
        }
      }
  }

  /**
   * Performs a SPOC '/poll' polling operation.
   * @param entityList Collection of SpocEntity objects to poll.
   * @throws SpocEndpointException On error while polling.
   */
  @Override
  public Collection<SpocEntity> Poll(Collection<SpocEntity> entityList) throws SpocEndpointException {

    if (entityList == null) {
      throw new SpocEndpointException(SpocEndpointException.StatusCode.BAD_REQUEST, "Entity list is null.");
    } else {
      // Build the request message as a SpocPollArray GPB.
      Spoc.SpocPollArray.Builder arrayBuilder = Spoc.SpocPollArray.newBuilder();
      for (SpocEntity entity : entityList) {
        Spoc.SpocPoll.Builder pollBuilder = Spoc.SpocPoll.newBuilder();
        pollBuilder.setEntity(entity.entityID);
        pollBuilder.setChannel(entity.channel);
        pollBuilder.setRevision(entity.rev);
        arrayBuilder.addPoll(pollBuilder);
      }

      // Send the request.
      Spoc.SpocPollArray result = mEndpoint.Poll(arrayBuilder.build());
      if (result != null) {
        // On 304 the endpoint echoes the poll request, so entities come back with the revisions
        // that were sent.
        return buildResultList(result);

      } else {
        // Since result is null, we should assume that nothing changed on the
        // server and we can return whatever was passed.
        return entityList;
      }
    }

  }

  /**
   * Converts the message to a collection of SpocEntities.  This is intended for
   * use when receiving a poll or registration response, which will always be
   * either a SpocPollArray or a SpocRegistrationArray.
   * @param resultMessage Received message
   * @return Collection of SpocEntity objects created from the GPB data.
   */
  private Collection<SpocEntity> buildResultList(Message resultMessage) {

   // Stays null for any message type other than the two array types.
   Collection<SpocEntity> entityList = null;

    if (resultMessage instanceof Spoc.SpocPollArray) {
      Spoc.SpocPollArray array = (Spoc.SpocPollArray) resultMessage;

      entityList = new ArrayList<SpocEntity>(array.getPollCount());
      for (int i = 0; i < array.getPollCount(); ++i) {
        Spoc.SpocPoll poll = array.getPoll(i);
        SpocEntity entity = new SpocEntity(poll.getEntity(), poll.getChannel(), poll.getRevision());
        entityList.add(entity);
      }

    } else if (resultMessage instanceof Spoc.SpocRegistrationArray) {
      Spoc.SpocRegistrationArray array = (Spoc.SpocRegistrationArray) resultMessage;

      entityList = new ArrayList<SpocEntity>(array.getRegistrationCount());
      for (int i = 0; i < array.getRegistrationCount(); ++i) {
        Spoc.SpocRegistration reg = array.getRegistration(i);
        SpocEntity entity = new SpocEntity(reg.getEntity(), reg.getChannel(), reg.getRevision());
        // Check if the payload exists.
        if (reg.hasPayload() == true) {
          // The payload is copied only when present, so entities without one keep payload null.
          entity.payload = reg.getPayload().toByteArray();
        }
        entityList.add(entity);
      }
    }
    return entityList;
  }
}
