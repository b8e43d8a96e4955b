// Stand-in for the web content API's ReconvertRequest: a request to convert again the target of a
// conversion link, optionally with new properties for the target.
package com.fentanix.ecm.wcm.api;

import com.fentanix.wcm.api.Link;
import com.fentanix.wcm.api.Properties;

public class ReconvertRequest
{
    private Link link;
    private Properties reconvertProperties;

    public ReconvertRequest(Link link)
    {
        this.link = link;
    }

    public void setReconvertProperties(Properties properties)
    {
        this.reconvertProperties = properties;
    }

    Link getLink()
    {
        return link;
    }

    Properties getReconvertProperties()
    {
        return reconvertProperties;
    }
}
