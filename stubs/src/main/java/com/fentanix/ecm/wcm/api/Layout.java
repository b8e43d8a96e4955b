// Stand-in for the web content API's Layout: a repository document (in a site's layout folder) whose
// content defines reference definitions, their default values and the page template.
//
// Layout content XML read by this stand-in:
//   <layout>
//     <referencedefinition id="{guid}" name="Body" datatype="text|document|section"
//                          selectenable="1" editenable="1" createenable="1" allownullvalue="1">
//       <choice>..</choice>...                         (choice list, optional)
//       <default>text</default> or <default objecttype="1|3005|3006|3007" id="{guid}"/>   (optional)
//     </referencedefinition>
//     <html>template; {{Name}} is replaced by the value of the reference definition Name,
//           {{property:Symname}} by a property value, {{folder}} by the page's folder name</html>
//   </layout>
package com.fentanix.ecm.wcm.api;

import com.fentanix.wcm.api.PropertyNotFoundException;

public interface Layout extends WcmBaseObject
{
    public int getPropertyIntValue(String propertyName) throws PropertyNotFoundException;

    /** Approved means the layout document is the released version. */
    public boolean isApproved();

    public String getReferenceDefinitionsXML();

    /** The layout's value (its default, or a null value) for the reference definition with this id, or null. */
    public ReferenceValue getReferenceValueById(String referenceDefinitionId);

    public String getReferenceValuesXML();
}
