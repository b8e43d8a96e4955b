/*
 * Stand-in for the workflow engine's content integration: an object of a library (object store)
 * that workflow expressions can test.
 */
package filenet.vw.idm.toolkit;

public interface IVWIDMItem
{
}
