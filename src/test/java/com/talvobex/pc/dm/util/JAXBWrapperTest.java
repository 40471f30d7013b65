/*
 * Checks that unmarshal reads the record from its characters, so the ISO-8859-1 named in the XML
 * declaration does not change how ü is decoded.
 */
package com.talvobex.pc.dm.util;

import static org.junit.Assert.assertEquals;

import javax.xml.bind.annotation.XmlValue;

import org.junit.Test;

public class JAXBWrapperTest {

    public static class Name {
        @XmlValue
        public String _value;
    }

    @Test
    public void unmarshalReadsTheCharactersOfTheRecordWhateverItDeclares() throws Exception {
        Object name = new JAXBWrapper().unmarshal("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><Name>M\u00fcller</Name>", Name.class);
        assertEquals("M\u00fcller", ((Name) name)._value);
    }
}
