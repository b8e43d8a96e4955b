/*
 * Stand-in for the workflow engine toolkit's image loader: image icons from resources stored
 * beside a class, and buttons showing them.
 */
package filenet.vw.toolkit.utils.images;

import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.net.URL;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

public class VWBaseImageLoader
{
    /** The image stored beside the class under the given name; a blank 16 by 16 image when there is none. */
    public static ImageIcon createImageIcon(Class anchor, String imageFile)
    {
        URL url = anchor.getResource(imageFile);
        return url == null ? new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), imageFile) : new ImageIcon(url);
    }

    public static JButton createIconButton(Class anchor, String imageFile, String toolTipText)
    {
        JButton button = new JButton();
        decorate(button, anchor, imageFile, toolTipText);
        return button;
    }

    public static JToggleButton createIconToggleButton(Class anchor, String imageFile, String toolTipText)
    {
        JToggleButton button = new JToggleButton();
        decorate(button, anchor, imageFile, toolTipText);
        return button;
    }

    /** A tool bar button that takes no focus, a toggle button when asked. */
    public static AbstractButton createToolBarButton(Class anchor, String imageFile, String toolTipText, boolean toggleButton)
    {
        AbstractButton button = toggleButton ? (AbstractButton)new JToggleButton() : new JButton();
        decorate(button, anchor, imageFile, toolTipText);
        button.setFocusable(false);
        button.setMargin(new Insets(1, 1, 1, 1));
        return button;
    }

    public static void addToolbarSeparator(JToolBar toolBar)
    {
        toolBar.addSeparator();
    }

    /** Shows the image, or the tool tip text when the image is missing. */
    private static void decorate(AbstractButton button, Class anchor, String imageFile, String toolTipText)
    {
        if (anchor.getResource(imageFile) != null)
            button.setIcon(createImageIcon(anchor, imageFile));
        else
            button.setText(toolTipText);
        button.setToolTipText(toolTipText);
    }
}
