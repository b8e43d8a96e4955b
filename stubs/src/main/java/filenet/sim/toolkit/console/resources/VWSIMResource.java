/*
 * Stand-in for the resources of the workflow simulation console: its main window size as
 * "width, height".
 */
package filenet.sim.toolkit.console.resources;

public class VWSIMResource
{
    public static final String s_mainWindowDim = "800, 600";
}
