package com.fentanix.wcm.apps.client.publish.ui;

/*package*/ class PropertiesToApplyPanel$1
{
}  // end class PropertiesToApplyPanel$1
