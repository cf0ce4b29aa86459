package com.lanretro.epmpclient;

import com.mashape.unirest.http.HttpMethod;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequestWithBody;
import com.lanretro.epmpclient.token.AuthToken;
import com.lanretro.epmpclient.token.BearerToken;

import java.io.IOException;

import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The EPMPClient is a REST API client connector for the EndPoint Management Platform (EPMP).
 *
 */
public class EPMPClient extends HttpRequestWithBody
{
    private static Logger logger = LoggerFactory.getLogger(EPMPClient.class);

    private AuthToken<?> mAuthToken;

    /**
     * EPMPClient
     *
     * @param method
     * @param url
     */
    public EPMPClient(HttpMethod method,
                      String url)
    {
        super(method, url);

        // Every request starts with a JSON content type; callers can replace it through
        // setContentType.
        setContentType( "application/json" );
    }

    /**
     * setContentType - adds the given content type into the client header.
     *
     * @param type - the content type to add to the header
     * @return the-client
     */
    public EPMPClient setContentType(String type)
    {
        // gotta make sure that we only have one "content-type" header info!
        getHeaders().remove("content-type");
        if (type != null)
        {
            header("content-type", type);
        }

        return this;
    }

    /**
     * setCustomerId - adds the given customerid into the client header.
     *
     * @param customerId - the customer id to add to the header
     * @return the-client
     */

    public EPMPClient setCustomerId(String customerId)
    {
        // Header values are added as given, including null; repeated calls may add more than one
        // value.
        super.header( "x-epmp-customer-id", customerId );
        return this;
    }

    /**
     * setDomainId - adds the given domainid into the client header.
     *
     * @param domainId - the domain id to add to the header
     * @return the-client
     */

    public EPMPClient setDomainId(String domainId)
    {
        super.header( "x-epmp-domain-id", domainId );
        return this;
    }

    /**
     * setAuthToken - sets the given auth token type into the client header.
     *
     * @param authToken - the auth token bearer, static, etc
     * @return the-client
     */
    public EPMPClient setAuthToken( AuthToken<?> authToken )
    {
        mAuthToken = authToken;

        switch( mAuthToken.getType() )
        {
            case BEARER:
            {
                // The cast relies on BEARER tokens being BearerToken instances.
                BearerToken bearerToken = (BearerToken)authToken;

                logger.debug( "EPMPClient.setAuthToken setting Authorization bearer" );
                // A null access token still produces the header, with the text "Bearer null".
                super.header( "Authorization", "Bearer " + bearerToken.getAccessToken() );
            }
            break;
            default:
            {
                logger.error( "EPMPClient.setAuthToken invoked with unhandled AuthTokenType: " + mAuthToken.getType() );
            }
        }

        return this;
    }

    public AuthToken<?> getAuthToken()
    {
        return mAuthToken;
    }

    /**
     * get with url constructed from http://{ip}:{PORT}/{relative url path}
     *
     * @param url - http://{ip}:{PORT}/{relative url path}
     */
    public static EPMPClient get(String url)
    {
        return new EPMPClient(HttpMethod.GET, url);
    }

    /**
     * put with url of constructed from http://{ip}:{PORT}/{relative url path}
     *
     * @param url - http://{ip}:{PORT}/{relative url path}
     */
    public static EPMPClient put(String url)
    {
        return new EPMPClient(HttpMethod.PUT, url);
    }

    /**
     * post with url of constructed from http://{ip}:{PORT}/{relative url path}
     *
     * @param url - http://{ip}:{PORT}/{relative url path}
     */
    public static EPMPClient post(String url)
    {
        return new EPMPClient(HttpMethod.POST, url);
    }

    /**
     * delete with url of constructed from http://{ip}:{PORT}/{relative url path}
     *
     * @param url - http://{ip}:{PORT}/{relative url path}
     */
    public static EPMPClient delete(String url)
    {
        return new EPMPClient(HttpMethod.DELETE, url);
    }

    /**
     * head with url of constructed from http://{ip}:{PORT}/{relative url path}
     *
     * @param url - http://{ip}:{PORT}/{relative url path}
     */
    public static EPMPClient head(String url)
    {
        return new EPMPClient(HttpMethod.HEAD, url);
    }

    /**
     * options with url of constructed from http://{ip}:{PORT}/{relative url path}
     *
     * @param url - http://{ip}:{PORT}/{relative url path}
     */
    public static EPMPClient options(String url)
    {
        return new EPMPClient(HttpMethod.OPTIONS, url);
    }

    /**
     * setHttpClient - sets the closeablehttpclient used by Unirest.
     * 
     * @param closableHttpClient
     */
    public static void setHttpClient(CloseableHttpClient closableHttpClient)
    {
        Unirest.setHttpClient(closableHttpClient);
    }

    /**
     * shutdown() - shutsdown the Unirest connectivity.
     */
    public static void shutdown()
    {
        // Shutdown failures are swallowed so callers need not handle IOException.
        try
        {
            Unirest.shutdown();
        }
        catch (IOException ex)
        {
            // ok, this is ignored.
        }
    }

}
