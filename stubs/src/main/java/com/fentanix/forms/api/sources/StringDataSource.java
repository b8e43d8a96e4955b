// Part of the forms product stand-in: a data source read from form data XML handed over as a string.
package com.fentanix.forms.api.sources;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

class StringDataSource extends DataSource
{
    private Element formData;

    StringDataSource(String content) throws Exception
    {
        formData = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(content))).getDocumentElement();
    }

    public Element getFormData()
    {
        return formData;
    }
}
