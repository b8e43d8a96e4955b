package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.admin.Choice;
import com.fentanix.api.collection.ChoiceListSet;
import com.fentanix.api.constants.ChoiceType;
import com.fentanix.api.core.Factory;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.wcm.api.ChoiceList;
import com.fentanix.wcm.api.ChoiceLists;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ChoiceImpl;
import com.fentanix.wcm.api.impl.ChoiceListImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.ObjectStoreImpl;

import java.util.Iterator;
import java.util.Vector;

/**
 * bd implementation that fetches the choice lists of an object store,
 * or the choice lists with the given ids.
 */
public class ZMI_GetCVLValues extends MethodImplementation
{
    public ZMI_GetCVLValues(Logger logger1)
    {
        super(logger1);
    }

   /* (non-Javadoc)
     * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#conversionAuthor()
     */
    protected String conversionAuthor()
    {
        return "dev";
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#tripsPerCall()
     */
    protected int tripsPerCall()
    {
        return 1;
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#tripsPerCallComment()
     */
    protected String tripsPerCallComment()
    {
        return "";
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#tripsPerResultItem()
     */
    protected int tripsPerResultItem()
    {
        return 0;
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#tripsPerResultItemComment()
     */
    protected String tripsPerResultItemComment()
    {
        return null;
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#prefersRemoteVenue()
     */
    protected boolean prefersRemoteVenue()
    {
        return false;
    }

    /* (non-Javadoc)
     * @see com.fentanix.wcm.api.impl.bd.SourcedImplementation#stronglyPrefersRemoteVenue()
     */
    protected boolean stronglyPrefersRemoteVenue()
    {
        return false;
    }
    
	/**
	 * Only Id is converted. A result that is not a ChoiceList yields null.
	 */
	private ChoiceList makeBuzzChoiceList(com.fentanix.api.admin.ChoiceList daphneCL, MiContext mctx)
	{
		String[] strPropsToConvert = new String[1];
		strPropsToConvert[0] = "Id";
		BaseObjectImpl boiCL = BdConverter.daphne2buzz(mctx, daphneCL, strPropsToConvert, null);
		if (! (boiCL instanceof ChoiceList))
			return null;
		ChoiceList buzzCL = (ChoiceList) boiCL;
		return buzzCL;
	}
	/**
	 * A mid-node Choice has no choice-list object of its own. A ChoiceList is therefore built by
	 * hand, named after the choice, on the choice's object store, or on a null store when it has
	 * none.
	 */
	private ChoiceList makeBuzzChoiceList(Choice daphneCL, MiContext mctx)
	{
		ObjectStore buzzOS = null;
		com.fentanix.api.core.ObjectStore dapOS = daphneCL.getObjectStore();
		if (dapOS != null)
		{
			BaseObjectImpl boiTemp = BdConverter.daphne2buzz(mctx, dapOS, BdConverter.PROPS_CONVENIENT, null);
			buzzOS = (ObjectStoreImpl) boiTemp;
		}
		
		// Now we can create the choicelist.
		BaseObjectImpl boi = new BaseObjectImpl(daphneCL.get_Name(), "ChoiceList", 1026, buzzOS, null, null);
		// Turn it into the specific ChoiceList type.
		boi = (BaseObjectImpl) boi.asSpecificJavaType(null);
		ChoiceList buzzCL = (ChoiceList) boi;
		return buzzCL;
	}
	/**
	 * iDepth limits how many nested sublists are built below this list. Each mid-node level calls
	 * back with iDepth - 1, and sublists are added only while iDepth is not 0. execute passes
	 * depth - 1: depth 2 gives the top list plus one nested level, and depth 1 gives the top list
	 * with no sublists.
	 */
	private ChoiceList daphne2buzzChoiceList(Object daphneCL, MiContext mctx, int iDepth)
	{
		ChoiceList buzzCL = null;
		com.fentanix.api.collection.ChoiceList clVals = null;
		if (daphneCL instanceof com.fentanix.api.admin.ChoiceList)
		{
			com.fentanix.api.admin.ChoiceList adminList = (com.fentanix.api.admin.ChoiceList) daphneCL;
			buzzCL = makeBuzzChoiceList(adminList, mctx);
			clVals = adminList.get_ChoiceValues();
		}
		else if (daphneCL instanceof Choice)
		{
			Choice choiceList = (Choice) daphneCL;
			buzzCL = makeBuzzChoiceList(choiceList, mctx);
			clVals = choiceList.get_ChoiceValues();
		}
		Vector vInternalChoices = new Vector();
		Iterator iVals = clVals.iterator();
		while (iVals.hasNext())
		{
			// ...create an internal representation for each one
			// and add to the array the buzzCL will use...
			Choice ch = (Choice) iVals.next();
			String chName  = ch.get_Name();
			String chLabel = ch.get_DisplayName();
			ChoiceType chType = ch.get_ChoiceType();
			Object chVal = null;
			// 0: integer choice, 1: string choice
			if (chType.getValue() == 0)
			{
				chVal = ch.get_ChoiceIntegerValue();
			}
			else if (chType.getValue() == 1)
			{
				chVal = ch.get_ChoiceStringValue();
			}
			com.fentanix.wcm.api.Choice buzzChoice = new ChoiceImpl(chName, chLabel, chType.getValue(), chVal);
		    if (ch.get_ChoiceType() == ChoiceType.MIDNODE_INTEGER || ch.get_ChoiceType() == ChoiceType.MIDNODE_STRING)
		    {
		    	// The test is != 0, not > 0, so a negative iDepth never stops the recursion. An
		    	// unset or zero depth (-1 here) therefore expands every nested level the fetched
		    	// data contains.
		    	if (iDepth != 0)
		    	{
		    		ChoiceList buzzSubList = daphne2buzzChoiceList(ch, mctx, iDepth - 1);
		    		((ChoiceImpl) buzzChoice).setChoiceList(buzzSubList);
		    	}
		    }
			vInternalChoices.add(buzzChoice);
		}
		((ChoiceListImpl) buzzCL).internalSetChoices(vInternalChoices);
		return buzzCL;		
	}
    protected void execute(MiContext mctx)
    {
    	// Get the object from which this call was made to get the object store and session info
    	BaseObjectImpl objRef = mctx.getTargetObject();
    	if (objRef == null)
    	{
    		throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
    	}
    	
    	// Get the cvlids parameter.
    	Object objArg = null;
    	// cvlids is optional. A value that is not a Vector, or an empty Vector, means every choice
    	// list of the object store is returned.
    	objArg = mctx.rctx.getNamedParameter("cvlids");
    	Vector vCVLIds = null;
    	if (objArg instanceof Vector)
    	{
    		vCVLIds = (Vector) objArg;
    	}
    	
    	// Get the depth parameter
    	objArg = mctx.rctx.getNamedParameter("depth");
    	int iDepth = 0;
    	if (objArg instanceof Integer)
    	{
    		iDepth = ((Integer) objArg).intValue();
    	}
    	

    	// Convert the current object store to Daphne.
    	com.fentanix.api.core.ObjectStore daphneOS = null;
    	
    	BaseObjectImpl boiOS = (BaseObjectImpl) objRef.getObjectStore();
    	
    	// Get the Daphne OBJECT STORE that is the binding for this object, and use that from now on.
		daphneOS = (com.fentanix.api.core.ObjectStore) BdConverter.buzz2daphne(mctx, boiOS, BdConverter.PROPS_NONE);
		if (daphneOS == null)
		{
			throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
		}
		
		// Fetch depth for the filter: depth when positive, otherwise 20. Listing the whole store
		// adds a level for ChoiceLists, so depth 3 becomes 4. This depth is separate from the
		// conversion limit passed as iDepth - 1.
		int iMaxRecursion = 0;
		if (iDepth > 0)
			iMaxRecursion = iDepth;
		else
			iMaxRecursion = 20;
		PropertyFilter oPF = new PropertyFilter();
		if (vCVLIds != null && vCVLIds.size() != 0)
		{
			// There is nothing to add to the filter in this case...
		}
		else
		{
			// Get the Choice Lists from the Obj Store
			oPF.addIncludeProperty(0, null, null, "ChoiceLists", null);
			// Additionally, now we need to go one level deeper to get the Choices for each list.
			iMaxRecursion++;
		}
		// Every choice field is included at the same maximum depth so that nested choices carry
		// values and names at each level.
		oPF.addIncludeProperty(iMaxRecursion, null, null, "Id", null);
		oPF.addIncludeProperty(iMaxRecursion, null, null, "ChoiceValues", null);
		oPF.addIncludeProperty(iMaxRecursion, null, null, "ChoiceStringValue", null);
		oPF.addIncludeProperty(iMaxRecursion, null, null, "ChoiceIntegerValue", null);
		oPF.addIncludeProperty(iMaxRecursion, null, null, "Name", null);
		oPF.addIncludeProperty(iMaxRecursion, null, null, "DisplayName", null);
		oPF.addIncludeProperty(iMaxRecursion, null, null, "ChoiceType", null);
		
		ChoiceLists buzzChoiceLists =
			(ChoiceLists) ObjectFactory.getCollection(ChoiceLists.class);
		Id cvlId = null;
		if (vCVLIds != null && vCVLIds.size() != 0)
		{
			// Fetch the individual choicelists using the property filter.
			Iterator it = vCVLIds.iterator();
			while (it.hasNext())
			{
				String strCVLId = (String) it.next();
				// Any failure for one entry is swallowed and that entry is skipped. This covers a
				// non-String element, an unparseable Id or a failed fetch. The result may
				// therefore hold fewer lists than ids given.
				try {
					cvlId = new Id(strCVLId);
					com.fentanix.api.admin.ChoiceList daphneCL = Factory.ChoiceList.fetchInstance(daphneOS, cvlId, oPF);
					ChoiceList buzzCL = daphne2buzzChoiceList(daphneCL, mctx, iDepth - 1);
					buzzChoiceLists.add(buzzCL);
				}
				catch (Exception e)
				{
					// Continue with the next cvlId.
				}
			}
		}
		else
		{
			// Refresh the Object Store and add the given attributes and dependents according to the Property Filter.
	    	daphneOS.refresh(oPF);
			// After the refresh, doing our get_ChoiceLists will succeed.
			ChoiceListSet choiceLists = daphneOS.get_ChoiceLists();
			//Convert the choice lists to Buzz.
			Iterator it = choiceLists.iterator();
			while (it.hasNext())
			{
				com.fentanix.api.admin.ChoiceList daphneCL = (com.fentanix.api.admin.ChoiceList) it.next();
				ChoiceList buzzCL = daphne2buzzChoiceList(daphneCL, mctx, iDepth - 1);
				buzzChoiceLists.add(buzzCL);
			}
		}

		mctx.setResponse(buzzChoiceLists);
    }
}
