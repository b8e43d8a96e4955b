// Stands in for the content repository server's client API: the error every repository call throws.
package com.fentanix.api.exception;

import java.text.MessageFormat;

public class EngineRuntimeException extends RuntimeException {

    private final ExceptionCode code;
    private final Object[] args;

    public EngineRuntimeException(ExceptionCode code) {
        this(code, new Object[0]);
    }

    public EngineRuntimeException(ExceptionCode code, Object[] args) {
        super(code.getKey() + ": " + MessageFormat.format(code.getMessage().replace("'", "''"), args));
        this.code = code;
        this.args = args;
    }

    public EngineRuntimeException(Throwable cause, ExceptionCode code, Object[] args) {
        this(code, args);
        initCause(cause);
    }

    public ExceptionCode getExceptionCode() {
        return code;
    }

    public ErrorStack getAsErrorStack() {
        return new ErrorStack(code, new ErrorRecord[] { new ErrorRecord(getMessage(), getClass().getName(), args) });
    }
}
