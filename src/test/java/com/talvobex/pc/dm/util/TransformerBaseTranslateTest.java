package com.talvobex.pc.dm.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.talvobex.pc.dm.exception.TRCode;
import com.talvobex.pc.dm.exception.TRException;

import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TransformerBaseTranslateTest {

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

    private static Transformer _transformer = new Transformer();

    @BeforeClass
    public static void selectTestTables() {
        System.setProperty("dm.test.env", "test");
        _transformer.setEnvironment("dm.test.env");
    }

    @Test
    public void translatesFromTwoSourceFields() {
        assertEquals("ON", _transformer.translate("StateCode", "State", "Ontario", "Country", "CA"));
        assertEquals("XX", _transformer.translate("StateCode", "State", "Ontario", "Country", "US"));
    }

    @Test
    public void failuresCarryTheirCodes() {
        assertCode(TRCode.CODE_TRANSLATE_NO_MATCH_EXCEPTION, "StateCode", "State", "Maine", "Country", "US");
        assertCode(TRCode.CODE_TRANSLATE_GENERAL_EXCEPTION, "StateCode", "Province", "Ontario");
        assertCode(TRCode.CODE_TRANSLATE_GENERAL_EXCEPTION, "NoSuchTable", "State", "Ontario");
        assertCode(TRCode.INVALID_CODE_TRANSLATE_FIELD_COUNT, "StateCode", "State", "Ontario", "Country");
    }

    private static void assertCode(TRCode code, String target, String... sources) {
        try {
            _transformer.translate(target, sources);
            fail("no exception for " + target);
        } catch (TRException e) {
            assertEquals(code, e.getCode());
        }
    }
}
