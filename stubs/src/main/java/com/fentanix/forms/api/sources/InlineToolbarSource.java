// Stand-in for the forms product's InlineToolbarSource: commands that change a form's toolbar (add,
// change or remove buttons, move the toolbar), applied in the order they were appended.
package com.fentanix.forms.api.sources;

import com.fentanix.forms.api.toolbars.ButtonAction;
import com.fentanix.forms.api.toolbars.ButtonIcon;
import com.fentanix.forms.api.toolbars.ButtonText;
import com.fentanix.forms.api.types.ToolbarPosition;

import java.util.Vector;

public class InlineToolbarSource
{
    private static final int ADD = 0;
    private static final int MODIFY = 1;
    private static final int REMOVE = 2;
    private static final int POSITION = 3;

    private Vector commands = new Vector();

    InlineToolbarSource()
    {
    }

    public void appendAddCommand(String name, String type, ButtonText[] texts, ButtonIcon icon, ButtonAction action)
    {
        commands.add(new Object[] { new Integer(ADD), name, texts, icon, action });
    }

    /** Null parts leave the button's current ones. */
    public void appendModifyCommand(String name, String type, ButtonText[] texts, ButtonIcon icon, ButtonAction action)
    {
        commands.add(new Object[] { new Integer(MODIFY), name, texts, icon, action });
    }

    public void appendRemoveCommand(String name)
    {
        commands.add(new Object[] { new Integer(REMOVE), name, null, null, null });
    }

    public void appendPositionCommand(ToolbarPosition position)
    {
        commands.add(new Object[] { new Integer(POSITION), position, null, null, null });
    }

    /**
     * Applies the commands to a toolbar.
     * @param buttons the buttons, each {name, label, tooltip, icon url, script}; changed in place
     * @param position the toolbar position before the commands
     * @return the toolbar position after the commands
     */
    public ToolbarPosition applyTo(Vector buttons, ToolbarPosition position)
    {
        for (int i = 0; i < commands.size(); i++)
        {
            Object[] c = (Object[]) commands.get(i);
            int kind = ((Integer) c[0]).intValue();
            if (kind == POSITION)
            {
                position = (ToolbarPosition) c[1];
                continue;
            }
            String name = (String) c[1];
            String[] button = null;
            for (int j = 0; j < buttons.size(); j++)
            {
                if (((String[]) buttons.get(j))[0].equals(name))
                    button = (String[]) buttons.get(j);
            }
            if (kind == REMOVE)
            {
                buttons.remove(button);
            }
            else
            {
                if (kind == ADD)
                {
                    buttons.remove(button);
                    button = new String[] { name, name, null, null, null };
                    buttons.add(button);
                }
                if (button != null)
                {
                    ButtonText[] texts = (ButtonText[]) c[2];
                    if (texts != null && texts.length > 0)
                    {
                        button[1] = texts[0].getLabel();
                        button[2] = texts[0].getToolTip();
                    }
                    if (c[3] != null)
                        button[3] = ((ButtonIcon) c[3]).getSource();
                    if (c[4] != null)
                        button[4] = ((ButtonAction) c[4]).getCode();
                }
            }
        }
        return position;
    }
}
