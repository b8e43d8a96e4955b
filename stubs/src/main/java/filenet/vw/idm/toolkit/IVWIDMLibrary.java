/*
 * Stand-in for the workflow engine's content integration: a library (object store) whose folders
 * and custom objects workflow expressions can test.
 */
package filenet.vw.idm.toolkit;

public interface IVWIDMLibrary
{
    Object getFolder(String id) throws Exception;

    Object getCustomObject(String id) throws Exception;
}
