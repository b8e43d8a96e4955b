/*
 * Stand-in for the resources of the workflow simulation designer: its main window size as
 * "width, height".
 */
package filenet.sim.apps.designer.resources;

public class VWSIMResource
{
    public static final String s_mainWindowDim = "800, 600";
}
