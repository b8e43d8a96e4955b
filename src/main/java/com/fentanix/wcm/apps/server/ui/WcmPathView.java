package com.fentanix.wcm.apps.server.ui;

import com.fentanix.wcm.apps.server.presentation.ui.PathView;

/** 
 * <code>WcmPathView</code> is a convenience class that extends the <code>PathView</code>.
 * 
 * @see com.fentanix.wcm.apps.server.presentation.ui.PathView
*/ 
public class WcmPathView extends PathView {}
