/*
 * Checks how PropertyHelper layers its files: the base file alone, then the file chosen by system
 * property gw.pc.env, then the set named by the system property given as the second argument,
 * which wins over the environment value.
 */
package com.talvobex.pc.dm.util;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class PropertyHelperTest {

    @After
    public void clearEnvironment() {
        // Both properties are cleared so that no later test inherits an environment.
        System.clearProperty("gw.pc.env");
        System.clearProperty("dm.test.files");
    }

    @Test
    public void environmentFilesOverrideTheBaseFile() throws Exception {
        // With no environment set, an absent value comes back as an empty string.
        assertEquals("", new PropertyHelper("datamigration").getProperty("CONTROLLER_CLASS"));

        System.setProperty("gw.pc.env", "example");
        PropertyHelper helper = new PropertyHelper("datamigration");
        assertEquals("example.migration.ExampleConversionController", helper.getProperty("CONTROLLER_CLASS"));
        assertEquals("2", helper.getProperty("NUMBER_OF_THREADS"));

        System.setProperty("dm.test.files", "example-files");
        helper = new PropertyHelper("datamigration", "dm.test.files");
        // gw.pc.env is still example here, yet the example-files value 1 replaces that file's 2.
        assertEquals("1", helper.getProperty("NUMBER_OF_THREADS"));
        assertEquals("1000", helper.getProperty("ROW_LIMIT"));
    }
}
