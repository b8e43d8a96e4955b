/*
 * Shows a work item's step history. A drop-down lists the translated map names for the queue and
 * wob number, which are read as class properties from the eProcess data provider. The child step
 * history list view renders below it. The selected map is kept in the provider's "HistoryMap"
 * module property: onStartPage fills in a default, onSelectMap replaces it and clears the cached
 * "stepHistory" value, and cleanup empties it. initialize must run before the other methods,
 * because it sets up the provider, the translation helper and the child view they use.
 */
package com.fentanix.wcm.apps.server.ui.info;

import com.fentanix.wcm.apps.server.ui.list.WcmStepHistoryListView;
import com.fentanix.wcm.apps.server.util.EProcessMultilingualUtil;
import com.fentanix.wcm.toolkit.server.base.WcmUiModule;
import com.fentanix.wcm.toolkit.server.base.WcmViewPanelInterface;
import com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider;
import com.fentanix.wcm.toolkit.server.util.WcmStepElementState;
import com.fentanix.wcm.toolkit.util.WcmException;
import com.fentanix.wcm.toolkit.util.WcmString;

import java.io.Writer;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class	WcmStepHistoryInfoPage extends WcmUiModule implements WcmViewPanelInterface
{
   private static final WcmString wsHistoryMap =
      new WcmString( "server.WcmStepHistoryInfoPage.HistoryMap",
                     "History for map:" );

   private WcmEProcessDataProvider eProcessDataProvider = null;
   private EProcessMultilingualUtil eProcessMultilingualUtil = null;
   private WcmStepHistoryListView stepHistoryListView = null;
   private String formName = "WcmStepHistoryInfoPage";
   /**
    * Filled by onStartPage and read by render, which loops over it without a null check, so a page
    * must start successfully before it renders.
    */
   private String[] mapNames;
   private Locale locale;



   public void		initialize() throws Exception
				{
      locale = getController().getClientLocale();

      this.eProcessDataProvider =
         (WcmEProcessDataProvider) queryDataProvider
            ( "com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider" );
      // Failing here lets the rest of the class use the provider without checking it again.
      if (this.eProcessDataProvider == null)
         throw new WcmException( locale,
            "server.WcmMilestoneInfoPage.NoDataProvider",
            "No data provider",
            getName() );


      this.eProcessMultilingualUtil =
         new EProcessMultilingualUtil( this.eProcessDataProvider,
                                       this.locale );


      // The child list view gets the same eProcess provider, so it sees the same class and module
      // properties, including "HistoryMap".
      this.stepHistoryListView = new WcmStepHistoryListView();
      this.stepHistoryListView.addDataProvider( this.eProcessDataProvider );
      addChild( this.stepHistoryListView,
                "stepHistoryListView" );

				super.initialize();
				}


   public void		onStartPage( HttpServletRequest	request,
                                HttpServletResponse response
                              ) throws Exception
				{
      String queueName = (String)
         this.eProcessDataProvider.getClassProperty( "queueName" );
      String wobNumber = (String)
         this.eProcessDataProvider.getClassProperty( "wobNum" );

      // Both values are needed to look up the map names, so if either is missing the page start is
      // aborted.
      if (queueName == null || wobNumber == null)
         throw new WcmException( locale,
            "server.WcmStepHistoryListView.NoQueue",
            "No queue or wob number specified." );

      // If an earlier start already loaded mapNames, a failure here is swallowed and render shows
      // the old list. If nothing has been loaded yet, the exception is rethrown.
      try {
         String selectedMap = (String)
            this.eProcessDataProvider.getModuleProperty( "HistoryMap" );

         // The default applies only when no map is stored yet or the stored name is empty. A map
         // the user chose earlier stays selected until cleanup clears the property.
         if (selectedMap == null ||
             selectedMap.length() == 0)
         {
            // Assign the selectedMap to the default wobs spec.
            //
            selectedMap = this.eProcessMultilingualUtil
                             .getStepElementMapNameTranslated( queueName,
                                                               wobNumber );
            // cache the map name
            //
            this.eProcessDataProvider.setModuleProperty
              ( "HistoryMap", selectedMap );
         }

         // The list is fetched again on every page start, so it follows the current queue and wob
         // number.
         this.mapNames = this.eProcessMultilingualUtil
                            .fetchMapNamesTranslated( queueName,
                                                      wobNumber,
                                                      false );
         }
      catch ( Exception e )
         {
         // with no names loaded yet there is nothing to render, so report the error
         if (this.mapNames == null)
            throw e;
         // otherwise leave mapNames as they are
         }
				}


   public void		render( Writer w ) throws Exception
				{
      // Render the Element Map selection drop down.
      //
      w.write( "<table align='center' border='0' cellpadding='3' cellspacing='1' width='100%'>\n" );

      // The form opens inside the table and closes just before the table does, so it covers only
      // the selector row.
      w.write( getEventFormTag( null ) );

      w.write( "<tr>" );
      w.write( "<td class='wcmPathText'>" );

      final StringBuffer sb = new StringBuffer();
      sb.append( "<span class='wcmPathLabel'>" );
      sb.append( wsHistoryMap.toString( this.locale ) );
      sb.append( "&#160;</span>" );
      w.write( sb.toString() );

      String modelForm = this.getFormName();

      sb.setLength( 0 );
      sb.append( "<select size='1' name='HistoryMap' onchange=\"" );
      // Changing the selection submits this form with the "SelectMap" event, which sends the
      // chosen HistoryMap value back in the request.
      sb.append( getFormSubmitUrl( modelForm, "SelectMap", null ) );
      sb.append( "\">" );
      w.write( sb.toString() );

      String selectedMap = (String)
         this.eProcessDataProvider.getModuleProperty( "HistoryMap" );

      // Each name is escaped for both the value attribute and the visible text.
      for ( int index = 0; index < this.mapNames.length; index++ )
         {
         final String mapName = this.mapNames[ index ];

         sb.setLength( 0 );
         final String encodedMapName = encodeHtml( mapName );
         // The match uses the raw name against the stored raw name. For example, a map named "A&B"
         // is compared as "A&B" and written out as "A&amp;B", so escaping does not stop it from
         // being selected.
         if (mapName.equals( selectedMap ))
            {
            sb.append( "<option value='" );
            sb.append( encodedMapName );
            sb.append( "' selected>" );
            sb.append( encodedMapName );
            sb.append( "</option>" );
         }else{
            sb.append( "<option value='" );
            sb.append( encodedMapName );
            sb.append( "'>" );
            sb.append( encodedMapName );
            sb.append( "</option>" );
               }
         w.write( sb.toString() );
         }

      w.write( "</select>" );

      w.write( "</td>" );
      w.write( "</tr>" );

      w.write( "</form>" );
      w.write( "</table>\n" );

      // The history list is written after the table, outside the selector form.
      this.stepHistoryListView.render( w );
				}


   public void		onSelectMap( HttpServletRequest	request,
                                HttpServletResponse	response
                              ) throws Exception
				{
      String historyMap = request.getParameter( "HistoryMap" );

      // A missing or empty selection is ignored, and the stored map stays as it was.
      if (historyMap != null &&
          historyMap.length() > 0)
         {
         String currentHistoryMap = (String)
            this.eProcessDataProvider.getModuleProperty( "HistoryMap" );

         // If the history map name has changed,
         // force the step element in the cache to be released
         // and recreated.
         //
         if (historyMap.equals( currentHistoryMap ) == false)
            {
            // The provider is looked up again if the field is null, so the step element state
            // below can still be reached.
            if (this.eProcessDataProvider == null)
               {
               this.eProcessDataProvider = (WcmEProcessDataProvider)
                  queryDataProvider
                     ( "com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider" );
               }
            WcmStepElementState stepElementState =
               this.eProcessDataProvider.getStepElementState();
            // Setting "stepHistory" to null is what drops the cached history, so the list view has
            // to rebuild it for the new map.
            stepElementState.setValue( "stepHistory", null );

            this.eProcessDataProvider.setModuleProperty( "HistoryMap",
                                                         historyMap );
            }
         }
				}



   /**
    * Escapes the five HTML-special characters, so "a<b & 'c'" becomes "a&lt;b &amp; &#39;c&#39;".
    * Single quotes matter because the value sits in a single-quoted attribute. Null yields "".
    */
   private static String encodeHtml( String value )
				{
      if (value == null)
         return "";
      // The starting capacity equals the input length. Entity expansions only make the buffer
      // grow.
      StringBuffer out = new StringBuffer( value.length() );
      for ( int i = 0; i < value.length(); i++ )
         {
         char c = value.charAt( i );
         switch ( c )
            {
            case '&':  out.append( "&amp;" );  break;
            case '<':  out.append( "&lt;" );   break;
            case '>':  out.append( "&gt;" );   break;
            case '"':  out.append( "&quot;" ); break;
            case '\'': out.append( "&#39;" );  break;
            default:   out.append( c );
            }
         }
      return out.toString();
				}


   public String	getFormName()
				{ return this.formName; }


   public WcmStepHistoryListView	getStepHistoryListView()
				{ return this.stepHistoryListView; }


   /**
    * Nothing here is editable, so saving and finishing the panel do nothing.
    */
   public void		panelSave( HttpServletRequest	request,
                            HttpServletResponse	response
                          ) throws Exception
				{}


   public void		panelFinish( HttpServletRequest	request,
                               HttpServletResponse	response
                             ) throws Exception
				{}


   /**
    * The panel never reports changes and never asks for an Apply button.
    */
   public boolean	isModified() throws Exception
				{ return false; }


   public boolean	isApplyButtonRequired() throws Exception
				{ return false; }


   public void		cleanup() throws Exception
				{
      // cleanup can run when the provider field is null, so it looks the provider up again before
      // using it.
      if (eProcessDataProvider == null)
         {
         eProcessDataProvider = (WcmEProcessDataProvider)
            queryDataProvider
               ( "com.fentanix.wcm.toolkit.server.dp.WcmEProcessDataProvider" );
         }

      // Clearing the map name makes the next onStartPage fall back to the default map for the
      // current work item.
      eProcessDataProvider.setModuleProperty( "HistoryMap", null );
				}
}
