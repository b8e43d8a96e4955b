/*
 * Stand-in for the workflow engine's content integration: gives the documents, folders and
 * custom objects of the content repository as items workflow expressions can test.
 */
package filenet.vw.idm.toolkit;

public interface IVWIDMFactory
{
    IVWIDMFactoryProperties getProperties();

    Object getIDMDocument(String library, String versionSeriesId, String id) throws Exception;

    IVWIDMLibrary getIDMLibrary(String library) throws Exception;
}
