// Part of the stand-in for the content repository server's client API: a content element whose
// bytes are kept in memory with its MIME type.
package com.fentanix.apiimpl.core;

import com.fentanix.api.core.ContentTransfer;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ContentTransferImpl extends EngineObjectImpl implements ContentTransfer {

    public InputStream accessContentStream() {
        byte[] content = (byte[]) rec.values.get("Content");
        return new ByteArrayInputStream(content == null ? new byte[0] : content);
    }

    public void setCaptureSource(InputStream stream) {
        byte[] content = Engine.readAll(stream);
        rec.values.put("Content", content);
        rec.values.put("ContentSize", new Double(content.length));
    }
}
