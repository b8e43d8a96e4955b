/*
 * Stand-in for the workflow engine client API: an object that writes itself as an XML block.
 */
package filenet.vw.api;

public interface IVWtoXML
{
    void toXML(StringBuffer buffer);
}
