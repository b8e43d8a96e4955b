package com.fentanix.wcm.apps.client.search.ui;

import filenet.vw.toolkit.utils.datatransfer.IVWCBData;

import java.awt.datatransfer.DataFlavor;

/**
 * Clipboard payload that carries XML text under the "text/xml; charset=unicode" flavor.
 */
public class WcmPasteXML implements IVWCBData {

    public static final DataFlavor PASTEXML_DATAFLAVOR = new DataFlavor("text/xml; charset=unicode", "pastexml");

    /**
     * Buffer holding the XML content to be pasted to the clipboard.
     */
    protected StringBuffer m_xmlStringBuf;

    /**
     * Creates an empty instance; the content is added by passing an XML
     * formatted string to setContent.
     */
    public WcmPasteXML() {
        super();
        m_xmlStringBuf = new StringBuffer("");
    }

    public void setContent(String content) {
        // Content accumulates: each non-empty call appends, so a second call adds to the first
        // instead of replacing it. A null argument throws.
        if (content.length() == 0) {
            return;
        }
        m_xmlStringBuf.append(content);
    }

    public String getContent() {
        return toString();
    }

    @Override
    public String toString() {
        return m_xmlStringBuf.toString();
    }

    public DataFlavor getDataFlavor() {

        return PASTEXML_DATAFLAVOR;
    }
}
