package com.fentanix.wcm.toolkit.client.ui;

/**
 * Class to contain information to be able to display an icon
 * for a document.
 */

public final class WcmDocIconInfo {
    /**
     * Both fields are set only in the constructor and never reassigned, so an instance always
     * keeps its path and index.
     */
    private String m_path;
    private int m_idx;

    /**
     * Constructor for WcmDocIconInfo
     * @param path the path for this icon
     * @param idx the index for this icon
     */
    public WcmDocIconInfo(String path, int idx) {
        m_path = path;
        m_idx = idx;
    }

    /**
     * Get the index for this icon.
     * @return the index
     */
    public int getIdx() {
        return m_idx;
    }

    /**
     * Get the path for this icon.
     * @return the path for this icon
     */
    public String getPath() {
        return m_path;
    }

}
