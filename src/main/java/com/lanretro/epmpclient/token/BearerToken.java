package com.lanretro.epmpclient.token;

/**
 * The value of this token is the token itself, set in the constructor, so getValue returns this.
 */
public class BearerToken extends AuthToken<BearerToken>
{

    private String mAccessToken;
    private Long mExpiresIn;
    private String mRefreshToken;

    public BearerToken()
    {
        this( null, null );
    }

    /**
     * BearerToken
     *
     * @param accessToken
     * @param expiresin
     */
    public BearerToken(String accessToken, Long expiresin)
    {
        this( accessToken, expiresin, null );
    }

    /**
     * BearerToken
     *
     * @param accessToken
     * @param expiresin
     * @param refreshToken
     */
    public BearerToken(String accessToken, Long expiresin, String refreshToken)
    {
        super( AuthTokenType.BEARER );

        // Set before the fields so getValue never returns null for a BearerToken.
        super.setValue( this );
        setAccessToken( accessToken );
        setExpiresIn( expiresin );
        setRefreshToken( refreshToken );
    }

    /**
     * setAccessToken
     *
     * @param accessToken
     * @return the bearer token with access token
     */
    public BearerToken setAccessToken( String accessToken )
    {
        mAccessToken = accessToken;
        return this;
    }

    /**
     * getAccessToken
     *
     * @return the bearer token access token
     */
    public String getAccessToken()
    {
        return mAccessToken;
    }

    /**
     * setExpiresIn
     *
     * @param expiresinValue
     * @return the bearer token
     */
    public BearerToken setExpiresIn( Long expiresinValue )
    {
        mExpiresIn = expiresinValue;
        return this;
    }

    /**
     * getExpiresIn
     *
     * @return the bearer token expires in value
     */
    public Long getExpiresIn()
    {
        return mExpiresIn;
    }

    /**
     * setRefreshToken
     *
     * @param refreshToken
     * @return the bearer token
     */
    public BearerToken setRefreshToken( String refreshToken )
    {
        mRefreshToken = refreshToken;
        return this;
    }

    /**
     * getRefreshToken
     *
     * @return the bearer token refresh token
     */
    public String getRefreshToken()
    {
        return mRefreshToken;
    }

    /**
     * toJson() - return the json representation of this bearer token.
     *
     * @return the json representation as a string.
     */
    public String toJson()
    {
        // Values are inserted without escaping, so quotes or backslashes in a token produce
        // invalid JSON. Nulls print as empty strings and expiresIn as 0.
        return "{ " +
                 "\"accessToken\": \"" + (mAccessToken == null ? "" : mAccessToken) + "\", " +
                 "\"expiresIn\": " + (mExpiresIn == null ? "0" : mExpiresIn) + ", " +
                 "\"refreshToken\": \"" + (mRefreshToken == null ? "" : mRefreshToken) + "\"" +
               " } ";
    }

    @Override
    public String toString()
    {
        // toString exposes the access and refresh tokens, so logging this object logs them.
        return toJson();
    }

}
