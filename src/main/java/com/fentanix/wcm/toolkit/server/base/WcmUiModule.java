package com.fentanix.wcm.toolkit.server.base;

import com.fentanix.wcm.toolkit.server.util.WcmDataStore;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;
import com.fentanix.wcm.toolkit.util.WcmURLBuilder;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base UI module that renders itself and builds URLs, forms and hidden fields that route events
 * back through the controller. The window id is carried in generated URLs unless the window is
 * "mainWindow".
 */
public class WcmUiModule extends GlobalEventModule
  implements WcmUiModuleInterface
{


  // ------------------------------------------------------------------------
  //                            P U B L I C
  // ------------------------------------------------------------------------

  /**
   * Writes the UI for this WcmUiModule to the Writer specified.
   * By default this method writes a localized "empty module" text.  Subclasses may override
   * this method to customize the UI of the WcmUiModule.
   * @param w Writer to use to write the UI to the client browser
   */
  public void render( Writer w ) throws Exception
  {
	// The empty-module text is chosen by the client's locale, not the server's.
	Locale locale = getController().getClientLocale();
	w.write( wsEmptyModule.toString( locale ) );
  }


  /**
   * Returns a new WcmURLBuilder initialized with the Servlet URL. This new WcmURLBuilder instance may be
   * subsequently customized by attaching or setting URL parameters.
   * <BR>
   * <B>Sample Usage:</B>
   * <br>
   * <pre>
   *    WcmURLBuilder urlBuilder = getBaseURLBuilder();
   *    String someText = getModuleText();
   *    if (someText != null) {
   *        urlBuilder.addParameter("moduleText", someText);
   *    }
   * </pre>
   *
   * @return A new WcmURLBuilder instance (you may customize this instance).
   */
  public final WcmURLBuilder getBaseURLBuilder() throws Exception
  {
    // A new builder is made on every call, so one caller's added parameters never show up in
    // another caller's URL.
    return new WcmURLBuilder( getController().getEventBaseURL() );
  }
  
  public final String getBaseUrl() throws Exception
  {
    return getController().getEventBaseURL();
  }

  /**
   * The target name is appended as given, without URL encoding. Going through getPageUrl means the
   * window id is added here too.
   */
  private String getEventTargetUrl( String eventTarget ) throws Exception
  {
	return( getPageUrl( null, new StringBuffer().append("eventTarget=").append(eventTarget).toString() ) );
  }
  

  public final String getPageUrl( boolean addWindowId ) throws Exception
  {
    // False gives the bare event base URL. True adds the window id unless this is the main window.
    if (addWindowId)
      return getPageUrl();
    return getBaseUrl();
  }


  /**
   * Generates an HTTP GET URL for the current WcmController.
   * @return HTTP GET URL for the current WcmController.
   */
  public final String getPageUrl() throws Exception
  {
    return getPageUrl(null);
  }

  /**
   * Generates an HTTP GET URL for the current WcmController where the destination
   * handler is specified by pageName.
   * @param pageName The destination handler to route the request to, or null for the event base URL.
   * @return A URL for the current WcmController.
   * @see #getPageUrl(String, String)
   */
  public final String getPageUrl( String pageName ) throws Exception
  {
    return getPageUrl(pageName, null);
  }

  /**
   * Generates an HTTP GET URL for the current WcmController where the destination
   * handler is specified by pageName and the request parameters specified
   * by requestParameters.  Unless this is the main window, the window id is added
   * to the URL if it is not already present.
   * @param pageName The destination handler to route the request to, or null for the event base URL.
   * @param requestParameters The request parameters that are attached to the generated URL with one or
   * more optional '<tt>&amp;</tt>' separated URL parameters. If the parameter value needs to
   * be URL encoded, use the WcmURLBuilder class to do so.
   * @return A URL for the current WcmController.
   * @see WcmURLBuilder
   */
  public final String getPageUrl( String pageName, String requestParameters ) throws Exception
  {
    // build the URL
    String windowId = getController().getWindowId();
    // A non-null pageName becomes the whole base of the URL. It is not appended to the event base
    // URL.
    WcmURLBuilder urlBuilder;
    if (pageName != null) {
        urlBuilder = new WcmURLBuilder(pageName);
    }
    else {
        urlBuilder = getBaseURLBuilder();
    }
    
    // add parameters
    if (requestParameters != null) {
        // Caller parameters go in before the window id check, so a windowId the caller supplies is
        // kept and not replaced.
        urlBuilder.addParameters(requestParameters);
    }

    // add the window id unless this is the main window or it is already present
    if (!windowId.equals( "mainWindow" ) && !urlBuilder.containsParameter("windowId")) {
      // Only the main window is left without a window id.
      urlBuilder.setParameter("windowId", windowId );
    }

    // render URL
    return urlBuilder.toString();
  }

  /**
   * Generates an HTTP GET URL for this WcmUiModule.
   * @return HTTP GET URL for this WcmUiModule.  The URL is in the form
   * <BR>
   *  		&lt;eventBaseURL&gt;?<b>eventTarget=</b>&lt;moduleName&gt;&amp;...
   *	<BR>where moduleName is this module's name.
   */
  public final String getEventUrl() throws Exception
  {
    return getEventTargetUrl( getName() );
  }

  /**
   * Generates an HTTP GET URL for a global event, with no event target.
   * @param eventName The name of the event
   *
   * @return HTTP GET URL in the form
   * <BR>
   * &lt;eventBaseURL&gt;?eventName=&lt;eventName&gt;&amp;...
   * @see #getGlobalEventUrl(String, String)
   */
  public final String getGlobalEventUrl( String eventName ) throws Exception
  {
    // eventName is not URL encoded. The window id is added by getPageUrl.
    String globalEvent = getPageUrl(null, new StringBuffer().append("eventName=").append(eventName).toString());
    return globalEvent;
  }

  /**
   * Generates an HTTP GET URL for a global event, with no event target, followed by
   * the given request parameters.
   * @param eventName The name of the event
   * @param requestParameters The request parameters that are attached to the generated URL with one or
   * more optional '<tt>&amp;</tt>' separated URL parameters. If the parameter value needs to
   * be URL encoded, use the WcmURLBuilder class to do so. May be null.
   *
   * @return HTTP GET URL in the form
   * <BR>
   * &lt;eventBaseURL&gt;?eventName=&lt;eventName&gt;&amp;...&amp;&lt;requestParameters&gt;
   * @see #getGlobalEventUrl(String)
   */
  public final String getGlobalEventUrl( String eventName, String requestParameters ) throws Exception
  {
    String globalEvent = getGlobalEventUrl(eventName);
    if( requestParameters != null ) {
    	// Extra parameters are appended after the built URL, so they are not checked against the
    	// windowId already in it.
    	globalEvent = new StringBuffer().append(globalEvent).append("&").append(requestParameters).toString();
    }
    return globalEvent;
  }

  /**
   * Generates an HTTP GET URL for an event targeted at this WcmUiModule.
   * @param eventName The name of the method that will be invoked when the event returns to the server
   *
   * @return HTTP GET URL for this WcmUiModule. The URL is in the form
   * <BR>
   *								&lt;eventBaseURL&gt;?eventTarget=moduleName&amp;...<b>&amp;eventName=eventName</b>
   */
  public final String getEventUrl( String eventName ) throws Exception
  {
    // Same result as getEventUrl(eventName, null). eventName is appended raw after the module's
    // event URL.
    return( new StringBuffer().append(getEventUrl()).append("&").append("eventName").append("=").append(eventName).toString() );
  }

  /**
   * Generates an HTTP GET URL for an event targeted at this WcmUiModule.
   * @param eventName The name of the method that will be invoked when the event returns
   * to the server.
   * @param requestParameters The request parameters that are attached to the generated
   * URL with one or more optional '<tt>&amp;</tt>' separated URL parameters. If the parameter
   * value needs to be URL encoded, use the WcmURLBuilder class to do so. The request
   * parameter may be null.
   * @return HTTP GET URL for this WcmUiModule.  The URL is in the form
   * <BR>
   * &lt;eventBaseURL&gt;?<b>eventTarget=</b>&lt;moduleName&gt;&amp;...&amp;eventName=&lt;eventName&gt;&amp;&lt;requestParameters&gt;
   */
  public final String getEventUrl( String eventName, String requestParameters ) throws Exception
  {
    String eventUrl = null;

    if (requestParameters != null) {
        // requestParameters is appended verbatim after eventName, so any values in it must already
        // be encoded.
        eventUrl = new StringBuffer().append(getEventUrl()).append("&").append("eventName").append("=").append(eventName).append("&").append(requestParameters).toString();
    }
    else {
        eventUrl = new StringBuffer().append(getEventUrl()).append("&").append("eventName").append("=").append(eventName).toString();
    }

    return eventUrl;
  }

  /**
   * Generates an HTTP GET URL for an event targeted at the given module.
   * @param eventTarget The name of the module to receive the event
   * @param eventName The name of the event that will be targeted to the destination module
   * @param requestParameters The request parameters that are attached to the generated
   * URL with one or more optional '<tt>&amp;</tt>' separated URL parameters. If the parameter
   * value needs to be URL encoded, use the WcmURLBuilder class to do so. The request
   * parameter may be null.
   * @return HTTP GET URL in the form
   * <BR>
   * &lt;eventBaseURL&gt;?<b>eventTarget=</b>&lt;eventTarget&gt;&amp;...&amp;eventName=&lt;eventName&gt;&amp;&lt;requestParameters&gt;
   */
  public final String getEventUrl( String eventTarget, String eventName, String requestParameters ) throws Exception
  {
    String targetEventUrl = null;

    if (requestParameters != null) {
        // Targets another module by name. The window id comes from getEventTargetUrl, ahead of
        // eventName.
        targetEventUrl = new StringBuffer().append(getEventTargetUrl(eventTarget)).append("&").append("eventName").append("=").append(eventName).append("&").append(requestParameters).toString();
    }
    else {
        targetEventUrl = new StringBuffer().append(getEventTargetUrl(eventTarget)).append("&").append("eventName").append("=").append(eventName).toString();
    }

    return targetEventUrl;
  }

  /**
   * Generates an HTTP GET URL for an event targeted directly at the WcmController.
   * @param eventName The name of the event that will be targeted to WcmController's handler
   * @param requestParameters The request parameters that are attached to the generated
   * URL with one or more optional '<tt>&amp;</tt>' separated URL parameters. If the parameter
   * value needs to be URL encoded, use the WcmURLBuilder class to do so. The request
   * parameter may be null.
   * @return HTTP GET URL in the form
   * <BR>
   * &lt;eventBaseURL&gt;?<b>eventTarget=</b>WcmController&amp;...&amp;eventName=&lt;eventName&gt;&amp;&lt;requestParameters&gt;
   */
  public final String getControllerEventUrl( String eventName, String requestParameters ) throws Exception
  {
    String targetEventUrl = null;
    if (requestParameters != null) {
        // The target "WcmController" sends the event to the controller's own handler instead of to
        // a module.
        targetEventUrl = new StringBuffer().append(getEventTargetUrl("WcmController")).append("&").append("eventName").append("=").append(eventName).append("&").append(requestParameters).toString();
    }
    else {
        targetEventUrl = new StringBuffer().append(getEventTargetUrl("WcmController")).append("&").append("eventName").append("=").append(eventName).toString();
    }
    return targetEventUrl;
  }

  public final String getControllerEventUrl( String eventName ) throws Exception
  {
    // Same result as getControllerEventUrl(eventName, null).
    return( new StringBuffer().append(getEventTargetUrl("WcmController")).append("&").append("eventName").append("=").append(eventName).toString() );
  }

  /**
   * Generates the URL for submitting an HTML form to an event of this module.  If a form name
   * is given, the result is a javascript: URL that sets the form's action and submits it;
   * otherwise the plain event URL is returned.
   *
   * @param formName The name of the form, or null
   * @param eventName The name of the event
   * @param requestParameters The request parameters that are attached to the generated
   * URL with one or more optional '<tt>&amp;</tt>' separated URL parameters. If the parameter
   * value needs to be URL encoded, use the WcmURLBuilder class to do so. The request
   * parameter may be null.
   * @return When formName is given, a URL in the form
   * <BR>
   * <code>javascript:document.forms.<b>formName</b>.action='&lt;eventUrl&gt;';document.forms.<b>formName</b>.submit();</code>
   */
  public final String getFormSubmitUrl( String formName, String eventName, String requestParameters ) throws Exception
  {
    String submitUrl;
    if( formName != null )  {
	  // The event URL sits inside a single-quoted JavaScript string, so it must not contain a
	  // single quote. formName must also be a valid JavaScript property name to work in
	  // document.forms.<name>.
	  submitUrl = new StringBuffer().append("javascript:document.forms.").append(formName).append(".action='")
		.append(getEventUrl(eventName, requestParameters)).append("';").append("document.forms.").append(formName)
		.append(".submit();").toString();
	} else {
      	submitUrl = getEventUrl(eventName, requestParameters);
	}

    return submitUrl;
  }

  /**
   * Same as the three-argument form, but the event goes to eventTarget instead of to this module.
   */
  public final String getFormSubmitUrl( String formName, String eventTarget, String eventName, String requestParameters ) throws Exception
  {
    String submitUrl;
    if( formName != null )  {
	  submitUrl = new StringBuffer().append("javascript:document.forms.").append(formName).append(".action='")
		.append(getEventUrl(eventTarget, eventName, requestParameters)).append("';").append("document.forms.").append(formName)
		.append(".submit();").toString();
	} else {
      	submitUrl = getEventUrl(eventTarget, eventName, requestParameters);
	}

    return submitUrl;
  }

  /**
   * Calls <code>getEventFormTag(method, null)</code>.
   * @param method HTTP method (GET|POST) (may be null for POST)
   *
   * @return Form start tag
   * @see #getEventFormTag(String, String)
   */
  public final String getEventFormTag(String method) throws Exception {
    return getEventFormTag( method, null );
  }
 
  
  /**
   * Generates an HTML <code>form</code> start tag in the form
   * <BR><code>&lt;form {name='desiredFormName' id='desiredFormName' }action='actionURL' method='POST|GET'&gt;</code>
   * <BR>
   * <dl> 
   * <dt>desiredFormName</dt>
   * <dd>module's form name, if defined</dd>
   * <dt>actionURL</dt>
   * <dd>the given actionURL, or if null the event base URL, with the window id added
   * unless this is the main window</dd>
   * <dt>POST|GET</dt>
   * <dd>the value of the method parameter (POST if null)</dd>
   * </dl>
   *
   * @param method HTTP method (GET|POST) (may be null for POST)
   * @param actionURL form action, or null for the default
   *
   * @return Form start tag
   */
  public final String getEventFormTag(String method, String actionURL) throws Exception {

    if (method == null) {
      method = "POST";
    }

    StringBuffer sb = new StringBuffer(128);  
    sb.append( "<form " );

    String formName = getFormName();
    if (formName != null) {
        // Both name and id carry the form name, so script can reach the form through
        // document.forms.<name>, as getFormSubmitUrl does, or by id.
        sb.append( new StringBuffer().append("name='").append(formName).append("' ").toString() ).append( new StringBuffer().append("id='").append(formName).append("' ").toString() );
    }
    // A caller-supplied action URL is used unchanged. The window id is added only to the default
    // one.
    if (actionURL == null) {
        // Build url
        WcmURLBuilder urlBuilder = getBaseURLBuilder();
        String windowId = getController().getWindowId();
        if (!windowId.equals( "mainWindow" )) {
            urlBuilder.addParameter("windowId", windowId );
        }
        actionURL = urlBuilder.toString();
    }    
    sb.append( new StringBuffer().append("action='").append(actionURL).append("' ").toString() );
    sb.append( new StringBuffer().append("method='").append(method).append("'").append(">").toString() );
    String tag = sb.toString();
    return tag;
  }


  /** Returns string representation of event form fields with default values
   * @see #getEventFormFields(String, String, String, String)
   */
  public final String getEventFormFields()
  {
    return( getEventFormFields(null, null, null, null ) );
  }


  /** Returns string representation of event form fields
   * @return <pre>
   * &lt;input type='hidden' name='eventTarget' value='&lt;moduleName&gt;'&gt;
   * &lt;input type='hidden' name='eventName'   value='&lt;eventName&gt;'&gt;
   * &lt;input type='hidden' name='eventParam1' value='&lt;eventParam1&gt;'&gt;
   * &lt;input type='hidden' name='eventParam2' value='&lt;eventParam2&gt;'&gt;
   * &lt;input type='hidden' name='eventParam3' value='&lt;eventParam3&gt;'&gt;
   * </pre>
   * where a null eventName becomes "Submit" and null event parameters become empty.
   */
  public final String getEventFormFields( String eventName, String eventParam1, String eventParam2, String eventParam3 )
  {
    // With no arguments the form posts the event "Submit" to this module, with three empty
    // parameters.
    if (eventName == null)
      eventName = "Submit";
    if (eventParam1 == null)
      eventParam1 = "";
    if (eventParam2 == null)
      eventParam2 = "";
    if (eventParam3 == null)
      eventParam3 = "";

	 // Values go into single-quoted attributes without escaping. eventTarget is always this
	 // module's name.
	 String sEventFormFields =  new StringBuffer().append("<input type='hidden' name='eventTarget' value='").append(getName()).append("'>").append("\n").append("<input type='hidden' name='eventName'   value='").append(eventName).append("'>").append("\n").append("<input type='hidden' name='eventParam1' value='").append(eventParam1).append("'>").append("\n").append("<input type='hidden' name='eventParam2' value='").append(eventParam2).append("'>").append("\n").append("<input type='hidden' name='eventParam3' value='").append(eventParam3).append("'>").append("\n").toString();
	 return sEventFormFields ;
			
  }

  /**
   * Returns the base path for embedded content, taken from the "global.baseUrl"
   * data store value.
   * @return the base path, or an empty string if none is set
   */
  public final String getBasePath() throws Exception
  {
    WcmDataStore ds = getDataStore();
    // The stored value must be a String, or the cast throws ClassCastException. A missing value
    // gives "", never null.
    String baseUrl = (String) ds.getValue( "global.baseUrl" );
    if (baseUrl == null)
      baseUrl = "";
    return( baseUrl );
  }


  /**
   * Returns the name of this WcmUiModule's HTML form.  By default there is none; override
   * this method to give a WcmUiModule its own form, with a name conforming to JavaScript
   * naming conventions.
   * @return String containing the name of the WcmUiModule's form, or null
   */
  public String getFormName()
  { return( null ); }



  /**
   * Returns false when there is no controller. Otherwise the controller decides for this module.
   */
  public boolean peekEvent( String eventName )
  {
    WcmController c = getController();
    if (c != null)
      return c.peekEvent(this, eventName);
    else
      return false;
  }


  /**
   * Includes the JSP set by setJSP on the server to produce dynamic content.
   * @param w Writer to use for output.
   * @exception java.io.IOException
   * @exception javax.servlet.ServletException
   * @exception WcmException if no JSP path is set
   */
  public void serverSideInclude( Writer w ) throws IOException, ServletException, WcmException
  {
      serverSideInclude( jspPath, w );
  }


  /**
   * Includes the parameterized JSP on the server to produce dynamic content.
   * @param jspPath path relative to the jsp/modules directory under the UI root; if null,
   * the path set by setJSP is used
   * @param w Writer to use for output.
   * @exception java.io.IOException
   * @exception javax.servlet.ServletException
   * @exception WcmException if no JSP path is available
   */
  public void serverSideInclude( String jspPath, Writer w ) throws IOException, ServletException, WcmException
  {
      String path;
      // An explicit path takes precedence over the one set by setJSP.
      if( jspPath == null ) {
          path = this.jspPath;
      }
      else {
          path = jspPath;
      }
      if( path == null ) {
          // Fails only when neither an explicit path nor a path from setJSP exists. The message is
          // localized to the client.
          Locale locale = getController().getClientLocale();
          throw new WcmException( locale, "toolkit.WcmUiModule.ServerSideInclude", "JSP Path cannot be null." );
      }

      WcmController controller = getController();
      String uiRoot = controller.getUIRoot();
      // For example, uiRoot "ui" and path "controls/list.jsp" give
      // "/ui/jsp/modules/controls/list.jsp".
      String fullPath = new StringBuffer().append("/").append(uiRoot).append("/jsp/modules/").append(path).toString();
      // The JSP finds this module under "currentModule". The earlier value is put back afterwards,
      // so a module included inside another JSP leaves the outer module's value in place once it
      // finishes.
      Object previous = controller.setRequestAttribute( "currentModule", this );
      controller.serverSideInclude( fullPath, w );
      controller.setRequestAttribute( "currentModule", previous );
  }


  /**
   * Whether this UiModule is active or hidden.
   */
  private boolean active = true;
  /**
   * JSP Path if none explicitly passed to method
   */
  private String jspPath;
  private static final WcmString wsEmptyModule = new WcmString("toolkit.WcmUiModule.emptyModule", "empty module");


  /**
   * Returns the previous state so callers can restore it.
   */
  public boolean setActive( boolean value )
  {
    boolean oldActive = active;
    active = value;
    return oldActive;
  }

  /**
   * Whether this UiModule and it's ancestor tree UiModules are all active.
   * @return True if this UiModule and its ancestor UiModules have been set active.
   */
  public boolean getActive()
  {
    // Inactive if this module or any UI ancestor is inactive. The walk stops at the first parent
    // that is not a UI module.
    boolean pActive = active;
    if( pActive )
    {
      WcmModuleInterface parent = getParent();
      if( parent != null && parent instanceof WcmUiModuleInterface )
      {
        WcmUiModuleInterface uiParent = ( WcmUiModuleInterface )parent;
        pActive = uiParent.getActive();
      }
    }
    return pActive;
  }

  /**
   * Sets the default JSP Path used by the renderJSP method.
   * @param path JSP Path such as <br><CODE>controls/myjspfile.jsp</CODE>, relative to the
   * jsp/modules directory.
   * <br>
   *
   */
  public void setJSP( String path )
  {
      jspPath = path;
  }

  /**
   * Include the parameterized JSP on the server to produce dynamic content if a JSP path
   * has been set.  Otherwise it calls render( Writer ).
   * @param w Writer to use for output.
   */
  public final void renderJSP( Writer w ) throws Exception
  {
      // With no JSP set, render(w) produces the output, which by default is the empty-module text.
      if( jspPath == null ) {
          render( w );
      }
      else {
          serverSideInclude( w );
      }
  }


  public boolean routeEvent( String eventName, HttpServletRequest request, HttpServletResponse response )throws Exception
  {
    // Returns whatever the controller reports for invoking the named event on this module.
    return WcmController.invokeNamedEvent(eventName, this, request, response);
  }

  public boolean routeEvent( HttpServletRequest request, HttpServletResponse response )throws Exception
  {
    // eventName comes from the request parameter and may be null when it is absent.
    return( routeEvent(request.getParameter("eventName"), request, response) );
  }
  
  /**
   * Returns the parent WcmUiModuleInterface instance
   */
  public WcmUiModuleInterface getUiParent() {
  	// Null when there is no parent or the parent is not a UI module.
  	WcmModuleInterface parentModule = getParent();
  	WcmUiModuleInterface parentUiModule = null;
  	if (parentModule != null && (parentModule instanceof WcmUiModuleInterface)) {
  		parentUiModule = (WcmUiModuleInterface)parentModule;
  	}
  	
  	return parentUiModule;
  }
}
