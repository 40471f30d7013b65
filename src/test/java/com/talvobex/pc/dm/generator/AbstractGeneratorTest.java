/*
 * Checks that getGenericType returns a class even when a field's type argument is not a plain
 * class: JAXBElement<String> gives JAXBElement, and the wildcard ? extends Number gives its bound,
 * Number.
 */
package com.talvobex.pc.dm.generator;

import static org.junit.Assert.assertEquals;

import java.util.List;

import javax.xml.bind.JAXBElement;

import org.junit.Test;

public class AbstractGeneratorTest {

    /**
     * Read only by reflection through getDeclaredField.
     */
    List<JAXBElement<String>> _wrapped;
    List<? extends Number> _bounded;

    @Test
    public void typeArgumentsThatAreNotClassesGiveTheirClass() throws Exception {
        AbstractGenerator generator = new AbstractGenerator();
        assertEquals(JAXBElement.class, generator.getGenericType(getClass().getDeclaredField("_wrapped")));
        assertEquals(Number.class, generator.getGenericType(getClass().getDeclaredField("_bounded")));
    }
}
