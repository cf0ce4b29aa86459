/*
 * Carries one entity registration. The entity ID and channel are fixed at construction, while the
 * revision, payload, application ID and the GCM, WNS and APNS registration IDs stay mutable. The
 * three-argument constructor leaves every optional field null.
 */
package com.lanretro.spocclient.connection;

import com.lanretro.spocclient.ISpocCallback;

/**
 * SPOC Entity class representing a SPOC registration for one entity.
 */
public class SpocEntity {
    public final String entityID;
    public final int channel;
    /**
     * Unlike entityID and channel, rev is not final and can be changed after construction.
     */
    public int rev;
    public byte[] payload;
    public String appID;
  public String gcm;
  public String wns;
  public String apns;
    /**
     * Package-private and not set by either constructor, so it stays null until code in this
     * package assigns it.
     */
    ISpocCallback callback;

  public SpocEntity(String entity, int channel, int rev, String appID, String gcm, String wns, String apns) {
    entityID = entity;
    this.channel = channel;
    this.rev = rev;
    this.appID = appID;
    this.gcm = gcm;
    this.wns = wns;
    this.apns = apns;
    payload = null;
  }

  public SpocEntity(String entity, int channel, int rev) {
    entityID = entity;
    this.channel = channel;
    this.rev = rev;
    appID = null;
    gcm = null;
    wns = null;
    apns = null;
    payload = null;
  }
}
