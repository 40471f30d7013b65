/*
 * Tests code translation and statistics in TransformerBase through a minimal subclass. translate
 * takes a target field followed by alternating source field names and values, and reads tables of
 * the environment named by system property dm.test.env. Failed translations surface as TRException
 * carrying a TRCode. Statistics collected on a transformer are written through
 * DALegacyInbound.addStatistics and read back from CONVERSION_STATISTICS.
 */
package com.talvobex.pc.dm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talvobex.pc.dm.TestDatabases;
import com.talvobex.pc.dm.data.access.DALegacyInbound;
import com.talvobex.pc.dm.exception.TRCode;
import com.talvobex.pc.dm.exception.TRException;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TransformerBaseTest {

    /**
     * Answers the abstract members with fixed results: no key, no complex children, and
     * nillifyEmpty returns the new value. Only translation and statistics are exercised here.
     */
    private static class Transformer extends TransformerBase {
        @Override
        public String getKey() {
            return null;
        }

        @Override
        public List<String> getComplexChildren() {
            return Collections.emptyList();
        }

        @Override
        public Object nillifyEmpty(Object existingValue, Object newValue) {
            return newValue;
        }
    }

    /**
     * Shared by the translation tests; its environment is set once in selectTestTables.
     */
    private static Transformer _transformer = new Transformer();

    @BeforeClass
    public static void selectTestTables() {
        // setEnvironment is given the property's name, not its value, so the property is set
        // first.
        System.setProperty("dm.test.env", "test");
        _transformer.setEnvironment("dm.test.env");
    }

    @Test
    public void translatesFromTwoSourceFields() {
        // The same State value translates by Country: CA gives ON, US gives XX.
        assertEquals("ON", _transformer.translate("StateCode", "State", "Ontario", "Country", "CA"));
        assertEquals("XX", _transformer.translate("StateCode", "State", "Ontario", "Country", "US"));
    }

    @Test
    public void failuresCarryTheirCodes() {
        // Maine with US has no row, which gives NO_MATCH. Province is not a source column and
        // NoSuchTable has no table, and both give the general code. An odd count of name and value
        // arguments gives the field-count code.
        assertCode(TRCode.CODE_TRANSLATE_NO_MATCH_EXCEPTION, "StateCode", "State", "Maine", "Country", "US");
        assertCode(TRCode.CODE_TRANSLATE_GENERAL_EXCEPTION, "StateCode", "Province", "Ontario");
        assertCode(TRCode.CODE_TRANSLATE_GENERAL_EXCEPTION, "NoSuchTable", "State", "Ontario");
        assertCode(TRCode.INVALID_CODE_TRANSLATE_FIELD_COUNT, "StateCode", "State", "Ontario", "Country");
    }

    @Test
    public void statisticsReachTheStatisticsTable() throws Exception {
        // A new transformer is used so that the shared one collects no statistics. initStatistics
        // is called before anything is added.
        Transformer transformer = new Transformer();
        transformer.initStatistics();
        // Each value type lands in its own column: the String in FIELD_STRING_VALUE, the int in
        // FIELD_INTEGER_VALUE, false as N in FIELD_BOOLEAN_VALUE, and the BigDecimal with its
        // scale kept as 12.50.
        transformer.addStatistic("Insured", "State", "ON");
        transformer.addStatistic("Insured", "Drivers", 2);
        transformer.addStatistic("Insured", "Active", false);
        transformer.addStatistic("Insured", "Premium", new BigDecimal("12.50"));
        // The two increments become one row, entity Vehicle.EntityCount with field EntityCount and
        // integer value 2.
        transformer.incrementEntityCount("Vehicle");
        transformer.incrementEntityCount("Vehicle");

        String staging = TestDatabases.create(TestDatabases.STAGING);
        PropertyHelper helper = TestDatabases.settings(null, staging);
        helper.setPrefix("legacy.inbound.");
        DALegacyInbound inbound = new DALegacyInbound();
        inbound.setConfiguration(helper);
        // Transaction id 7 is written on every statistics row.
        inbound.addStatistics(7, transformer.getStatistics());
        inbound.commit();
        inbound.closeConnection();

        // Ordered by ID, the rows follow the order of addition, with the entity count last.
        assertEquals(Arrays.asList("7|Insured|State|ON|null|null|null", "7|Insured|Drivers|null|2|null|null",
                "7|Insured|Active|null|null|null|N", "7|Insured|Premium|null|null|12.50|null",
                "7|Vehicle.EntityCount|EntityCount|null|2|null|null"),
                TestDatabases.query(staging, "select TRANSACTION_ID, ENTITY_NAME, FIELD_NAME, FIELD_STRING_VALUE,"
                        + " FIELD_INTEGER_VALUE, FIELD_DECIMAL_VALUE, FIELD_BOOLEAN_VALUE from CONVERSION_STATISTICS order by ID"));
    }

    /**
     * Fails unless translate throws a TRException whose code is the expected one.
     */
    private static void assertCode(TRCode code, String target, String... sources) {
        try {
            _transformer.translate(target, sources);
            fail("no exception for " + target);
        } catch (TRException e) {
            assertEquals(code, e.getCode());
        }
    }
}
