package com.fentanix.wcm.apps.server.util.webdav.util;

/**
 * Depth class.
 */
public class Depth 
{
    /**
     * The int constructor accepts only 0 and 1. Any other value, INFINITY included, leaves the
     * depth INVALID.
     */
    private int depth = INVALID;

    public static final int INVALID = -2;
    public static final int ZERO = 0;
    public static final int ONE = 1;
    public static final int INFINITY = -1;

    /**
     * Depth constructor.
     *
     * @param nDepth The depth as an int
     */
    public Depth (int nDepth) 
    {
        switch (nDepth) 
	{
	case ZERO:
	case ONE:
	  depth = nDepth;
	  break;
        } 
    }

    /**
     * Depth constructor.
     *
     * @param strDepthHeader The depth which is a header String
     */
    public Depth (String strDepthHeader) 
    {
        // A missing header, or "infinity" in any letter case, means INFINITY.
        if (null != strDepthHeader && !strDepthHeader.equalsIgnoreCase(WebDAVHeader.HEADER_DEPTH_INFINTY)) 
	{
	  try 
	  {
	    depth = Integer.parseInt(strDepthHeader);
	  } 
	  catch (NumberFormatException ex) 
	  {
	    depth = INVALID;
	  }
        } 
	else 
	{
	  depth = INFINITY;
	}

	// Check first 3 cases, set invalid if none match
        switch (depth) 
	{
	case ZERO:
	case ONE:
	case INFINITY:
	  break;
	default:
	  depth = INVALID;
        } 
    }

    /**
     * Get the depth in int format.
     *
     * @return depth The depth
     */
    public int getValue() 
    {
        return depth;
    }

    /**
     * Does the depth contain a valid value.
     *
     * @return The flag whether depth is valid 
     */
    public boolean isValid() 
    {
        return depth != INVALID;
    }

    /**
     * Return depth as a String.
     *
     * @return The depth
     */
    public String toString() 
    {
        if (depth == INVALID) 
	{
            return "invalid";
        } 
	else if (depth == INFINITY) 
	{
            return WebDAVHeader.HEADER_DEPTH_INFINTY;
        } 
	else 
	{
            return Integer.toString(depth);
        }
    }
}
