package com.fentanix.wcm.toolkit.server.util.form;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.TransportInputStream;
import com.fentanix.wcm.toolkit.server.dp.WcmAuthoringDataProvider;
import com.fentanix.wcm.toolkit.server.util.UploadDownloadFileUtil;
import com.fentanix.wcm.toolkit.server.util.WcmEntryTemplate;
import com.fentanix.wcm.toolkit.util.WcmException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Random;

import org.w3c.dom.Document;

/**
 * WCM FormData programmatic interface for entry templates.
 */
public class EntryTemplateUtil
{
    /** @exclude */ public static final String ENTRY_TEMPLATE_PATH = "entryTemplatePath";
    
    /**
     * Must be set before addFormData or checkinFormData, which both throw WcmException when it is
     * null.
     */
    private WcmAuthoringDataProvider authoringDataProvider = null;
    
    /**
     * Sets the WcmAuthoringDataProvider to use.  
     * @param authoringDataProvider WcmAuthoringDataProvider to use.
     */
    public void setAuthoringDataProvider(WcmAuthoringDataProvider authoringDataProvider)
    {
		this.authoringDataProvider = authoringDataProvider;
    }

    /** @exclude */
    public ObjectRef addFormData(FormData formDataObject) throws Exception
    {
    	if(authoringDataProvider==null)
    	    throw new WcmException("server.EntryTemplateUtil.NoDataProvider", "No data provider set");
    	
		// get input stream
		TransportInputStream tis = formDataObject.getContents();
	
		//get Entry Template object used to store file
		WcmEntryTemplate entryTemplate = FormState.getGlobalInstance(authoringDataProvider).getEntryTemplate();
		
		ObjectRef ref = new ObjectRef();
	
		ref.objectStoreName = entryTemplate.getObjectStoreName();
		
		// With UI required, the data is staged in a temporary file and the entry template XML is
		// written for a later step. Otherwise the document is added directly.
		boolean uiRequired = entryTemplate.isUIRequired();
		if(uiRequired)
		{
			//generate unique file name and make sure a file does not already exist
			File targetFile;
			// Retries random names until the path does not exist yet. Each base name has only
			// 65536 possible suffixes.
			do
			{
				String fileName = getFileName(entryTemplate);
				targetFile = UploadDownloadFileUtil.initUploadFile(authoringDataProvider.getController(), fileName);		
			}
			while(targetFile.exists());					
			//delete file on exit
			targetFile.deleteOnExit();	
			//set file and instruction to select the file
			entryTemplate.setFile(targetFile.getAbsolutePath());
			entryTemplate.setInstruction("selectfile", "0");
			//need to save the input stream into the file
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] cbuf = new byte[4096];
            int nbytesRead = 0;
            while ((nbytesRead = tis.read(cbuf, 0, cbuf.length)) > -1)
                buffer.write(cbuf, 0, nbytesRead);
            tis.close();
            FileOutputStream writer = new FileOutputStream(targetFile);
            try
            {
                writer.write(buffer.toByteArray());
                writer.flush();
            }
            finally
            {
                writer.close();
            }
			//create File to write entry template XML to
			File cacheTemplateFile = UploadDownloadFileUtil.initUploadCacheFile(authoringDataProvider.getController(), "entrytemplate", ".xml");
			//delete file on exit		
			cacheTemplateFile.deleteOnExit();
			//write entry template XML and record its path
			String xmlFilePath = cacheTemplateFile.getAbsolutePath();
			entryTemplate.writeToFile(xmlFilePath);
			// Same key as ENTRY_TEMPLATE_PATH.
			ref.setValue("entryTemplatePath", xmlFilePath);
		}
		else
		{
			String folderId = entryTemplate.getFolderId();
			// The permission check runs only when the entry template names a folder. A null folder
			// id skips it.
			if (folderId != null && !authoringDataProvider.getSecurityRight(ref.objectStoreName, folderId, BaseObject.TYPE_FOLDER, 16L, null))
	        {
				throw new WcmException("server.EntryTemplateUtil.folderAccessError", "User does not have permission to add to this folder");
	        }
			
			String fileName = getFileName(entryTemplate);
			if(fileName != null)
				tis.setFilename(fileName);
			
			String objectId = entryTemplate.addObject(tis, FormData.MIME_TYPE);
			ref.objectId = objectId;
		}

		return ref;
    }
    
	/**
	 * Uses the first DocumentTitle value, falling back to "formdata". It never returns null.
	 */
	private String getFileName(WcmEntryTemplate entryTemplate) throws Exception
	{
		//Set filename
		String fileBaseName = null;
		String fileExtension = ".ifx";
		
		String[] docTitle = entryTemplate.getPropDescValue("DocumentTitle");
		if(docTitle != null)
		{
			String tempFileName = docTitle[0];
			if(tempFileName != null)
			{
				fileBaseName = tempFileName;
				return generateFileName(fileBaseName, fileExtension);
			}
			else
			{
				fileBaseName = "formdata";
				return generateFileName(fileBaseName, fileExtension);
			}
		}
		else
		{
			fileBaseName = "formdata";
			return generateFileName(fileBaseName, fileExtension);
		}
	}    
    
	private static String generateFileName(String fileBaseName, String fileExtension)
	{
		Random rand = new Random();
		// The mask keeps the low 16 bits, so the suffix is in 0..65535 and never negative. For
		// example, "Report" may become "Report4711.ifx".
		int inttmp = (rand.nextInt() & 0x0000FFFF);
		return new StringBuffer().append(fileBaseName).append(Integer.toString(inttmp)).append(fileExtension).toString();
	}
	
    /** @exclude */
	public ObjectRef checkinFormData(String objectStore, String objectId, FormData formDataObject) throws Exception
    {
    	if(authoringDataProvider==null)
    	    throw new WcmException("server.EntryTemplateUtil.NoDataProvider", "No data provider set");
    	
    	//get Entry Template object used to store file
		WcmEntryTemplate entryTemplate = FormState.getGlobalInstance(authoringDataProvider).getEntryTemplate();
		ObjectRef ref = new ObjectRef();
		ref.objectStoreName = objectStore;
		
		//get the normalized properties of the entry template
		Document docProps = entryTemplate.getPropertiesNormalized(true);
		
		// get input stream
		TransportInputStream tis = formDataObject.getContents();
		
		//file name based on DocumentTitle
		String fileName = getFileName(entryTemplate);
		if(fileName != null) 
			tis.setFilename(fileName);

		//determine checkin type from entry template
		String hasVersioning = entryTemplate.getVersionValue();
		boolean majorMinor = false;
		// Only the value "1" selects major/minor versioning on checkin.
		if(hasVersioning.equals("1"))
			majorMinor = true;			

		objectId = authoringDataProvider.doCheckinDocument(objectStore, objectId, BaseObject.TYPE_DOCUMENT, docProps, null, tis, null, FormData.MIME_TYPE, false, majorMinor);
		ref.objectId = objectId;
		
		return ref;
    }

}
