/*
 * Stand-in for the workflow engine client API: an attachment, a reference to an object in a
 * library (object store). Its literal form is "name|description|type|libraryType|library|id",
 * optionally followed by "|version".
 */
package filenet.vw.api;

public class VWAttachment
{
    private String attachmentName;
    private String attachmentDescription;
    private int type;
    private int libraryType;
    private String libraryName;
    private String id;
    private String version;

    public VWAttachment()
    {
    }

    static VWAttachment fromLiteral(String literal)
    {
        String[] parts = literal.split("\\|", -1);
        VWAttachment a = new VWAttachment();
        a.attachmentName = part(parts, 0);
        a.attachmentDescription = part(parts, 1);
        String t = part(parts, 2);
        a.type = t == null ? 0 : Integer.parseInt(t.trim());
        String lt = part(parts, 3);
        a.libraryType = lt == null ? 0 : Integer.parseInt(lt.trim());
        a.libraryName = part(parts, 4);
        a.id = part(parts, 5);
        a.version = part(parts, 6);
        return a;
    }

    private static String part(String[] parts, int i)
    {
        return i < parts.length && parts[i].length() > 0 ? parts[i] : null;
    }

    public String getAttachmentName()
    {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName)
    {
        this.attachmentName = attachmentName;
    }

    /**
     * Package-private in this stub, whereas the workflow engine client API's VWAttachment offers
     * getAttachmentDescription publicly; this stub also has no getLibraryType, so the library type
     * set here is read back only through toString.
     */
    String getAttachmentDescription()
    {
        return attachmentDescription;
    }

    public void setAttachmentDescription(String attachmentDescription)
    {
        this.attachmentDescription = attachmentDescription;
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setLibraryType(int libraryType)
    {
        this.libraryType = libraryType;
    }

    public String getLibraryName()
    {
        return libraryName;
    }

    public void setLibraryName(String libraryName)
    {
        this.libraryName = libraryName;
    }

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(attachmentName == null ? "" : attachmentName).append('|')
            .append(attachmentDescription == null ? "" : attachmentDescription).append('|')
            .append(type).append('|').append(libraryType).append('|')
            .append(libraryName == null ? "" : libraryName).append('|')
            .append(id == null ? "" : id);
        if (version != null)
            sb.append('|').append(version);
        return sb.toString();
    }
}
