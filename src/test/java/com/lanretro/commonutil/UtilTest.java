/*
 * Checks Util.buildUrl: the scheme and host come out lowercased, and root and relative path join
 * with one slash. A null, negative or above-65535 port becomes the scheme's default.
 */
package com.lanretro.commonutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UtilTest
{
    @Test
    void joinsRootAndRelativePathWithOneSlash()
    {
        assertEquals("http://host:8080/api/v1/devices", Util.buildUrl("http", "Host", 8080, "api/", "/v1/devices"));
    }

    @Test
    void nullOrOutOfRangePortFallsBackToProtocolDefault()
    {
        assertEquals("https://host:443/", Util.buildUrl("HTTPS", "host", null, "/"));
        assertEquals("http://host:80/a", Util.buildUrl("http", "host", 65536, "a"));
        assertEquals("http://host:80/a", Util.buildUrl("http", "host", -1, "a"));
    }
}
