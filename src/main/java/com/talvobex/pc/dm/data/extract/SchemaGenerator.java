/*
 * Builds an XML Schema document from per-table column metadata and foreign key lists, starting
 * from one table. The public entry adds an optional JAXB package binding and an optional wrapping
 * root element, then calls the recursive generator. The recursive generator writes an element for
 * the table, with one child per column and a nested repeatable element per foreign key. Recursion
 * stops through a CyclicCheck that lives on the instance. Both the check and the dom4j document
 * persist across calls, so a second generate on the same object appends to the same schema and
 * skips references already expanded.
 */
package com.talvobex.pc.dm.data.extract;

import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.util.Extract;

import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * A class to generate the binding schema (XSD) from the column and foreign key metadata.
 * 
 */
public class SchemaGenerator {

    private static final Namespace _JAXB_NS = new Namespace("jaxb", "http://java.sun.com/xml/ns/jaxb");
    private static final Namespace _XSD_NS = new Namespace("xsd", "http://www.w3.org/2001/XMLSchema");

    private final String _xsdPackage;

    private Map<String, Map<String,Column>> _columns;
    /**
     * Shared by every recursive call, so each table and column reference is expanded at most once
     * per generator.
     */
    private CyclicCheck _cyclicCheck = new CyclicCheck();
    private Map<String, List<ForeignKey>> _foreignKeys;
    private boolean _useDatabaseForeignKeys;
    /**
     * Every generate call adds to this one document. The text returned is always the whole
     * document, not just the part added by that call.
     */
    private Document _document = DocumentHelper.createDocument();
    private Element _root;


    @SuppressWarnings("unchecked")
    protected SchemaGenerator(Map<String, Map<String, Column>> columns, Map<String, List<ForeignKey>> foreignKeys, String xsdPackage, boolean useDatabaseForeignKeys) {
        _columns = columns;
        _foreignKeys = foreignKeys;
        _useDatabaseForeignKeys = useDatabaseForeignKeys;
        _xsdPackage = xsdPackage;

        // The schema root is created here, so only the generate calls add content to it.
        _root = _document.addElement(new QName("schema", _XSD_NS));
        _root.addAttribute(new QName("version", _JAXB_NS), "2.1");
    }

    protected String generate(String table, String rootElement) throws DAException {

        Element element;

        // The package binding is added only when a package name is given. An empty or null name
        // leaves the schema without annotation.
        if (StringUtils.isNotEmpty(_xsdPackage)) {
            element = _root.addElement(new QName("annotation", _XSD_NS));
            element = element.addElement(new QName("appinfo", _XSD_NS));
            element = element.addElement(new QName("schemaBindings", _JAXB_NS));
            element = element.addElement(new QName("package", _JAXB_NS));
            element.addAttribute("name", _xsdPackage);
        }

        // With a root element name, the starting table's element is nested inside that element's
        // complexType sequence. Otherwise it sits directly under the schema root.
        if (StringUtils.isNotEmpty(rootElement)) {
            element = _root.addElement(new QName("element", _XSD_NS));
            element.addAttribute("name", rootElement);
            element = element.addElement(new QName("complexType", _XSD_NS));
            element = element.addElement(new QName("sequence", _XSD_NS));
            return generate(table, table, null, false, element);
        } else {
            return generate(table, table, null, false, _root);
        }
    }


    @SuppressWarnings("unchecked")
    private String generate(String table, String elementName, String parentTable, boolean unbounded, Element element) throws DAException {

        Map<String, Column> columns = _columns.get(table);
        List<ForeignKey> foreignKeys = _foreignKeys.get(table);

        TreeSet<XSDField> fields = new TreeSet<XSDField>();

        // First generate the list of foreign keys for the table
        if (foreignKeys != null) {
            for (ForeignKey fk : foreignKeys) {
                // File-sourced keys are always used. Keys read from the database are used only
                // when the useDatabaseForeignKeys flag is set.
                if (_useDatabaseForeignKeys || fk.getSource() == ForeignKey.SOURCE.FILE) {
                    XSDField xsdField = new XSDField();
                    xsdField._name = fk.getXMLColumnName();
                    xsdField._foreignKey = fk;
                    fields.add(xsdField);
                }
            }
        }

        // Generate the list of columns for the schema
        if (columns != null) {
            for (Column column : columns.values()) {
                XSDField xsdField = new XSDField();
                xsdField._name = column.getName();
                xsdField._dataType = Extract.getDatatype(column);
                // Comparison is by name only, so for example a column POLICY_ID is skipped when an
                // OUT key already produced a field named POLICY_ID.
                if (!fields.contains(xsdField)) {
                    fields.add(xsdField);
                }
            }
        }

        // Write out the XSD
        element = element.addElement(new QName("element", _XSD_NS));

        // Only nested foreign key elements are marked as optional and repeatable; the top-level
        // table element gets neither attribute.
        if (unbounded) {
            element.addAttribute("minOccurs", "0");
            element.addAttribute("maxOccurs", "unbounded");
        }
        
        element.addAttribute("name", elementName);

        element = element.addElement(new QName("complexType", _XSD_NS));
        element = element.addElement(new QName("sequence", _XSD_NS));

        for (XSDField field : fields) {
            if (field._foreignKey != null) {
                // A reference judged to be a loop is left out entirely, with no placeholder
                // element.
                if (!_cyclicCheck.isLoop(table, field._foreignKey, parentTable)) {
                    ForeignKey fk = field._foreignKey;
                    // Recurses into the other table, naming the element after the key's XML column
                    // name and passing this table as the parent. The returned string is ignored
                    // because the nested content is already added to the shared document.
                    generate(fk.getTable(), fk.getXMLColumnName(), table, true, element);
                } 
            } else {
                Element child = element.addElement(new QName("element", _XSD_NS));
                child.addAttribute("name", field._name);
                child.addAttribute("type", field._dataType);
                child.addAttribute("minOccurs", "0");
                child.addAttribute("maxOccurs", "1");
            }
        }

        // Serialises the entire shared document, including content from any earlier calls.
        return _document.asXML();
    }


    /**
     * A field of the generated element, either a plain column with a data type or a nested foreign
     * key. Equality, hashing and ordering use only the name, so a TreeSet keeps one field per
     * name.
     */
    private static class XSDField implements Comparable<XSDField> {
        private String _name;
        private ForeignKey _foreignKey;
        private String _dataType;

        public boolean equals(Object obj) {
            return (obj instanceof XSDField ? ((XSDField)obj)._name.equals(_name) : false);
        }

        public int hashCode() {
            return _name.hashCode();
        }

        public int compareTo(XSDField field) {
            return _name.compareTo(field._name);
        }
    }
}
