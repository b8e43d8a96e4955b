package com.fentanix.wcm.apps.client.publish.ui;

import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.button;
import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.click;
import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.clickWhenEnabled;
import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.component;
import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.content;
import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.dialog;
import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.find;
import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.finish;
import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.idle;
import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.objectStore;
import static com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest.start;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fentanix.wcm.api.Folder;
import com.fentanix.wcm.api.PublishTemplate;
import com.fentanix.wcm.apps.client.publish.PublishTemplateContentConverter;
import com.fentanix.wcm.apps.client.search.ui.WcmSearchAuthCoreTest;

import filenet.vw.toolkit.utils.VWBaseLaunchableApplication;

import java.awt.Window;
import java.util.UUID;

import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The publish designer: started as its main starts it, it builds a publish template that
 * publishes into a folder and adds it to that folder; the template is read back through the client API.
 */
public class WcmPublishAuthCoreTest
{
    @BeforeClass
    public static void needsDisplay()
    {
        WcmSearchAuthCoreTest.needsDisplay();
    }

    @Test(timeout = 120000)
    public void addNewStoresThePublishTemplate() throws Exception
    {
        String name = "Publish " + UUID.randomUUID().toString().substring(0, 8);
        Folder folder = objectStore("OS1").getRootFolder().addSubFolder(name, null, null);

        VWBaseLaunchableApplication frame = start(700, 620, new WcmPublishAuthCore()::init);
        try
        {
            final JComboBox stores = (JComboBox) component(frame, JComboBox.class);
            SwingUtilities.invokeAndWait(new Runnable() { public void run() { stores.setSelectedIndex(0); } });
            click(button(frame, "Browse..."));
            Window chooser = dialog("Select Destination Folder");
            selectItem((JList) component(chooser, JList.class), name);
            click(button(chooser, "Select"));
            clickWhenEnabled(button(frame, "Add New..."));
            Window wizard = dialog("Add a new template");
            click(button(wizard, "Browse..."));
            chooser = dialog("Select a Folder");
            selectItem((JList) component(chooser, JList.class), name);
            click(button(chooser, "Select"));
            click(button(wizard, "Next >"));
            finish(wizard, name);
        }
        finally
        {
            frame.dispose();
        }

        PublishTemplate stored = (PublishTemplate) find(folder.getContainees(), name);
        assertNotNull("the publish designer added " + name, stored);
        String xml = content(stored.getContent());
        assertTrue(xml, xml.indexOf(folder.getId()) > 0);
    }

    /** A permission's SID set after the template XML was written once is in the next XML. */
    @Test
    public void aPermissionSidSetAfterToStringIsWritten() throws Exception
    {
        PublishTemplateContentConverter converter = new PublishTemplateContentConverter();
        converter.setNewPublishApplySecurityFrom(PublishTemplateContentConverter.APPLYFROMNONE);
        converter.addApplySecurityPermission("author", (short) 2000, 998, (short) 0);
        converter.toString();
        converter.setApplySecurityPermissionSID("S-1-5-11", 0);
        String xml = converter.toString();
        assertTrue(xml, xml.indexOf("S-1-5-11") > 0);
    }

    /** Selects the list item whose text holds the given text, once the list shows it. */
    private static void selectItem(final JList list, String text) throws Exception
    {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; idle())
        {
            for (int i = 0; i < list.getModel().getSize(); i++)
            {
                if (String.valueOf(list.getModel().getElementAt(i)).indexOf(text) >= 0)
                {
                    final int index = i;
                    SwingUtilities.invokeAndWait(new Runnable() { public void run() { list.setSelectedIndex(index); } });
                    return;
                }
            }
        }
        throw new AssertionError("no item " + text);
    }
}
