/*
 * Turns a content server's HTTP status line, plus an optional status detail header value, into a
 * status code, a message and a numeric detail code, and maps error combinations to typed
 * exceptions. Callers build an instance from a status line (or from a code and message), may then
 * pass the header value to parseStatusDetail, and finally call check, which either returns or
 * throws. parseStatusDetail must run before check or isTimeMismatchError for detail-specific
 * handling; otherwise the detail code stays -1 and the generic branches apply. Malformed status
 * lines become a 500 with a fixed message.
 */
package com.fentanix.wcm.api.impl.content;

import com.fentanix.wcm.api.BadReferenceException;
import com.fentanix.wcm.api.BaseRuntimeException;
import com.fentanix.wcm.api.ElementOrderException;
import com.fentanix.wcm.api.InsufficientPermissionException;
import com.fentanix.wcm.api.NoContentInRefException;
import com.fentanix.wcm.api.RemoteServerException;
import com.fentanix.wcm.api.impl.ExceptionUtil;
import com.fentanix.wcm.api.impl.WcmString;

import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Parses HTTP status lines and status detail headers from content server responses.
 */
class ResponseStatus
{
    /**
     * Name of the response header whose value has the form of a numeric detail code, a space, then
     * text, which is the form parseStatusDetail reads.
     */
    static final String X_STATUS_DETAIL = "X-Status-Detail";

    /** HTTP 100 Continue status code. */
    static final int HTTP_CONTINUE = 100;

    // ----------------------- Status detail codes -----------------

    // 400
    private static final int ERR_400_BAD_REQUEST = 107;
    private static final int ERR_400_AUTH_ERROR = 114;
    private static final int ERR_400_BAD_ARG = 113;
    private static final int ERR_400_MISSING_ARGS = 111;
    private static final int ERR_400_MISSING_HEADERS = 117;
    private static final int ERR_400_PARSE_ERROR = 112;

    // 403
    private static final int ERR_403_ACCESS_DENIED = 108;
    private static final int ERR_403_ELEMENT_OUT_OF_ORDER = 128;
    private static final int ERR_403_INVALID_LOGON = 115;
    private static final int ERR_403_NO_CONTENT_IN_REF = 125;
    private static final int ERR_403_NOT_RESERVATION = 119;

    // 404
    private static final int ERR_404_BAD_DOCID = 118;
    private static final int ERR_404_ELEMENT_NOT_FOUND = 124;
    private static final int ERR_404_ELEMENT_NOT_FOUND_FOR_RESERVATION = 127;
    private static final int ERR_404_OBJECT_STORE_NOT_FOUND = 116;
    private static final int ERR_404_NOT_FOUND = 109;
    private static final int ERR_404_VSID_NOT_FOUND = 121;

    // 500
    private static final int ERR_500_FUNC_FAILURE = 123;
    private static final int ERR_500_INVALID_CONTENT_ELEM = 126;
    private static final int ERR_500_UNEXPECTED_EXCEPTION = 120;
    private static final int ERR_500_VSID_MISMATCH = 122;
    private static final int ERR_500_DATABASE_FULL = 129;

    // 6xx are proxy specific
    private static final int ERR_500_NO_PROXY_SESSION = 601;
    private static final int ERR_500_PROXY_UNEXPECTED_EXCEPTION = 602;

    /**
     * Handled in check together with 123 and 602, all reported as a remote server failure.
     */
    private static final int ERR_500_CE_API_ERR = 510;

    private int code;
    private String message;
    private int errCode = -1; // -1 until a status detail has been parsed

    /**
     * Takes the code and message as given; errCode stays -1 until parseStatusDetail succeeds.
     */
    ResponseStatus(int code, String message)
    {
        this.code = code;
        this.message = message;
    }

    /** Parse a status line in an HTTP response */
    ResponseStatus(String statusLine)
    {
        // -1 marks "not parsed"; any path that fails to set it ends in the 500 fallback below.
        this.code = -1;
        int length = statusLine.length();
        // A length above 12 guarantees that index 6 and index 9 exist, e.g. "HTTP/1.1 200 OK" has
        // length 15.
        if (length > 12 && statusLine.substring(0, 5).equals("HTTP/"))
        {
            // Only the form HTTP/x.y is accepted, with the dot at index 6.
            if (statusLine.charAt(6) == '.')
            {
                // Skip space after HTTP/1.x
                int statusCodeStart;
                // Starts just past "HTTP/1.1 " and skips any extra spaces; if only spaces remain,
                // the start equals the length.
                for (statusCodeStart = 9; statusCodeStart < length; ++statusCodeStart)
                {
                    if (statusLine.charAt(statusCodeStart) != ' ')
                    {
                        break;
                    }
                }
                // Get character after status code (usually a space):
                int statusCodeEnd;
                // Scans to the next space or the end; for "HTTP/1.1 404 Not Found" the start is 9,
                // the end is 12, so the code is 404 and the message is "Not Found".
                for (statusCodeEnd = statusCodeStart + 1; statusCodeEnd < length; ++statusCodeEnd)
                {
                    if (statusLine.charAt(statusCodeEnd) == ' ')
                    {
                        break;
                    }
                }
                // A non-numeric code, or a start at the end of the line (which makes the end one
                // past the length), throws here; the error is logged and the code stays -1.
                try
                {
                    this.code = Integer.parseInt(statusLine.substring(statusCodeStart, statusCodeEnd));
                    this.message = statusLine.substring(statusCodeEnd).trim();
                }
                catch (Throwable i)
                {
                    ExceptionUtil.logIgnore(i);
                }
            } // status line starts with HTTP/x.y
        } // status line is not too short, and starts with HTTP/

        // Any unparseable line is treated as a server error so that check will throw.
        if (this.code == -1)
        {
            this.code = HttpURLConnection.HTTP_INTERNAL_ERROR;
            this.message = "Server Error: Invalid response from server";
        }
    }


    int getCode()
    {
        return code;
    }


    /** Return true if the HTTP status implies an error */
    boolean isError()
    {
        // Counts 4xx and 5xx alike.
        return code >= HttpURLConnection.HTTP_BAD_REQUEST;
    }
    
    boolean isTimeMismatchError()
    {
        // Requires both HTTP 403 and detail code 107; without a prior parseStatusDetail call,
        // errCode is -1 and this is false.
        return HttpURLConnection.HTTP_FORBIDDEN == code && this.errCode == ERR_400_BAD_REQUEST;
    }

    String getMessage()
    {
        return message;
    }


    /**
     * Null or empty input leaves the status unchanged; otherwise the detail text is always
     * appended to the message, even if the code part fails to parse.
     */
    void parseStatusDetail(String StatusDetailStr)
    {
        if (StatusDetailStr != null && StatusDetailStr.length() > 0)
        {
            try
            {
                // For "124 Element missing" errCode becomes 124 and the text becomes "Element
                // missing", so a message of "Not Found" becomes "Not Found: Element missing". With
                // no space, indexOf gives -1 and substring throws, so errCode is kept and the
                // whole string is appended.
                int i = StatusDetailStr.indexOf(' ');
                errCode = Integer.parseInt(StatusDetailStr.substring(0, i));
                StatusDetailStr = StatusDetailStr.substring(i + 1).trim();
            }
            catch (Throwable i)
            {
                // A failure at parseInt leaves errCode and the header string unchanged.
                ExceptionUtil.logIgnore(i);
            }

            // status detail changes the message text.
            this.message = new StringBuffer().append(this.message).append(": ").append(StatusDetailStr).toString();
        }
    }

    /** Throw an exception if this status represents an error. */
    void check(String path, Locale locale)
    {
        // Only 200, 201, 202 and 206 return normally; every other code, including 1xx, 204 and
        // 3xx, reaches a throw.
        switch (code)
        {
        case HttpURLConnection.HTTP_OK:
        case HttpURLConnection.HTTP_CREATED:
        case HttpURLConnection.HTTP_ACCEPTED:
        case HttpURLConnection.HTTP_PARTIAL:
            break;

        case HttpURLConnection.HTTP_NOT_FOUND:
            // Each branch throws, so there is no fall-through; an unset detail code (-1) gives the
            // generic "Document not found".
            switch (this.errCode)
            {
            case ERR_404_ELEMENT_NOT_FOUND_FOR_RESERVATION:
                throw new BadReferenceException(WcmString.localize(locale,
                    "api.ResponseStatus.contentElemNotFoundForReservation",
                    "{0}: Content element for this reservation does not yet exist", path));
            case ERR_404_ELEMENT_NOT_FOUND:
                throw new BadReferenceException(WcmString.localize(locale,
                    "api.ResponseStatus.contentElemNotFound",
                    "{0}: Content element for this document not found", path));
            case ERR_404_VSID_NOT_FOUND:
                throw new BadReferenceException(WcmString.localize(locale,
                    "api.ResponseStatus.vsidNotFound", "{0}: Document version series not found", path));
            case ERR_404_BAD_DOCID:
                throw new BadReferenceException(WcmString.localize(locale,
                    "api.ResponseStatus.reservationNotFound", "{0}: Document reservation not found", path));
            case ERR_404_OBJECT_STORE_NOT_FOUND:
                throw new BadReferenceException(WcmString.localize(locale,
                    "api.ResponseStatus.objectStoreNotFound", "{0}: ObjectStore not found", path));
            default: // 109 not found or any other detail code
                throw new BadReferenceException(WcmString.localize(locale,
                    "api.ResponseStatus.docNotFound", "{0}: Document not found", path));
            }

        case HttpURLConnection.HTTP_FORBIDDEN:
            // The default covers detail code 108, an unset detail code and any other detail code,
            // all reported as a permission failure.
            switch (this.errCode)
            {
            case ERR_403_NOT_RESERVATION:
                throw new BadReferenceException(WcmString.localize(locale,
                    "api.ResponseStatus.notReservation",
                    "{0}: The document is not a reservation and cannot be modified.", path));
            case ERR_403_ELEMENT_OUT_OF_ORDER:
                throw new ElementOrderException(WcmString.localize(locale,
                    "api.ResponseStatus.elementOutOfOrder",
                    "{0}: The element number is out of order. New content must be added in order.", path));
            case ERR_403_INVALID_LOGON:
                throw new InsufficientPermissionException(WcmString.localize(locale,
                    "api.ResponseStatus.invalidLogon", "{0}: Unknown user or bad password", path));
            case ERR_403_NO_CONTENT_IN_REF:
                throw new NoContentInRefException(WcmString.localize(locale,
                    "api.ResponseStatus.noContentInRef", "{0}: The document is a reference and has content elsewhere.", path));
            default:
            // 108 access denied or default
            throw new InsufficientPermissionException(WcmString.localize(locale,
                "api.ResponseStatus.accessDenied",
                "{0}: The user does not have permission to access or modify this document.", path));
            }

        default:
            // Reached for every status not matched above, including 500 and non-error codes such
            // as 204.
            switch (this.errCode)
            {
            case ERR_500_CE_API_ERR:
            case ERR_500_FUNC_FAILURE:
            case ERR_500_PROXY_UNEXPECTED_EXCEPTION:
                // The message here already holds any detail text appended by parseStatusDetail.
                throw new RemoteServerException(WcmString.localize(
                    locale, "api.ResponseStatus.proxyUnexpectedException", "{0}: {1} ", path, message));
            case ERR_500_NO_PROXY_SESSION:
                throw new BaseRuntimeException(WcmString.localize(
                    locale, "api.ResponseStatus.noProxySession", "{0}: {1} ", path, message));
            default:
                // The message includes the numeric status, e.g. "path: Unexpected HTTP status 302
                // Found".
                throw new RemoteServerException(WcmString.localize(
                    locale, "api.ResponseStatus.httpStatus", "{0}: Unexpected HTTP status {1} {2}", path, Integer
                        .toString(code), message));
            }
        }
        // Return without exception.
    }
}
