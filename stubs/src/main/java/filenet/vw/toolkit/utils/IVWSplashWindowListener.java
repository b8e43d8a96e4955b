/*
 * Stand-in for the workflow engine toolkit's splash window interface: the work to start while the
 * splash window shows.
 */
package filenet.vw.toolkit.utils;

public interface IVWSplashWindowListener
{
    void startProcessing();
}
