/*
 * Returns the workflow definitions of the target object's object store as a Vector of converted
 * objects. The store is refreshed with a filter naming WorkflowDefinitions and Tail, plus either
 * the proplist names or Name. Each set member is refreshed if it came back with no properties, and
 * replaced by its tail when it is a relationship. It is then converted using the class name it had
 * before that replacement.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.WorkflowDefinitionSet;
import com.fentanix.api.core.DynamicReferentialContainmentRelationship;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.core.Relationship;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;

import java.util.Iterator;
import java.util.Vector;

/**
 * Business Dictionary impl for MethodImplementation class ZMI_GetWorkflowDefinitions.
 */
public class ZMI_GetWorkflowDefinitions extends MethodImplementation
{
    public ZMI_GetWorkflowDefinitions(Logger log)
    {
        super(log);
    }

    protected String conversionAuthor()
    {
        return "";
    }

    protected int tripsPerCall()
    {
        return 1;
    }

    protected String tripsPerCallComment()
    {
        return "";
    }

    protected int tripsPerResultItem()
    {
        return 0;
    }

    protected String tripsPerResultItemComment()
    {
        return null;
    }

    protected boolean prefersRemoteVenue()
    {
        return false;
    }
    
    protected boolean stronglyPrefersRemoteVenue()
    {
        return false;
    }

    /*
     * Execute the method within the local venue.
     * 
     * @see com.fentanix.wcm.api.impl.MethodImplementation#execute(MiContext)
     */
    protected void execute(MiContext mctx)
    {
        BaseObjectImpl objRef = mctx.getTargetObject();
        if (objRef == null)
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

        // Get the proplist
        Object objArg = mctx.rctx.getNamedParameter("proplist");
        String[] sPropNames = null;
        int iPropLen = 0;
        // A proplist that is not a String[] is ignored, so Name is requested instead.
        if (objArg instanceof String[])
        {
            sPropNames = (String[])objArg;
        }

        ObjectStore daphneOS = null;
        BaseObjectImpl boiOS = (BaseObjectImpl)objRef.getObjectStore();
        daphneOS = (ObjectStore)BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
        // A store that does not convert fails the call with the invalid-parameter error.
        if (daphneOS == null)
        {
            throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
        }
        
        PropertyFilter oPF = new PropertyFilter();
        
        oPF.addIncludeProperty(1, (Long)null, null, "WorkflowDefinitions Tail", null);
        oPF.addIncludeProperty(2, (Long)null, null, "Id", null);
		
        // The assignment inside the condition stores the array length for the loop. Names are
        // joined, each followed by a space, so {"Name", "Title"} gives "Name Title ".
        if ( sPropNames != null && (iPropLen=sPropNames.length) > 0 )
        {
            StringBuffer propsToGet = new StringBuffer();
            for (int index=0; index<iPropLen; index++)
            {
                propsToGet.append(sPropNames[index]+" ");
            }
            oPF.addIncludeProperty(2, (Long)null, null, propsToGet.toString(), null);
        }
        else
        {
            oPF.addIncludeProperty(2, (Long)null, null, "Name", null);
        }
        
        WorkflowDefinitionSet oSet = null;
		daphneOS.refresh(oPF);
		oSet = daphneOS.get_WorkflowDefinitions();
		
		Vector vRetObjs = new Vector();

        Iterator it = oSet.iterator();
        while (it.hasNext())
        {
            IndependentObject oDaphneObj = (IndependentObject)it.next();

            // An object whose property bag is empty is refreshed once with no filter; if it is
            // still empty it is skipped and not added to the result.
            int iSize0 = oDaphneObj.getProperties().size();
            if (iSize0 == 0)
            {
            	oDaphneObj.refresh();
            	iSize0 = oDaphneObj.getProperties().size();
            }
            
            if (iSize0 > 0)
            {
                // The class name is read before the tail swap below, so daphne2buzz receives the
                // relationship's own class name alongside its tail object.
                String sClassName = oDaphneObj.getClassName();
                // Relationship is tested first, so an object that is also one of the other two
                // types takes this branch; any other object is converted as it is.
                if (oDaphneObj instanceof Relationship)
                {
                    Relationship oObj = (Relationship) oDaphneObj;
                    oDaphneObj = oObj.get_Tail();
                }
                else if (oDaphneObj instanceof ReferentialContainmentRelationship)
                {
                    ReferentialContainmentRelationship oObj = (ReferentialContainmentRelationship) oDaphneObj;
                    oDaphneObj = oObj.get_Tail();
                }
                else if (oDaphneObj instanceof DynamicReferentialContainmentRelationship)
                {
                    DynamicReferentialContainmentRelationship oObj = (DynamicReferentialContainmentRelationship) oDaphneObj;
                    oDaphneObj = oObj.get_Tail();
                }
            
                BaseObject oBuzzObj = null;
                oBuzzObj = BdConverter.daphne2buzz(mctx, oDaphneObj, BdConverter.PROPS_CONVENIENT, sClassName);
                // Whatever daphne2buzz returns is added as it is, with no type filter, unlike the
                // typed collections built in the other methods.
                vRetObjs.add(oBuzzObj);
            }
        }
        
        mctx.setResponse(vRetObjs);
        
    }
}
