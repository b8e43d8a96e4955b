/*
 * Publishes the target document with a given publish template and an optional options string, and
 * answers with the resulting publish request as an API object. execute checks the target and the
 * template and reads the options, then calls publish on the engine document. It saves the returned
 * engine request with a refresh and hands it to checkAndConvertPublishRequest for the response.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.publishing.PublishTemplate;
import com.fentanix.wcm.api.PublishRequest;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.PublishTemplateImpl;

/**
* Implementation of the publish method for documents
*/
public class ZMI_Publish extends MethodImplementation {
    public ZMI_Publish(Logger logger) {
        super(logger);
    }

    @Override
    protected String conversionAuthor() {
        return "";
    }

    @Override
    protected int tripsPerCall() {
        return 1;
    }

    @Override
    protected String tripsPerCallComment() {
        return "";
    }

    @Override
    protected int tripsPerResultItem() {
        return 0;
    }

    @Override
    protected String tripsPerResultItemComment() {
        return null;
    }

    @Override
    protected boolean prefersRemoteVenue() {
        return false;
    }

    @Override
    protected boolean stronglyPrefersRemoteVenue() {
        return false;
    }

    /**
     * Converts the saved engine request to an API object; a conversion that is not a
     * PublishRequest yields null, and execute sets that null as the response without raising an
     * error.
     */
    private PublishRequest checkAndConvertPublishRequest(MiContext mctx, com.fentanix.api.publishing.PublishRequest dapPR) {
        PublishRequest buzzPR = null;
        BaseObjectImpl boi = BdConverter.daphne2buzz(mctx, dapPR,
                BdConverter.PROPS_CONVENIENT, null);
        if (boi instanceof PublishRequest) {
            buzzPR = (PublishRequest) boi;
        }
        return buzzPR;
    }
    
    @Override
    protected void execute(MiContext mctx) {
        Document srcDoc = null;
        com.fentanix.api.publishing.PublishRequest daphnePR = null;

        BaseObjectImpl objRef = mctx.getTargetObject();
        if (objRef == null) {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }
        EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
        // A target that converts to anything other than a Document is reported as an invalid
        // parameter, not as a server object failure.
        if (eo instanceof Document) {
            srcDoc = (Document) eo;
        } else {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }
        // Only Id and MimeType are loaded on the source document before publish is called.
        srcDoc.refresh(new String[] { "Id", "MimeType" });
 
        Object objArg = mctx.rctx.getNamedParameter("publishTemplate");
        PublishTemplate daphnePT = null;
        // The template must arrive as a PublishTemplateImpl; a missing template or any other type
        // fails as an invalid parameter.
        if (objArg instanceof PublishTemplateImpl) {
            PublishTemplateImpl buzzPT = (PublishTemplateImpl)objArg;
            daphnePT = (PublishTemplate) BdConverter.buzz2daphne(mctx, buzzPT, BdConverter.PROPS_NONE);
        } else {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }

        objArg = mctx.rctx.getNamedParameter("publishOptions");
        String strPO = null;
        // publishOptions is optional: when absent, null is passed to publish, but a non-null value
        // of any type other than String is rejected.
        if (objArg != null) {
            if (objArg instanceof String) {
                strPO = (String) objArg;
            } else {
                throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
            }
        }
        daphnePR = srcDoc.publish(daphnePT, strPO);
        // The request is saved with REFRESH before conversion, so its properties reflect the saved
        // state when the API object is built.
        daphnePR.save(RefreshMode.REFRESH);
        PublishRequest buzzPR = checkAndConvertPublishRequest(mctx, daphnePR);
        mctx.setResponse(buzzPR);
    }
}
