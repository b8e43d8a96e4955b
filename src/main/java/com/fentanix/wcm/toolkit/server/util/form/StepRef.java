package com.fentanix.wcm.toolkit.server.util.form;

/**
 * This class holds details about a step reference.
 */
public class StepRef
{
  public String sheetName;
  public String stepName;
  public String stepId;
  
  private static String KEY = "_StepRef";
  
  public StepRef()
  {
  }
  public StepRef(String stepRef) throws Exception
  {
    setRefData(stepRef);
  }
  public StepRef(String sheetName, String stepName, String stepId) throws Exception
  {
    this.sheetName = sheetName;
    this.stepName = stepName;
    this.stepId = stepId;
  }
  
  /**
   * Clears out the data in a StepRef object.
   */
  public void clearData()
  {
    this.sheetName = null;
    this.stepName = null;
    this.stepId = null;
  }
  
  /**
   * Returns the step reference string.  The proper format for a
   * summary reference is:
   * <br>
   * SHEETNAME:STEPELEMENTNAME:STEPELEMENTID
   * 
   * @return A string representing a summary reference or null if data is incomplete.
   */
  public String getStepReference()
  {
    String stepReference = null;
    if (this.sheetName != null && this.stepName != null && this.stepId != null)
    {
      // Built only when all three parts are set; e.g. "S", "Step", "12" give "S:Step:12".
      stepReference = new StringBuffer().append(sheetName).append(":")
                                        .append(stepName).append(":")
                                        .append(stepId).toString();
    }
    return stepReference;
  }
  
  /**
   * populates the StepRef object from summary-type reference
   * format SHEETNAME:STEPELEMENTNAME:STEPELEMENTID
   * 
   * @param stepRef summary reference
   * @exception Exception
   */
  public void loadFromReference(String stepRef) throws Exception
  {
    setRefData(stepRef);
  }
  
  /**
   * Parses a string, using its embedded colon (':') delimiters from the end, and populates the step
   * reference information (sheet name, step name, and step id).
   * 
   * @param stepRef The string with step reference information.
   * @throws An exception if there are less than 3 parts (sheet name, step name, step id) to the
   * input stepRef.
   */
  private void setRefData(String stepRef) throws Exception
  {
    // Splits at the last two colons, so the sheet name may contain colons but the step name and id
    // may not; e.g. "a:b:c:d" gives sheet "a:b", step "c", id "d".
    int last = stepRef.lastIndexOf(":", stepRef.length());
    this.stepId = stepRef.substring(last+1);
    // With fewer than two colons, substring gets index -1 and throws
    // StringIndexOutOfBoundsException after stepId, and possibly stepName, were already
    // overwritten. A null stepRef throws NullPointerException.
    int second = stepRef.lastIndexOf(':', last-1);
    this.stepName = stepRef.substring(second+1, last);
    this.sheetName = stepRef.substring(0, second);
  }

}
