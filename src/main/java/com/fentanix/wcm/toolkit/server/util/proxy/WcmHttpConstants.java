package com.fentanix.wcm.toolkit.server.util.proxy;

//
// WcmHttpConstants contains the constants used by WcmHttpProxyRequest and 
// related classes.
//
class WcmHttpConstants
{
    // CRLF constants
    final static String CRLF						= "\r\n";

    // HTTP protocol prefix
    final static String HTTP_PROTOCOL_PREFIX		= "http://";

    // HTTP protocol.
    final static String HTTP_PROTOCOL    			= "http";

    // HTTP standard port.
    final static int HTTP_STANDARD_PORT			    = 80;

    // HTTP 1.0 message header.
    final static String HTTP1_0_MESSAGE_HEADER		= "HTTP/1.0";

    // HTTP 1.1 message header.
    final static String HTTP1_1_MESSAGE_HEADER		= "HTTP/1.1";

    // HTTP GET method.
    static final String HTTP_GET                    = "GET";

    // HTTP POST method.
    static final String HTTP_POST                   = "POST";

    // HTTP content-length header.
    static final String CONTENT_LENGTH_HEADER       = "content-length";

    // HTTP content-type header.
    static final String CONTENT_TYPE_HEADER         = "content-type";

    // HTTP Cache-control header.
    static final String CACHE_CONTROL_HEADER        = "cache-control";

    // HTTP Connection header.
    static final String CONNECTION_HEADER           = "connection";

    // HTTP Transfer-Encoding header.
    static final String TRANSFER_ENCODING_HEADER    = "transfer-encoding";

    // HTTP upgrade header.
    static final String UPGRADE_HEADER			    = "upgrade";

    // HTTP via header.
    static final String VIA_HEADER			        = "via";

    // HTTP accept header.
    static final String ACCEPT_HEADER			    = "accept";

    // HTTP accept-charset header.
    static final String ACCEPT_CHARSET_HEADER		= "accept-charset";

    // HTTP accept-language header.
    static final String ACCEPT_LANGUAGE_HEADER		= "accept-language";

    // HTTP from header.
    static final String FROM_HEADER			        = "from";

    // HTTP host header.
    static final String HOST_HEADER			        = "host";

    // HTTP if-modified-since header.
    static final String IF_MODIFIED_SINCE_HEADER	= "if-modified-since";

    // HTTP if-match header.
    static final String IF_MATCH_HEADER			    = "if-match";

    // HTTP if-none-match header.
    static final String IF_MATCH_NONE_HEADER		= "if-none-match";

    // HTTP if-range header.
    static final String IF_RANGE_HEADER			    = "if-range";

    // HTTP if-unmodified-since header.
    static final String IF_UNMODIFIED_SINCE_HEADER  = "if-unmodified-since";

    // HTTP max-forwards header.
    static final String MAX_FORWARDS_HEADER			= "max-forwards";

    // HTTP proxy-authorization header.
    static final String PROXY_AUTHORIZATION_HEADER	= "proxy-authorization";

    // HTTP range header.
    static final String RANGE_HEADER			    = "range";

    // HTTP referer header.
    static final String REFERER_HEADER			    = "referer";

    // HTTP user-agent header.
    static final String USER_AGENT_HEADER			= "user-agent";

    // HTTP general header attribute indicating chunked encoding.
    static final String CHUNKED_ATTRIBUTE           =  "chunked";

    /**
     * Written after REQUEST_HEADERS, in this order, by WcmHttpProxyRequest.writeHeaders. Names are
     * lower case, but WcmHttpHeader matches them ignoring case, so a client's "Cache-Control" is
     * still found here.
     */
    static final String[] GENERAL_HEADERS = new String[] {
                                CACHE_CONTROL_HEADER,
                                CONNECTION_HEADER,
                                TRANSFER_ENCODING_HEADER,
                                UPGRADE_HEADER,
                                VIA_HEADER
    };

    /**
     * Written first, in this order. Only the first header of each name is placed by this list;
     * putHeaders removes what it writes, so later duplicates and any unlisted headers go out
     * afterwards with the remaining headers and nothing is sent twice. A name listed in both
     * arrays would be written only at its first place.
     */
    static final String[] REQUEST_HEADERS = new String[] {
                                ACCEPT_HEADER,
                                ACCEPT_CHARSET_HEADER,
                                ACCEPT_LANGUAGE_HEADER,
                                FROM_HEADER,
                                HOST_HEADER,
                                IF_MODIFIED_SINCE_HEADER,
                                IF_MATCH_HEADER,
                                IF_MATCH_NONE_HEADER,
                                IF_RANGE_HEADER,
                                IF_UNMODIFIED_SINCE_HEADER,
                                MAX_FORWARDS_HEADER,
                                PROXY_AUTHORIZATION_HEADER,
                                RANGE_HEADER,
                                REFERER_HEADER,
                                USER_AGENT_HEADER
    };
}
