/*
 * Names the auth token kinds; EPMPClient builds a header only for BEARER.
 */
package com.lanretro.epmpclient.token;

public enum AuthTokenType
{
    BEARER,
    EPMP
}
