package com.lanretro.epmpclient.token;

/**
 * Holds a token type and a typed value; subclasses decide what T is.
 */
public abstract class AuthToken<T>
{
    private AuthTokenType mType;
    private T mValue;

    public AuthToken(AuthTokenType authTokenType)
    {
        setType( authTokenType );
    }

    public AuthToken(AuthTokenType authTokenType, T value)
    {
        setType( authTokenType ).setValue( value );
    }

    /**
     * setType
     *
     * @param type
     * @return the auth token with type set
     */
    public AuthToken<T> setType( AuthTokenType type )
    {
        mType = type;
        return this;
    }

    /**
     * getType
     *
     * @return the auth token type
     */
    public AuthTokenType getType()
    {
        return mType;
    }

    /**
     * getTypeAsString
     *
     * @return the name of the type as a string
     */
    public String getTypeAsString()
    {
        // Throws NullPointerException if the type was never set.
        return mType.name();
    }

    /**
     * setValue
     *
     * @param value
     * @return the auth token with value set
     */
    public AuthToken<T> setValue( T value )
    {
        mValue = value;
        return this;
    }

    /**
     * getValue
     *
     * @return the auth token value
     */
    public T getValue()
    {
        return mValue;
    }

}
