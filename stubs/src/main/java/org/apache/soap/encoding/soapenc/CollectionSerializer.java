package org.apache.soap.encoding.soapenc;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import org.apache.soap.rpc.SOAPContext;
import org.apache.soap.util.xml.NSStack;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;

/**
 * Stands in for the collection serializer of the repackaged SOAP library the client API
 * implementation was built with; the served SOAP library has none. Any Collection is handed on to
 * the served VectorSerializer as an Enumeration of its items, and collections are read back as a
 * Vector, as VectorSerializer reads them.
 */
public class CollectionSerializer extends VectorSerializer
{
    public void marshall(String inScopeEncStyle, Class javaType, Object src, Object context,
            Writer sink, NSStack nsStack, XMLJavaMappingRegistry xjmr, SOAPContext ctx)
        throws IllegalArgumentException, IOException
    {
        if (src instanceof Collection && !(src instanceof Vector))
            src = Collections.enumeration((Collection) src);
        super.marshall(inScopeEncStyle, javaType, src, context, sink, nsStack, xjmr, ctx);
    }
}
