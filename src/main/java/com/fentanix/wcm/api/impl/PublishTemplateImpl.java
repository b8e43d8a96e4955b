/*
 * Handles a publish template document whose content is uploaded as text instead of as a stream.
 * setContent reads the first four bytes to choose a character encoding, drops anything before the
 * first '<', joins the remaining lines with newlines, and sends the resulting string with the
 * doCheckin flag through a remote SetContent command. After the command the content or reference
 * state in the cache is marked stale.
 */
package com.fentanix.wcm.api.impl;

import com.fentanix.wcm.api.PublishTemplate;
import com.fentanix.wcm.api.RemoteServerException;
import com.fentanix.wcm.api.TransportInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PublishTemplateImpl
    extends DocumentExtensionsImpl
    implements PublishTemplate
{
  
    PublishTemplateImpl(BaseObjectImpl boi)
    {
        // The message key and default text are passed to the superclass for methods that this
        // object type does not support.
        super(boi,"api.PublishTemplateImpl.InvalidMethodError", " The PublishTemplate object does not support this method.");
        setSerializationObjectType("Document");           
    }
      
    ///////////////////////////////////////
    // publish template specific methods
    ///////////////////////////////////////

    /**
     * overrides the super class method, the publish template
     * makes an extra check to decode the content
     */
    public void setContent(
        TransportInputStream content,
        boolean doCheckin,
        boolean doAutoClassify)
    {
        RemoteCommand rCmd = getRemoteCommandObject("PublishTemplate", "SetContent");
        String contentString = null;
        
        try
        {
            // Reads up to four bytes in a loop because a single read may return fewer; at end of
            // stream count can stay below 4.
            byte[] contentBytes = new byte[4];
            int count = 0;
            int n;
            while (count < 4 && (n = content.read(contentBytes, count, 4 - count)) != -1)
                count += n;
            // The encoding is chosen from these leading bytes, and the reader below continues on
            // the same stream after them.
            String encoding = XMLDecode.getEncodingString(contentBytes);
            BufferedReader in =
                new BufferedReader(new InputStreamReader(content, encoding));
            String line = null;
            
            contentString = new String(contentBytes, 0, count, encoding);
            
            // If the head has a '<', for example "  <?" giving index 2 and "<?", the text is kept
            // from there; otherwise the head is dropped and the first line read replaces it, which
            // stays null on an empty stream.
            int startIndex = contentString.indexOf('<');
            if (startIndex == -1)
              contentString = in.readLine();
            else
              contentString = contentString.substring(startIndex);
                        
            // readLine strips line terminators, so each line is joined with a newline, except a
            // first line that goes on from the bytes above.
            String separator = (startIndex == -1) ? "\n" : "";
            while ((line = in.readLine()) != null)
            {
             contentString += separator + line;
             separator = "\n";
            }
                        
            in.close();
        }
        catch (IOException ioE)
        {
            ExceptionUtil.logCatch(ioE);
            // Read failures are converted into a RemoteServerException that carries the I/O
            // message.
            throw new RemoteServerException(ioE.getLocalizedMessage());
        }
        finally
        {
            try
            {
                // The stream is closed whether or not reading succeeded; a failure to close is
                // only logged.
                content.close();
            }
            catch (IOException closeE)
            {
                ExceptionUtil.logCatch(closeE);
            }
        }
        
        // Only the decoded text and the check-in flag are passed as parameters to the remote
        // command.
        rCmd.addParameter("content", contentString);
        rCmd.addParameter("doCheckin", doCheckin);
     
        rCmd.executeExpectingVoid();
        
        // the cached state no longer matches the new content
        pC.stalerSetContentOrReference();
        
        
    }

}
