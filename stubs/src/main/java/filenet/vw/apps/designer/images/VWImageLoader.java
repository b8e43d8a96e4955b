/*
 * Stand-in for the image loader of the workflow designer: loads an image stored beside this class.
 */
package filenet.vw.apps.designer.images;

import javax.swing.ImageIcon;

import filenet.vw.toolkit.utils.images.VWBaseImageLoader;

public class VWImageLoader
{
    public static ImageIcon createImageIcon(String imageFile)
    {
        return VWBaseImageLoader.createImageIcon(VWImageLoader.class, imageFile);
    }
}
