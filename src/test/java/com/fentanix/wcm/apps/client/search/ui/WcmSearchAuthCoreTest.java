package com.fentanix.wcm.apps.client.search.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.BaseObject;
import com.fentanix.wcm.api.BaseObjects;
import com.fentanix.wcm.api.ObjectFactory;
import com.fentanix.wcm.api.ObjectStore;
import com.fentanix.wcm.api.ReadableMetadataObject;
import com.fentanix.wcm.api.Session;
import com.fentanix.wcm.api.StoredSearch;

import filenet.vw.toolkit.utils.VWBaseLaunchableApplication;
import filenet.vw.toolkit.utils.VWCommandLineArgs;
import filenet.vw.toolkit.utils.VWSessionInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.UUID;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The search designer: started as its main starts it, it builds a search template and adds it
 * to the object store through the Add wizard; the stored search is read back through the client API.
 */
public class WcmSearchAuthCoreTest
{
    @BeforeClass
    public static void needsDisplay()
    {
        Assume.assumeTrue("no display (run under xvfb-run)", System.getenv("DISPLAY") != null && !GraphicsEnvironment.isHeadless());
        // The client API reads its settings from the file this property names, as the designers do.
        System.setProperty("filenet.wcmapiconfig", "src/main/webapp/WEB-INF/WcmApiConfig.properties");
    }

    /** The start values a page hands the designers: credentials and the URL-encoded preferences. */
    private static VWSessionInfo startValues() throws Exception
    {
        return new VWSessionInfo(null, null, new VWCommandLineArgs(new String[] {
            "-username", "administrator", "-password", "admin123",
            "-sitePreferences", encoded("src/main/webapp/WEB-INF/xml/SitePreferences.xml"),
            "-defaultPrefsObjects", encoded("src/main/webapp/WEB-INF/xml/DefaultObjects.xml") }));
    }

    private static String encoded(String file) throws Exception
    {
        return URLEncoder.encode(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8), "UTF-8");
    }

    @Test(timeout = 120000)
    public void addNewStoresTheSearchTemplate() throws Exception
    {
        StoredSearch stored = addNew();
        String xml = content(stored.getContent());
        assertTrue(xml, xml.indexOf("<searchtype><template ") > 0);
        assertTrue(xml, xml.indexOf("name=\"Object Store One\"/></objectstores>") > 0);
        assertTrue(xml, xml.indexOf("<from><class symname=\"document\"/></from>") > 0);
        // The search template pages show a template from its UI content.
        assertEquals(xml, content(stored.getUIContent()));
    }

    /** A date value the designer writes in W3C form reads back as the same instant, a few milliseconds included. */
    @Test
    public void aDateValueReadsBackWithItsMilliseconds() throws Exception
    {
        java.util.Date date = new java.util.Date(1078470489005L);
        String w3c = com.fentanix.wcm.apps.client.util.ISODateUtil.convertDateToW3CDate(date, false);
        assertEquals(w3c, date, com.fentanix.wcm.apps.client.util.ISODateUtil.convertW3CDateToDate(w3c, new com.fentanix.wcm.apps.client.util.BooleanRef()));
    }

    /** A loaded search whose folder has no item id keeps that folder and the rest of the search. */
    @Test
    public void aFolderWithoutItemIdIsLoaded() throws Exception
    {
        String xml = "<?xml version=\"1.0\"?><storedsearch xmlns=\"http://fentanix.com/namespaces/wcm/apps/1.0\">"
            + "<searchspec><searchtype><template/></searchtype><objectstores mergeoption=\"union\">"
            + "<objectstore id=\"OS1\" name=\"Object Store One\"/></objectstores><searchcriteria>"
            + "<folders><folder id=\"{F1}\" pathname=\"/Search RUN\" view=\"editable\"><objectstore id=\"OS1\"/></folder></folders>"
            + "<searchclauses><searchclause><select><selectpropall/></select><from><class symname=\"document\"/></from>"
            + "</searchclause></searchclauses></searchcriteria><options maxrecords=\"100\"/></searchspec></storedsearch>";
        WcmXMLTransformer search = new WcmXMLTransformer(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), null,
            com.fentanix.wcm.toolkit.util.CBRSearchType.CASCADE);
        assertEquals(1, search.getFolders().size());
        assertEquals("template", search.getSearchType());
    }

    /** Grouping rows 3 and 4 with OR, then all five rows with OR, keeps the conditions in row order. */
    @Test
    public void groupingAllRowsKeepsTheConditionsInRowOrder() throws Exception
    {
        WcmQTree tree = new WcmQTree();
        for (int i = 1; i <= 5; i++)
            tree.appendNode(new com.fentanix.wcm.apps.client.search.base.WcmCondition(2, "DocumentTitle", "Document Title", "=", "" + i), true);
        tree.groupNodes(2, 3, false);
        tree.groupNodes(0, 4, false);
        StringBuilder values = new StringBuilder();
        for (Object leaf : tree.getAllLeaves())
            values.append(((com.fentanix.wcm.apps.client.search.base.WcmCondition) leaf).getValue());
        assertEquals("12345", values.toString());
    }

    /** A folder typed into an inserted row is pasted with its path: the copy of a row whose view was never set is read back whole. */
    @Test(timeout = 120000)
    public void anInsertedFolderRowIsPastedWithItsPath() throws Exception
    {
        VWBaseLaunchableApplication frame = start(750, 510, new WcmSearchAuthCore()::init);
        try
        {
            click(button(frame, "Add >"));
            final JTabbedPane tabs = (JTabbedPane) component(frame, JTabbedPane.class);
            SwingUtilities.invokeAndWait(new Runnable() { public void run() { tabs.setSelectedIndex(WcmSearchAuthCore.TAB_SELECTFOLDERS); } });
            final JTable table = (JTable) component(frame, JTable.class);
            selectRow(table, 0);
            click(button(frame, "Insert a row"));
            SwingUtilities.invokeAndWait(new Runnable() { public void run() {
                table.editCellAt(0, WcmFoldersModel.FOLDER_COL);
                ((JTextField) table.getEditorComponent()).setText("/Search RUN");
                table.getCellEditor().stopCellEditing();
            } });
            selectRow(table, 0);
            click(menuItem(frame, "Copy"));
            selectRow(table, 1);
            click(menuItem(frame, "Paste"));
            assertEquals(3, table.getRowCount());
            assertEquals("/Search RUN", table.getValueAt(1, WcmFoldersModel.FOLDER_COL));
        }
        finally
        {
            frame.dispose();
        }
    }

    /** A property picked in a search criteria row shows with the icon of its object type. */
    @Test(timeout = 120000)
    public void aPickedPropertyShowsItsTypeIcon() throws Exception
    {
        VWBaseLaunchableApplication frame = start(750, 510, new WcmSearchAuthCore()::init);
        try
        {
            click(button(frame, "Add >"));
            final JTabbedPane tabs = (JTabbedPane) component(frame, JTabbedPane.class);
            SwingUtilities.invokeAndWait(new Runnable() { public void run() { tabs.setSelectedIndex(WcmSearchAuthCore.TAB_SEARCHCRITERIA); } });
            final JTable table = (JTable) component(frame, JTable.class);
            final Object[] cell = new Object[2];
            SwingUtilities.invokeAndWait(new Runnable() { public void run() {
                table.editCellAt(0, WcmPropertyModel.PROPERTY_COL);
                // Picking an item in the combo box ends the edit, as a click does.
                ((javax.swing.JComboBox) table.getEditorComponent()).setSelectedIndex(1);
                // The renderer serves every cell, so it is read at once, before other cells paint.
                JLabel label = (JLabel) table.prepareRenderer(table.getCellRenderer(0, WcmPropertyModel.PROPERTY_COL), 0, WcmPropertyModel.PROPERTY_COL);
                cell[0] = label.getText();
                cell[1] = label.getIcon();
            } });
            assertEquals("Can Declare", cell[0]);
            assertNotNull(cell[1]);
        }
        finally
        {
            frame.dispose();
        }
    }

    /** Starts a designer as its main does: its frame with the start values, and the core initialized on the event thread. */
    public static VWBaseLaunchableApplication start(final int width, final int height, final Consumer<VWSessionInfo> core) throws Exception
    {
        final VWSessionInfo sessionInfo = startValues();
        final VWBaseLaunchableApplication frame = new VWBaseLaunchableApplication();
        // The application's splash timer builds the core on the event thread, as here.
        SwingUtilities.invokeLater(new Runnable() {
            public void run()
            {
                frame.init(sessionInfo);
                frame.setSize(width, height);
                frame.setVisible(true);
                core.accept(sessionInfo);
            }
        });
        return frame;
    }

    /** Starts the core as the application does, picks the object store and adds the search through the wizard. */
    private StoredSearch addNew() throws Exception
    {
        VWBaseLaunchableApplication frame = start(750, 510, new WcmSearchAuthCore()::init);
        String name = "Template " + UUID.randomUUID().toString().substring(0, 8);
        try
        {
            click(button(frame, "Add >"));
            clickWhenEnabled(button(frame, "Add New..."));
            Window wizard = dialog("Add a new search");
            setText(field(wizard, JTextField.class, null), name);
            click(button(wizard, "Browse..."));
            Window chooser = dialog("Select a Folder");
            select((JList) component(chooser, JList.class), 0);
            click(button(chooser, "Open"));
            clickWhenEnabled(button(chooser, "Select"));
            click(button(wizard, "Next >"));
            finish(wizard, name);
        }
        finally
        {
            frame.dispose();
        }
        StoredSearch stored = (StoredSearch) containee("OS1", name);
        assertNotNull("the search designer added " + name, stored);
        return stored;
    }

    /** The object the root folder of the store holds under the title, read through the client API. */
    public static BaseObject containee(String store, String title) throws Exception
    {
        return find(objectStore(store).getRootFolder().getContainees(), title);
    }

    public static ObjectStore objectStore(String store) throws Exception
    {
        Session session = ObjectFactory.getSession("Test", null, "administrator", "admin123");
        session.verify();
        return ObjectFactory.getObjectStore(store, session);
    }

    public static BaseObject find(BaseObjects objects, String title) throws Exception
    {
        for (Iterator it = objects.iterator(); it.hasNext(); )
        {
            BaseObject o = (BaseObject) it.next();
            if (o instanceof com.fentanix.wcm.api.Document && title.equals(((ReadableMetadataObject) o).getPropertyStringValue("DocumentTitle")))
                return o;
        }
        return null;
    }

    public static String content(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        in.close();
        // The server keeps the designer's XML as text in its default encoding.
        return new String(out.toByteArray());
    }

    // ------------------------------------------------------------ driving the windows as a user does

    public static void idle() throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
        Thread.sleep(20);
    }

    /** Clicks later on the event thread: a click may open a modal dialog. */
    public static void click(final AbstractButton button) throws Exception
    {
        SwingUtilities.invokeLater(new Runnable() { public void run() { button.doClick(); } });
        idle();
    }

    public static void clickWhenEnabled(AbstractButton button) throws Exception
    {
        while (!button.isEnabled())
            idle();
        click(button);
    }

    /** Gives the new document its title on the wizard's last page, finishes and waits for the wizard to close. */
    public static void finish(Window wizard, String title) throws Exception
    {
        setText(field(wizard, JTextField.class, "Document Title"), title);
        click(button(wizard, "Finish"));
        while (wizard.isShowing())
            idle();
    }

    public static void selectRow(final JTable table, final int row) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { table.setRowSelectionInterval(row, row); } });
        idle();
    }

    /** The item with the text on one of the menus of the window's menu bar. */
    public static JMenuItem menuItem(Container root, String text) throws Exception
    {
        JMenuBar bar = (JMenuBar) component(root, JMenuBar.class);
        for (int m = 0; m < bar.getMenuCount(); m++)
            for (int i = 0; bar.getMenu(m) != null && i < bar.getMenu(m).getItemCount(); i++)
                if (bar.getMenu(m).getItem(i) != null && text.equals(bar.getMenu(m).getItem(i).getText()))
                    return bar.getMenu(m).getItem(i);
        throw new AssertionError("no menu item " + text);
    }

    public static void setText(final JTextField field, final String text) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { field.setText(text); } });
    }

    public static void select(final JList list, final int index) throws Exception
    {
        SwingUtilities.invokeAndWait(new Runnable() { public void run() { list.setSelectedIndex(index); } });
    }

    /** The showing dialog with the title, waited for. */
    public static Window dialog(String title) throws Exception
    {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; idle())
        {
            Window[] windows = Window.getWindows();
            for (int i = 0; i < windows.length; i++)
                if (windows[i].isShowing() && windows[i] instanceof Dialog && title.equals(((Dialog) windows[i]).getTitle()))
                    return windows[i];
        }
        throw new AssertionError("no dialog " + title);
    }

    /** The showing button with the text, waited for. */
    public static AbstractButton button(Container root, String text) throws Exception
    {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; idle())
        {
            AbstractButton b = (AbstractButton) find(root, AbstractButton.class, text, null);
            if (b != null)
                return b;
        }
        throw new AssertionError("no button " + text);
    }

    public static Component component(Container root, Class type) throws Exception
    {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; idle())
        {
            Component c = find(root, type, null, null);
            if (c != null)
                return c;
        }
        throw new AssertionError("no " + type.getName());
    }

    /** The showing text field of the type, the first after the label when one is named. */
    public static JTextField field(Container root, Class type, String label) throws Exception
    {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; idle())
        {
            Component c = find(root, type, null, label);
            if (c != null)
                return (JTextField) c;
        }
        throw new AssertionError("no field " + label);
    }

    private static Component find(Component c, Class type, String text, String after)
    {
        Component[] found = new Component[1];
        boolean[] labelSeen = { after == null };
        walk(c, type, text, after, labelSeen, found);
        return found[0];
    }

    private static void walk(Component c, Class type, String text, String after, boolean[] labelSeen, Component[] found)
    {
        if (found[0] != null || !c.isShowing())
            return;
        if (!labelSeen[0] && c instanceof JLabel && after.equals(((JLabel) c).getText()))
            labelSeen[0] = true;
        else if (labelSeen[0] && type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText()))
                && (!(c instanceof JTextField) || ((JTextField) c).isEditable()))
        {
            found[0] = c;
            return;
        }
        if (c instanceof Container)
        {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++)
                walk(children[i], type, text, after, labelSeen, found);
        }
    }
}
