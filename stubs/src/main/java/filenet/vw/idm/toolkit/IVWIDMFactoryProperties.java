/*
 * Stand-in for the workflow engine's content integration: the settings of a factory, such as the
 * content session ("Session") it reads objects with.
 */
package filenet.vw.idm.toolkit;

public interface IVWIDMFactoryProperties
{
    void setProperty(String name, Object value);
}
