/*
 * Stand-in for the workflow engine toolkit's splash window: a small window with a busy indicator,
 * shown while its listener starts processing.
 */
package filenet.vw.toolkit.utils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.Timer;

public class VWSplashWindow extends JWindow
{
    public VWSplashWindow(Frame owner)
    {
        super(owner);
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        JProgressBar bar = new JProgressBar();
        bar.setIndeterminate(true);
        panel.add(bar, BorderLayout.CENTER);
        getContentPane().add(panel);
        setSize(300, 70);
        setLocationRelativeTo(owner);
    }

    /** Shows the window; after delay milliseconds the listener starts, then the window closes. */
    public void start(final IVWSplashWindowListener listener, int delay)
    {
        setVisible(true);
        Timer timer = new Timer(delay, new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                try
                {
                    listener.startProcessing();
                }
                finally
                {
                    dispose();
                }
            }
        });
        timer.setRepeats(false);
        timer.start();
    }
}
