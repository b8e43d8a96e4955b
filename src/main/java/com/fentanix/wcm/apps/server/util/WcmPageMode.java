package com.fentanix.wcm.apps.server.util;

/**
 * Type of operation being performed on a page.
 *
 */
public class WcmPageMode
{
	/** Add Document page. */
	public static final int ADD_DOCUMENT = 1;

	/** Checkin Document page. */
	public static final int CHECKIN_DOCUMENT = 2;

	/** Checkout Document page. */
	public static final int CHECKOUT_DOCUMENT = 3;

	/** Add Folder page. */
	public static final int ADD_FOLDER = 4;

	/** View Document page. */
	public static final int VIEW_DOCUMENT = 5;

	/** View Folder page. */
	public static final int VIEW_FOLDER = 6;

	/** View Custom Object page. */
	public static final int VIEW_CUSTOM_OBJECT = 7;

	/** Add Custom Object page. */
	public static final int ADD_CUSTOM_OBJECT = 8;

	/** Add Workflow Subscription page. */
	public static final int ADD_WORKFLOW_SUBSCRIPTION = 9;

	/** Modify Workflow Subscription page. */
	public static final int MODIFY_WORKFLOW_SUBSCRIPTION = 10;
        
        /** Save Document page. */
	public final static int SAVE_DOCUMENT = 11;
        
        /** Promote Version page. */
        public final static int PROMOTE_VERSION = 12;

        /** Add Security Policy. */
        public final static int ADD_SECURITY_POLICY = 13;

        /** Modify Security Policy. */
        public final static int MODIFY_SECURITY_POLICY = 14;

        /** View Security Policy. */
        public final static int VIEW_SECURITY_POLICY = 15;
        
        /** Add Security Template. */
        public final static int ADD_SECURITY_TEMPLATE = 16;

        /** Modify Security Template. */
        public final static int MODIFY_SECURITY_TEMPLATE = 17;

        /** View Security Template. */
        public final static int VIEW_SECURITY_TEMPLATE = 18;
        
        /** Add Document page from entry template. */
        public final static int ENTRY_TEMPLATE_ADD_DOCUMENT = 19;

        /** Add Folder page from entry template. */
        public final static int ENTRY_TEMPLATE_ADD_FOLDER = 20;

        /** Add Custom Object page from entry template. */
        public final static int ENTRY_TEMPLATE_ADD_CUSTOM_OBJECT = 21;

        /** Modify Folder page. */
        public final static int MODIFY_FOLDER = 22;

        /** Modify Custom Object page. */
        public final static int MODIFY_CUSTOM_OBJECT = 23;

        /** View Workflow Subscription page. */
	public static final int VIEW_WORKFLOW_SUBSCRIPTION = 24;
        
        /** Create Link . */
        public final static int CREATE_LINK = 25;
        
        /** View Link . */
        public final static int VIEW_LINK = 26;

        /** Reconvert a CFW Link. */
        public final static int RECONVERT_CFW_LINK = 27;

        /**
         * The relationship modes continue the sequence at 28. Nothing checks for duplicate values,
         * so a new mode must take an unused number, which is 31 after these.
         */
        public final static int ADD_CHILD_RELATIONSHIP = 28;
        public final static int MODIFY_CHILD_RELATIONSHIP = 29;
        public final static int VIEW_CHILD_RELATIONSHIP = 30;

} // WcmPageMode
