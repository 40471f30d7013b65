package com.talvobex.pc.dm.util;

import com.talvobex.pc.dm.exception.DAException;
import com.talvobex.pc.dm.exception.TRCode;
import com.talvobex.pc.dm.exception.TRException;

import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.bind.ValidationEventHandler;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Class: JAXBWrapper
 * <p/>
 * Purpose: wrapper for JAXB processes
 * <p/>
 */
public class JAXBWrapper {

  /**
   * Namespace base for marshalled elements; marshal appends the package name to it to form the
   * element's namespace URI.
   */
  private static final String _NAMESPACE_BASE = "http://guidewire.com/pc/gx/";
  private static final String _LOG_TAG = JAXBWrapper.class.getSimpleName() + " - ";
  private static final Logger _LOG = MigrationLog.JAXB;

  /**
   * Shared by every instance, one context per class; a concurrent map because several instances or
   * threads may look up and add contexts at once.
   */
  private static final Map<Class<?>, JAXBContext> _contexts = new ConcurrentHashMap<Class<?>, JAXBContext>();

  /**
   * Method: unmarshal
   * <p/>
   * Purpose: unwrap the xml
   * <p/>
   *
   * @param record the xml to unmarshal
   * @param _class class the xml corresponds to
   * @return the object
   * @throws DAException if there is an exception parsing xml
   */
  public Object unmarshal(final String record, final Class<?> _class) throws DAException, TRException {
    if (_LOG.isDebugEnabled()) {
      _LOG.debug(_LOG_TAG + "unmarshal entry");
    }

    Object legacyExtract = null;

    try {
      // The parser reads the characters themselves, so no charset comes between the record and
      // its content; a null record throws NullPointerException here rather than a DAException.
      final Reader reader = new StringReader(record);

      // external entities and DTDs are not resolved
      final XMLInputFactory inputFactory = XMLInputFactory.newInstance();
      inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
      inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
      final XMLStreamReader source = inputFactory.createXMLStreamReader(reader);
      if (_LOG.isDebugEnabled()) {
        _LOG.debug(_LOG_TAG + "unmarshal class  " + _class);
      }

      final JAXBContext context = getContext(_class);

      final Unmarshaller unmarshaller = context.createUnmarshaller();
      // Throwing instead of returning false aborts on any validation event, warnings included, and
      // the caller sees an unchecked exception rather than a DAException.
      unmarshaller.setEventHandler(new ValidationEventHandler() {
        @Override
        public boolean handleEvent(ValidationEvent event) {
          String msg = " ValidationEventHandler linked exception = ";
          msg = msg + event.getLinkedException() + " message = " + event.getMessage() + "\n";
          msg = msg + "ValidationEventHandler class " + event.getLocator().getClass() + "\n";
          msg = msg + "ValidationEventHandler object " + event.getLocator().getObject() + "\n";
          msg = msg + "ValidationEventHandler node " + event.getLocator().getNode() + "\n";
          msg = msg + "ValidationEventHandler column " + event.getLocator().getColumnNumber() + "\n";
          msg = msg + "ValidationEventHandler line " + event.getLocator().getLineNumber() + "\n";
          msg = msg + "ValidationEventHandler offset " + event.getLocator().getOffset() + "\n";
          throw new RuntimeException(msg, event.getLinkedException());
        }
      });

      // Binding by declared type maps the root element to _class whatever the element is named.
      final JAXBElement<?> jaxbElement = unmarshaller.unmarshal(source, _class);

      if (_LOG.isDebugEnabled() && jaxbElement != null) {
        _LOG.debug(_LOG_TAG + "unmarshal successful");
      }

      legacyExtract = jaxbElement.getValue();

      if (_LOG.isDebugEnabled() && legacyExtract != null) {
        _LOG.debug(_LOG_TAG + "unmarshal legacy data " + legacyExtract.getClass().getName());
      }
    } catch (final JAXBException e) {
      final String msg = _LOG_TAG + "unable to unmarshall [" + _class + "]";
      throw new DAException(msg, e);
    } catch (final XMLStreamException e) {
      final String msg = _LOG_TAG + "unable to unmarshall [" + _class + "]";
      throw new DAException(msg, e);
    }

    return legacyExtract;
  }

  /**
   * Method: marshal
   * <p/>
   * Purpose: serialize the object into xml
   * <p/>
   *
   * @param object the object to marshal
   * @param packageName package name appended to the namespace
   * @return the marshaled object
   * @throws DAException if there is an exception creating xml
   */
  public String marshal(final Object object, String packageName) throws DAException, TRException {
    if (_LOG.isDebugEnabled()) {
      _LOG.debug(_LOG_TAG + "marshal entry");
    }

    // marshal always returns a single xml string record
    try {
      // get the jaxb context object
      if (_LOG.isDebugEnabled()) {
        _LOG.debug(_LOG_TAG + "marshal getting jaxb context");
      }
      // A null object fails here with NullPointerException; only the one-argument overload checks
      // for null first.
      final JAXBContext context = getContext(object.getClass());

      // create stringwriter to hold xml document in memory
      final StringWriter out = new StringWriter();

      if (_LOG.isDebugEnabled()) {
        _LOG.debug(_LOG_TAG + "context string " + object.getClass().getPackage().getName());
      }
      // now marshal the object to an xml string
      final Marshaller marshaller = context.createMarshaller();
      // Output is indented across several lines rather than a single line.
      marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
      marshaller.setEventHandler(new ValidationEventHandler() {
        @Override
        public boolean handleEvent(ValidationEvent event) {
          final String msg = "marshal exception occurred: " + event.getMessage();
          throw new RuntimeException(msg, event.getLinkedException());
        }
      });

      if (_LOG.isDebugEnabled()) {
        _LOG.debug(_LOG_TAG + "object.getClass().getSimpleName() " + object.getClass().getSimpleName());
        _LOG.debug(_LOG_TAG + "object.getClass() " + object.getClass().toString());
        _LOG.debug(_LOG_TAG + "object " + object.toString());
      }

      final String simpleName = object.getClass().getSimpleName();

      // The element is named after the class, not read from annotations. Example: class Policy
      // with packageName "a.b" gives the base namespace plus "a.b" and local part "Policy".
      final QName qname = new QName(_NAMESPACE_BASE.concat(packageName), simpleName);
      // Wrapping in JAXBElement lets classes without a root-element annotation be marshalled; the
      // raw cast is needed because getClass() is not typed Class<Object>.
      final JAXBElement<?> element = new JAXBElement<Object>(qname, (Class) object.getClass(), object);

      marshaller.marshal(element, out);

      return out.toString();
    } catch (final JAXBException e) {
      final String msg = _LOG_TAG + "unable to marshal [" + object.getClass() + "]";
      // Logged here as well as thrown, unlike unmarshal failures.
      _LOG.error(msg);
      throw new DAException(msg, e);
    }
  }

  /**
   * Method: marshal
   * <p/>
   * Purpose: serialize the object into xml using default package name
   * <p/>
   *
   * @param object the object to marshal
   * @return the xml string
   * @throws DAException if there is an exception marshalling xml
   */
  public String marshal(final Object object) throws DAException, TRException {
    // Checked before getClass(), which would otherwise throw NullPointerException.
    if (object == null) {
      throw new TRException(TRCode.NULL_JAXB_OBJECT);
    }
    return marshal(object, object.getClass().getPackage().getName());
  }

  /**
   * Method: getContext
   * <p/>
   * Purposes: cache jaxb context
   * <p/>
   *
   * @param c class to get jaxb context for
   * @return the jaxb context
   * @throws JAXBException if there is an exception getting jaxb context
   */
  private JAXBContext getContext(Class<?> c) throws JAXBException {
    if (_LOG.isDebugEnabled()) {
      _LOG.debug(_LOG_TAG + "getContext() class name: " + c.getName());
    }
    // Get and put are separate steps, so two threads can each build a context for the same class;
    // the later put replaces the earlier one and both contexts can be used.
    JAXBContext context = _contexts.get(c);
    if (context == null) {
      context = JAXBContext.newInstance(c);
      _contexts.put(c, context);
    }

    return context;
  }

}
