/*
 * Reads key/value settings from a properties file, looked up first on the classpath and then as a
 * filesystem path, and returns them by key with optional defaults. setSourceFile must come before
 * load. load adds the file's entries to those already held, so clear is needed to drop an earlier
 * file's values. A static helper resolves a name from system properties, then environment
 * variables, then a default.
 */
package com.lanretro.commonutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PropertyHelper
{
    private static Logger logger = LoggerFactory.getLogger(PropertyHelper.class);

    /**
     * Properties container
     *
     */
    private Properties mProperties = new Properties();

    /**
     * Classpath resource name or file path; null until setSourceFile is called.
     */
    private String mSourceFile;

    public String get(String propertyName)
    {
        return get(propertyName, null);
    }

    /**
     * Returns defaultValue when the key is absent from every file loaded since the last clear.
     */
    public String get(String propertyName, String defaultValue)
    {
        if (mProperties != null)
        {
            return mProperties.getProperty(propertyName, defaultValue);
        }

        return defaultValue;
    }

    public PropertyHelper setSourceFile(String sourceFile)
    {
        mSourceFile = sourceFile;
        return this;
    }

    /**
     * load() - load up the properties file so we can read them.
     */
    public void load()
    {
        try
        {
            // NullPointerException is not an IOException, so it escapes the catch below and
            // reaches the caller.
            if (mSourceFile == null)
            {
                throw new NullPointerException("Use PropertyHelper.setSourceFile first!");
            }

            InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(mSourceFile);
            if (inputStream == null)
            {
                // check the file directly, perhaps its path was given
                // along with the source file
                File file = new File(mSourceFile);
                // A missing file is logged as unable to locate and an unreadable one as unable to
                // read; either way the held properties stay as they were.
                if (file.exists() && file.canRead())
                {
                    inputStream = new FileInputStream(file);
                }
                else
                {
                    logger.error("PropertyHelper.load unable to " + (file.exists() ? "read" : "locate") + " file: " + mSourceFile);
                    return;
                }
            }

            logger.info("PropertyHelper.load reading properties: " + mSourceFile);
            if (inputStream != null)
            {
                try
                {
                    // Keys repeated from an earlier file are overwritten; other keys remain.
                    mProperties.load(inputStream);
                }
                finally
                {
                    inputStream.close();
                }
            }
            logger.info("PropertyHelper.load done reading properties");
        }
        catch (IOException ex)
        {
            // IO errors are logged and not rethrown, so a failed load shows only as absent keys.
            logger.error("PropertyHelper caught IOException on properties[ " + mSourceFile + " ], " + "exception[ " + ex.getMessage() + " ]");
        }
    }

    public void clear()
    {
        mProperties.clear();
    }

    public static String getPropertyOrEnvVar(String name)
    {
        return getPropertyOrEnvVar(name, null);
    }

    public static String getPropertyOrEnvVar(String name, String defaultValue)
    {
        // A system property wins over an environment variable of the same name.
        String value = System.getProperty(name);
        if (value == null)
        {
            value = System.getenv(name);
        }
        if (value == null)
        {
            logger.warn("PropertyHelper.getPropertyOrEnvVar[ " + name + " ] using default value: " + defaultValue);
            value = defaultValue;
        }
        return value;
    }

}
