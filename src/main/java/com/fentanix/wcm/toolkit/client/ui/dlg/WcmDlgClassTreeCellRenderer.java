package com.fentanix.wcm.toolkit.client.ui.dlg;

import java.awt.Component;
import java.awt.ComponentOrientation;
import java.util.Locale;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Tree cell renderer for the class tree. Each node shows its WcmDlgClassDescItem's display name
 * (its toString) with the icons set on the renderer; as with the other renderers here, the
 * orientation follows the default locale, so right-to-left text is shown properly.
 */
class WcmDlgClassTreeCellRenderer extends DefaultTreeCellRenderer
{
   public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
                                                 boolean expanded, boolean leaf, int row,
                                                 boolean hasFocus)
   {
      super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
      // Reapplied on every call because one component paints every node.
      applyComponentOrientation(ComponentOrientation.getOrientation(Locale.getDefault()));
      return this;
   }
}
