// Stand-in for the forms product's repository form: a form whose local template and data sources are
// documents in the content repository, read with the user context's session.
package com.fentanix.ecm.forms.api;

import com.fentanix.forms.core.AbstractForm;

public class Form extends AbstractForm
{
    public Form(UserContext userContext)
    {
        super(userContext);
    }
}
