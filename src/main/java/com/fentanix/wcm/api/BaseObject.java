package com.fentanix.wcm.api;

/**
 * The root interface of every object of the content repository reached through this API:
 * Document, Folder, CustomObject, ObjectStore and the rest extend it. As a ValueObject it can be
 * the value of an object-valued property.
 * <p>
 * The TYPE_ constants are the values getObjectType returns for the object types the API
 * builds; util.Name turns a value back into its constant name.
 */
public interface BaseObject extends ValueObject
{
    public static final int TYPE_STORED_SEARCH                           = -100;
    public static final int TYPE_PUBLISH_TEMPLATE                        = -101;
    public static final int TYPE_PUBLISH_REQUEST                         = -102;
    public static final int TYPE_STYLE_TEMPLATE                          = -103;
    public static final int TYPE_DOCUMENT                                = 1;
    public static final int TYPE_FOLDER                                  = 2;
    public static final int TYPE_ANNOTATION                              = 3;
    public static final int TYPE_OBJECT_STORE                            = 4;
    public static final int TYPE_CUSTOMOBJECT                            = 15;
    public static final int TYPE_PROPERTYDESCRIPTION                     = 24;
    public static final int TYPE_CLASSDESCRIPTION                        = 25;
    public static final int TYPE_CHOICELIST                              = 1026;
    public static final int TYPE_DYNAMICREFERENTIALCONTAINMENTRELATIONSHIP = 1050;
    public static final int TYPE_REFERENTIALCONTAINMENTRELATIONSHIP      = 1124;
    public static final int TYPE_VERSIONSERIES                           = 1140;
    public static final int TYPE_EVENTACTION                             = 1143;
    public static final int TYPE_WORKFLOWSUBSCRIPTION                    = 1144;
    public static final int TYPE_LINK                                    = 1156;
    public static final int TYPE_WORKFLOWDEFINITION                      = 1160;
    public static final int TYPE_WORKFLOW_INSTANCE_SUBSCRIPTION          = 1165;
    public static final int TYPE_WORKFLOW_CLASS_SUBSCRIPTION             = 1166;
    public static final int TYPE_SECURITY_POLICY                         = 1170;
    public static final int TYPE_SECURITY_TEMPLATE                       = 1175;
    public static final int TYPE_EVENT                                   = 1180;
    public static final int TYPE_AUDITDEFINITION                         = 1181;
    public static final int TYPE_MARKINGSET                              = 1200;
    public static final int TYPE_FEATUREADDON                            = 1202;
    public static final int TYPE_SUBSCRIBEDEVENT                         = 1204;
    public static final int TYPE_USER                                    = 2000;
    public static final int TYPE_GROUP                                   = 2001;
    public static final int TYPE_ENTIRENETWORK                           = 2004;
    public static final int TYPE_DOMAIN                                  = 2005;
    public static final int TYPE_REALM                                   = 2006;

    /**
     * Returns the object's id (a GUID for repository objects).
     */
    public String getId();

    /**
     * Returns the object's name.
     */
    public String getName();

    /**
     * Returns the id of the object's class.
     */
    public String getClassId();

    /**
     * Returns the id of the object store holding the object, or null for an object found by a
     * search over several object stores.
     */
    public String getObjectStoreId();

    /**
     * Returns the object's type, one of the TYPE_ constants.
     */
    public int getObjectType();

    /**
     * Returns the session the object was obtained in.
     */
    public Session getSession();

    /**
     * Returns the object that stands for this one; an object that wraps another returns the
     * wrapped one, the others return themselves.
     */
    public BaseObject thisBaseObject();
}
