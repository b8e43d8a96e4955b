// Stands in for the content repository server's client API: the records of a failed call.
package com.fentanix.api.exception;

public class ErrorStack implements java.io.Serializable {

    private final ExceptionCode code;
    private final ErrorRecord[] records;

    public ErrorStack(ExceptionCode code, ErrorRecord[] records) {
        this.code = code;
        this.records = records;
    }

    public ExceptionCode getExceptionCode() {
        return code;
    }

    public ErrorRecord[] getErrorRecords() {
        return records;
    }
}
