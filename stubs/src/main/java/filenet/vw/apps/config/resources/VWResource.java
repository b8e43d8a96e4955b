/*
 * Stand-in for the resources of the workflow engine's config application: its main window size as
 * "width, height".
 */
package filenet.vw.apps.config.resources;

public class VWResource
{
    public static final String s_mainWindowDim = "800, 600";
}
