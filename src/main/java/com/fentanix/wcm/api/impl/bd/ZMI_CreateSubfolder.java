/*
 * Creates a subfolder under the call's target folder and, unless results are discarded, returns
 * the new folder as the response. It reads four named parameters: "properties", "permissions",
 * "Name" and "classid". Only "Name" is required, and it must not contain any of nine reserved path
 * characters. The target is converted to a Daphne Folder, and the new folder is created in the
 * same object store with the given class or, if none is given, the parent's class. Properties,
 * name, parent and permissions are applied in that order before a single save without refresh.
 */
package com.fentanix.wcm.api.impl.bd;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.wcm.api.Properties;
import com.fentanix.wcm.api.impl.BaseObjectImpl;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.Logger;
import com.fentanix.wcm.api.impl.PropertyCache;

import java.util.Vector;

public class ZMI_CreateSubfolder extends MethodImplementation
{

/**
 * Constructor
 * @param logger
 */
public ZMI_CreateSubfolder(Logger logger)
{
   super(logger);
}


protected String conversionAuthor()
{
   return "jl";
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




/**
 * Property filter used to prefetch properties to satisfy data requirements
 */
private static final PropertyFilter FLDR_PF = new PropertyFilter();
/**
 * Built once per class load. It fetches the ClassDescription property at recursion depth 1, which
 * execute uses only when no classid is supplied, so that the parent's class name can be read.
 */
static
   {
   FLDR_PF.addIncludeProperty(1, null, null, "ClassDescription", null);
   FLDR_PF.setMaxRecursion(1);
   }


/**
 * @param mctx
 */
protected void execute(MiContext mctx)
{
   BaseObjectImpl objRef = mctx.getTargetObject();
   // A target object is required; without one the call fails with invalidParameter in the
   // session's locale.
   if (objRef == null) throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());

   // Properties properties
   boolean bPropertiesSupplied = true;
   Object objArg = mctx.rctx.getNamedParameter("properties");
   // Any value that is not a Properties, including null, counts as absent, and no properties are
   // copied.
   if (objArg instanceof Properties == false) bPropertiesSupplied = false;

   // @todo
   // valid values for class defend against unsupported classes
   
   Properties buzzProps = null;
   if (bPropertiesSupplied)
   {
      buzzProps = PropertyCache.deprecatedPropertiesParameterHack((Properties)objArg);
   }
   
   
   // Vector permissions
   boolean bPermissionsSupplied = true;
   objArg = mctx.rctx.getNamedParameter("permissions");
   // Permissions must arrive as a Vector; any other value is ignored and no explicit permission
   // list is set.
   if (objArg instanceof Vector == false) bPermissionsSupplied = false;

   Vector buzzPerms = null;
   if (bPermissionsSupplied)
   {
      buzzPerms = (Vector)objArg;
   }
   
   
   
   // String Name
   boolean bNameSupplied = true;
   objArg = mctx.rctx.getNamedParameter("Name");
   // "Name" is mandatory and must be a String; otherwise the call fails here, before any
   // repository work.
   if (objArg instanceof String == false) bNameSupplied = false;

   String strFldName = null;
   if (bNameSupplied)
   {
      strFldName = (String)objArg;
   } else
   {
      throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
   }
   
   final String illegal= "\\/:*?\"<>|";
   // check for all occurrences
   for (int i=0; i<illegal.length(); i++)
   {
      char illegalChar= illegal.charAt(i);
      if (strFldName.indexOf(illegalChar) >= 0)
      {
         throw ExceptionUtil.invalidCharacters(mctx.rctx.getSessionForCredentials().getLocale());
      }
   }
      
   // String ClassId
   boolean bClassSupplied = true;
   objArg = mctx.rctx.getNamedParameter("classid");
   // The class id is optional; a missing or non-String value leaves it null, which triggers the
   // class lookup on the parent below.
   if (objArg instanceof String == false) bClassSupplied = false;
   
   String strFldClass = null;
   if (bClassSupplied)
   {
      strFldClass = (String)objArg;
   }

   
   // Ok ready
   // convert to Daphne
   EngineObject eo = BdConverter.buzz2daphne(mctx, objRef, BdConverter.PROPS_NONE);
   
   // Only a folder target is accepted; a target that converts to anything else fails with
   // invalidParameter.
   if (eo instanceof Folder == false) throw ExceptionUtil.invalidParameter(mctx.rctx.getSessionForCredentials().getLocale());
   Folder fldParent = (Folder)eo;
   
   // get class if not supplied
   if (strFldClass == null)
   {
      // The refresh with FLDR_PF must come before getClassName, so that the new folder inherits
      // the parent's class.
      fldParent.refresh(FLDR_PF);
      strFldClass = fldParent.getClassName();
   }
   
   // The object store comes from the Buzz target and is converted too, so the subfolder is created
   // in the same store as its parent.
   ObjectStore daphneOS = (ObjectStore)(BdConverter.buzz2daphne(mctx, (BaseObjectImpl)objRef.getObjectStore(), BdConverter.PROPS_NONE));
   Folder subFld = Factory.Folder.createInstance(daphneOS, strFldClass);


   // Set the properties
   if (buzzProps != null)
   {
      // A supplied but empty Properties skips the conversion.
      if (buzzProps.size() > 0)
      {
         BdConverter.buzz2daphneProps(mctx, buzzProps, subFld, daphneOS);
      }
   }
   
   // Name and parent are set after the property copy, so they are applied last.
   subFld.set_FolderName(strFldName);
   subFld.set_Parent(fldParent);
   
   // Set permissions
   if (buzzPerms != null)
   {
      // A new list is filled from the Buzz permission Vector by BdUtil and replaces the folder's
      // permissions.
      AccessPermissionList daphnePerms = Factory.AccessPermission.createList();
      BdUtil.setPermissions(daphnePerms, buzzPerms);
      subFld.set_Permissions(daphnePerms);
   }

      
   BdUtil.dealWithAppIdProperty(mctx,subFld);
   // Saved without refresh, so the local property cache does not hold the name; the step below
   // adds it.
   subFld.save(RefreshMode.NO_REFRESH);
   
   // put the name into the local property cache after save
   try {
      // The name is written into the local property collection, and any exception here is ignored,
      // so a missing Name property does not fail the call.
      com.fentanix.api.property.Properties props = subFld.getProperties();
      if (props != null && strFldName != null)
	      props.putValue("Name", strFldName);
   } catch(Exception e) {
      // ignore exception if property NAME do not exists
   }   
   
   // When the caller discards results, no conversion back is done and no response is set.
   if (mctx.discardResults() == false)
   {
     // convert back to buzz and set into mctx
      com.fentanix.wcm.api.Folder buzzSubFld = (com.fentanix.wcm.api.Folder)BdConverter.daphne2buzz(mctx, subFld, BdConverter.PROPS_CONVENIENT, null);     
      mctx.setResponse(buzzSubFld);
   }   
}

} // end of ZMI_CreateSubfolder
