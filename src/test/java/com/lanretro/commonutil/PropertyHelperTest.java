/*
 * Checks PropertyHelper two ways. First it loads a properties file written into a JUnit temporary
 * directory and reads one key that is present and one that falls back to a default. Then it
 * resolves a name through a system property, with the default returned while the property is
 * unset.
 */
package com.lanretro.commonutil;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertyHelperTest
{
    @Test
    void loadsFromFilePathAndDefaultsMissingKeys(@TempDir Path dir) throws Exception
    {
        Path file = dir.resolve("test.properties");
        Files.writeString(file, "spoc.host=example.test\n");

        PropertyHelper helper = new PropertyHelper();
        helper.setSourceFile(file.toString()).load();

        assertEquals("example.test", helper.get("spoc.host"));
        assertEquals("fallback", helper.get("spoc.missing", "fallback"));
    }

    @Test
    void systemPropertyComesFirstElseDefault()
    {
        String name = "lanretro.test.property";
        assertEquals("fallback", PropertyHelper.getPropertyOrEnvVar(name, "fallback"));
        System.setProperty(name, "from-system");
        try
        {
            assertEquals("from-system", PropertyHelper.getPropertyOrEnvVar(name, "fallback"));
        }
        finally
        {
            // Clearing the property in finally keeps it from leaking into later tests in the same
            // JVM, even when the assertion fails.
            System.clearProperty(name);
        }
    }
}
