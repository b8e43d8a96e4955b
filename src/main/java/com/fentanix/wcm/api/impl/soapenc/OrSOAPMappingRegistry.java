package com.fentanix.wcm.api.impl.soapenc;

import org.apache.soap.encoding.SOAPMappingRegistry;
import org.apache.soap.util.xml.Deserializer;
import org.apache.soap.util.xml.QName;
import org.apache.soap.util.xml.Serializer;
import org.apache.soap.util.xml.XMLJavaMappingRegistry;

import com.fentanix.wcm.api.impl.SerializationContext;

/**
 * Mapping registry that hands every type to the shared AsSerializer, with access to the parent registry for the
 * default serialization mechanism.
 */
public final class OrSOAPMappingRegistry extends SOAPMappingRegistry
{

    /** Maps a class to its XML element type, falling back to the parent registry. */
    public QName queryElementType(Class cls, String encodingStyleURI)
    {
        // Classes AsSerializer has no name for (null) go to the parent. The parent must be an
        // XMLJavaMappingRegistry or the cast fails.
        QName q = AsSerializer.classToQName(cls);
        if (q == null)
            q = ((XMLJavaMappingRegistry) getParent()).queryElementType(cls, encodingStyleURI);
        return q;
    }

    SerializationContext sctx = new SerializationContext();

    /**
     * Find a deserializer for a given XML type, Java type, and Java class. This is for the default serialization
     * mechanism.
     * 
     * @return the parent registry's deserializer.
     */
    protected Deserializer queryNonBuzzDeserializer(QName xmlType, String encodingStyleURI)
        throws IllegalArgumentException
    {
        // Asks the parent directly, because this registry's own queryDeserializer ignores its
        // arguments and always returns the AsSerializer.
        XMLJavaMappingRegistry reg = (XMLJavaMappingRegistry) getParent();
        return reg.queryDeserializer(xmlType, encodingStyleURI);
    }


    /**
     * One static instance shared by every registry of this class and by every type.
     */
    private static AsSerializer oneStopShopping = new AsSerializer();

    /**
     * Find a deserializer for a given XML type, Java type, and Java class.
     */
    public Deserializer queryDeserializer(QName xmlType, String encodingStyleURI) throws IllegalArgumentException
    {
        // Every type is handled by the shared AsSerializer
        return oneStopShopping;
    }


    /**
     * Find a serializer for a given XML type, Java type, and Java class. This is for the default serialization
     * mechanism.
     */
    protected Serializer queryNonBuzzSerializer(Class javaType, String encodingStyleURI) throws IllegalArgumentException
    {
        // Asks the parent directly, because this registry's own querySerializer always returns the
        // AsSerializer.
        XMLJavaMappingRegistry reg = (XMLJavaMappingRegistry) getParent();
        return reg.querySerializer(javaType, encodingStyleURI);
    }


    /**
     * Find a serializer for a given XML type, Java type, and Java class.
     */
    public Serializer querySerializer(Class javaType, String encodingStyleURI) throws IllegalArgumentException
    {
        // Every type is handled by the shared AsSerializer
        return oneStopShopping;
    }

}
