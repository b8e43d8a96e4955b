package com.fentanix.wcm.toolkit.client.ui.ctrlf;

import com.fentanix.wcm.toolkit.client.util.WcmStringUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.EventListenerList;

/**
 * Panel used for editing Date and Time.
 */
public class WcmCalendarPanel extends JPanel
{
    private WcmDateTimeEditor dateEditor;
    private WcmDateTimeEditor timeEditor;
    private DatePanel datePanel;
    private CalendarPanel calPanel;
    private EventListenerList listenerList;
    private JLabel timeLabel;
    private JLabel dateLabel;
    
    /**
     * The parent is used only to copy its component orientation and may be null, in which case the
     * default orientation is kept.
     */
    public WcmCalendarPanel(Container parent)
    {
        // Make the WcmCalendarPanel mirror the parent container's component orientation.
        if( parent != null )
            this.setComponentOrientation(parent.getComponentOrientation());
        
        // The preferred size comes from a resource string; when that string yields no dimension,
        // 300 x 380 is used instead.
        Dimension dim = WcmStringUtil.stringToDimension(WcmUIComponentResource.CalendarDiaglogDim);
        if (dim == null)
        {
            dim = new Dimension(300, 380);
        }
        setPreferredSize(dim);
        
        // The components must exist before they are laid out and given values. Listeners are wired
        // last, so the initial values from initTodayDate are set while no view is registered with
        // another.
        createComponents();
        layoutComponents();  
        initTodayDate();
        setupListeners();
    }
    
    /**
     * @return The WcmDateTimeEditor field used for editing date.
     */
    public WcmDateTimeEditor getDateEditor()
    {
        return dateEditor;
    }
    
    /**
     * Each of the four views listens to the other three and never to itself, so a change in any
     * one reaches the rest. A new view has to be registered in both directions with every existing
     * one.
     */
    private void setupListeners()
    {
        // Register listeners --
        calPanel.addDateTimeChangeListener(datePanel);
        calPanel.addDateTimeChangeListener(dateEditor);
        calPanel.addDateTimeChangeListener(timeEditor);
        
        datePanel.addDateTimeChangeListener(calPanel);
        datePanel.addDateTimeChangeListener(dateEditor);
        datePanel.addDateTimeChangeListener(timeEditor);
        
        dateEditor.addDateTimeChangeListener(calPanel);
        dateEditor.addDateTimeChangeListener(datePanel);
        dateEditor.addDateTimeChangeListener(timeEditor);
        
        timeEditor.addDateTimeChangeListener(calPanel);
        timeEditor.addDateTimeChangeListener(datePanel);
        timeEditor.addDateTimeChangeListener(dateEditor);
    }
    
    private void createComponents()
    {
        timeLabel = new JLabel(WcmUIComponentResource.SELECT_A_TIME);        
        timeEditor = new WcmDateTimeEditor();
        dateLabel = new JLabel(WcmUIComponentResource.SELECT_A_DATE);        
        dateEditor = new WcmDateTimeEditor();
        datePanel = new DatePanel(this);
        calPanel = new CalendarPanel(this);
    }
       
    private void layoutComponents()
    {
        JPanel timeDatePanel = new JPanel();
        // One column of four rows, filled in add order: time label, time editor, date label, date
        // editor.
        timeDatePanel.setLayout(new GridLayout(4,1));
        timeDatePanel.add(timeLabel);
        timeDatePanel.add(timeEditor);
        timeDatePanel.add(dateLabel);
        timeDatePanel.add(dateEditor);
        
        JPanel dateCalPanel = new JPanel(new BorderLayout());
        dateCalPanel.add(datePanel,BorderLayout.PAGE_START);
        dateCalPanel.add(calPanel,BorderLayout.CENTER);
        dateCalPanel.setBorder(BorderFactory.createLoweredBevelBorder());
        
        JPanel timeDateCalPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbCons;
        
        // Row 0 stretches across but takes no extra height. Row 1 (the calendar) gets all the
        // vertical slack through weighty 1.0 and has a 3 pixel gap above it.
        gbCons = new GridBagConstraints();

        gbCons.anchor = GridBagConstraints.FIRST_LINE_START;
        gbCons.fill = GridBagConstraints.HORIZONTAL;
        gbCons.gridx = 0;
        gbCons.gridy = 0;
        gbCons.gridwidth = 1;
        gbCons.gridheight = 1;
        gbCons.weightx = 1.0;
        gbCons.weighty = 0.0;
        timeDateCalPanel.add(timeDatePanel,gbCons);
        
        gbCons.anchor = GridBagConstraints.CENTER;
        gbCons.fill = GridBagConstraints.BOTH;
        gbCons.insets = new Insets(3,0,0,0);
        
        gbCons.gridy++;
        gbCons.weighty = 1.0;
        timeDateCalPanel.add(dateCalPanel,gbCons);
        
        setLayout(new BorderLayout());
        add(timeDateCalPanel, BorderLayout.CENTER);
    }
    
    private void initTodayDate()
    {
        // A single instant feeds all four views, so they start out agreeing with one another.
        Date todaydate = new Date();
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(todaydate);
        //set time and date to datepanel & calendarpanel
        datePanel.setDate(gc);
        calPanel.setDate(gc);
        
        //set today's date and time to dateTimeEditor
        timeEditor.setDateTimeFormat(0);
        timeEditor.initDate(todaydate);
        
        //set today's date and time to dateEditor
        dateEditor.setDateTimeFormat(1);
        dateEditor.initDate(todaydate);
    }
    
    /**
     * Sets the date time in the date time editor
     * @param date
     */
    public void setDateTime(Date date)
    {   
        //set time and date to dateTimeEditor
        timeEditor.initDate(date);
        dateEditor.initDate(date);
        //set time and date to datepanel & calendarpanel
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        datePanel.setDate(gc);
        calPanel.setDate(gc);
        
    }
    
    /**
     * This is the same as setDateTime except that the time editor is first reinitialized with
     * initEditor(false).
     */
    public void setDate(Date date)
    {   
        timeEditor.initEditor(false);
        
        //set time and date to dateTimeEditor
        timeEditor.initDate(date);
        dateEditor.initDate(date);
        //set time and date to datepanel & calendarpanel
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        datePanel.setDate(gc);
        calPanel.setDate(gc);
        
    }
    
    /**
     * @return GregorianCalendar object
     */
    public Object getValue()
    { 
        // The value comes from the calendar view, not from the editors; getDateTime combines the
        // two editors instead.
        return calPanel.getValue();
    }
    
    /**
     * Returns the date-time entered in the Date Time control.
     * @return Date - The Date-time value.
     */
    public Date getDateTime()
    { 
    	// Returns null unless both editors hold a value.
    	if( timeEditor.getDate() != null && dateEditor.getDate() != null )
    	{
	        // Create a Date object with the value of the time component.
	        GregorianCalendar gcTime = new GregorianCalendar();
	        gcTime.setTime(timeEditor.getDate());
	
	        // Create a Date object with the date value selected by the user.
	        GregorianCalendar gcDate = new GregorianCalendar();
	        gcDate.setTime(dateEditor.getDate());
	
	        // Need to create a GregorianCalendar object with the Date value containing time -
	        // and then just set the date value.
	        GregorianCalendar gcDateTime = (GregorianCalendar)gcTime.clone();
	        gcDateTime.set(gcDate.get(Calendar.YEAR),gcDate.get(Calendar.MONTH),gcDate.get(Calendar.DATE));
	
	        return gcDateTime.getTime();
	    }
	    else
	    	return null;
    }
    
    /**
     * If the date control contains a valid date value, then this method will return 
     * the java.util.Date object for that value.
     * @return Date - the java.util.Date object representing the date selected by this
     *                control.
     */
    public Date getDate()
    {   
        return dateEditor.getDate();
    }
    
    /**
     * Determines if the date control has a valid time value.
     * @return boolean - true if a valid time value is selected; otherwise false.
     */
    public boolean isTimeSet()
    {
    	return timeEditor.isEditorInitialized();
    }
    
    public void clear()
    {
        // Resets all four views; the listener wiring between them stays in place.
        timeEditor.clear();
        dateEditor.clear();
        datePanel.clear();
        calPanel.clear();
    }
        
    /**
     * Standalone harness: shows the panel in a frame and exits the JVM when the window closes.
     */
    public static void main( String args[] )
    {
        JFrame frame = new JFrame();

        frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                System.exit(0);
            }
        });

        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        WcmCalendarPanel calendarPanel = new WcmCalendarPanel(panel);
        panel.add(calendarPanel, BorderLayout.PAGE_START);

        frame.setContentPane(panel);
        
        // position the frame in the middle of the screen
        frame.pack();
        // The frame is packed first because its width and height are zero until then. The result
        // centres the frame: for example, a 1920 wide screen and a 300 wide frame give x = 960 -
        // 150 = 810.
        Dimension dim = frame.getToolkit().getScreenSize();
        frame.setLocation((dim.width / 2) - (frame.getWidth() / 2), (dim.height / 2)
                - (frame.getHeight() / 2));

        frame.show();
     }
}
