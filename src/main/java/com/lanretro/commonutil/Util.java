package com.lanretro.commonutil;

import java.text.MessageFormat;

public class Util
{
    /**
     * Valid ports are 0 through 65535; PORT_MAX is exclusive, so 65536 or above falls back to the
     * protocol default.
     */
    private final static Integer PORT_MIN = 0;
    private final static Integer PORT_MAX = 65536;

    private static String urlPattern = "{0}://{1}:{2}/{3}";

    /**
     * buildUrl() - join the root and relative uri paths with a single slash and
     * build out a single url string.
     *
     * @param uriRootPath     - the uri root path
     * @param uriRelativePath - the uri relative path
     * @return url as a string
     */
    public static String buildUrl(String protocol,
                                  String hostOrIpAddress,
                                  Integer port,
                                  String uriRootPath,
                                  String uriRelativePath)
    {
        // Trims one trailing slash from the root and one leading slash from the relative part so
        // exactly one slash joins them, e.g. "api/" + "/v1" gives "api/v1".
        if (uriRootPath == null)
        {
            uriRootPath = "";
        }
        if (uriRootPath.endsWith("/"))
        {
            uriRootPath = uriRootPath.substring(0, uriRootPath.length() - 1);
        }

        if (uriRelativePath == null)
        {
            uriRelativePath = "";
        }
        if (uriRelativePath.startsWith("/"))
        {
            uriRelativePath = uriRelativePath.substring(1);
        }

        return buildUrl(protocol,
                        hostOrIpAddress,
                        port,
                        uriRootPath + "/" + uriRelativePath);
    }

    /**
     * buildUrl() - build out the url string from parts
     *
     * @param protocol       - http or https
     * @param hostOrIpAddress    - hostname or IP address
     * @param port      - port number
     * @param uriPath - the uri relative path
     * @return url as a string
     */
    public static String buildUrl(String protocol,
                                  String hostOrIpAddress,
                                  Integer port,
                                  String uriPath)
    {
        if (protocol == null)
        {
            protocol = "http";
        }
        if(hostOrIpAddress == null)
        {
            hostOrIpAddress = "localhost";
        }

        // A null or out-of-range port becomes 443 for https (any case) and 80 otherwise.
        if ((port == null) ||
            ((port < PORT_MIN) || (port >= PORT_MAX)))
        {
            port = "https".equalsIgnoreCase(protocol) ? 443 : 80;
        }

        // A null or bare "/" path becomes empty, giving a URL ending in "host:port/".
        if ((uriPath != null) && !"/".equals(uriPath))
        {
            if (uriPath.startsWith("/"))
            {
                uriPath = uriPath.substring(1);
            }
        }
        else
        {
            uriPath = "";
        }

        // Protocol and host are lowercased, the path keeps its case; port is passed as a string so
        // MessageFormat does not insert digit grouping, e.g. 8080 would otherwise print as
        // "8,080".
        return MessageFormat.format(urlPattern,
                                    protocol.toLowerCase(),
                                    hostOrIpAddress.toLowerCase(),
                                    port.toString(),
                                    uriPath);
    }

}
