package com.fentanix.wcm.toolkit.server.util.workflow;

import java.text.Collator;

/**
 * This class represents a workflow participant.
 *
 */
public class ParticipantRef implements Comparable {

  /**
   * Distinguished name.
   */
  public String distinguishedName;

  /**
   * Short or Notes style name.
   */
  public String shortName;

  /**
   *  Display name.
   */
  public String displayName;

  /**
   * Unique identifier.
   */
  public String id;

  /**
   * GUID.
   */
  public String guid;

  /**
   * Domain string.
   */
  public String domainName;

  /**
   * True if this participant is a group.
   */
  public boolean isGroup;


  /**
   * Default constructor.
   */
  public ParticipantRef() {
    super();
  }

  /**
   * Constructor that takes the short name of the participant.
   *
   * @param shortName Short name of this participant.
   */
  public ParticipantRef(String shortName) {
    super();
    this.shortName = shortName;
  }


  /**
   * Compares participants by their displayName.
   *
   * @param o Object to compare
   * @return -1 object's name is less, 0 same, 1 object's name greater.
   */
  public int compareTo(Object o) {

    // Returns 0 when o is not a ParticipantRef or either displayName is null, so such entries
    // count as equal and a stable sort such as Collections.sort leaves them in place.
    int rc = 0;

    if (o instanceof ParticipantRef) {

      ParticipantRef pr = (ParticipantRef) o;

      if ((displayName != null) && (pr.displayName != null)) {
        // The collator uses the JVM default locale, so the order follows that locale's rules
        // rather than raw char codes.
        Collator collator = Collator.getInstance();
        rc = collator.compare(displayName, pr.displayName);
      }
    }

    return rc;

  }

  /**
   * Returns the shortName string representation of this participant.
   *
   * @return shortName string
   */
  public String toString() {
    return shortName;
  }



}
