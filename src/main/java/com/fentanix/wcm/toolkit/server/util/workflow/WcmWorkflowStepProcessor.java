package com.fentanix.wcm.toolkit.server.util.workflow;

/**
 * A step processor that a workflow template offers for its steps: the id of the processor and
 * its name.
 */
public class WcmWorkflowStepProcessor {

    /** step processor Id */
    private String id;
    /** name of the step processor */
    private String name;

    //------------------------------------------------------------------------
    public void setId(String id) {

        this.id = id;
    }

    //------------------------------------------------------------------------
    public void setName(String name) {

        this.name = name;
    }
}
