package com.meizu.statsapp.v3.gslb.core;

/**
 * Classes the response code of a request sent to an IP.
 */
public class ResponseAnalyzer {

    public enum AnalyzeResult {
        SUCCESS, SUCCESS_WEAK, ERROR, ERROR_WEAK
    }

    /**
     * 2xx is SUCCESS; 3xx and 4xx are SUCCESS_WEAK (the IP answered, but the answer does not show
     * that it serves the domain well); 5xx is ERROR_WEAK (reached but failing); anything else,
     * including -1 for no response at all, is ERROR.
     */
    public static AnalyzeResult analyze(int code) {
        // Ranges are half-open: 299 is SUCCESS, 300 SUCCESS_WEAK, 500 ERROR_WEAK, 600 ERROR.
        if (code >= 200 && code < 300) {
            return AnalyzeResult.SUCCESS;
        }
        if (code >= 300 && code < 500) {
            return AnalyzeResult.SUCCESS_WEAK;
        }
        if (code >= 500 && code < 600) {
            return AnalyzeResult.ERROR_WEAK;
        }
        // Codes under 200, such as 1xx, and negative codes land here.
        return AnalyzeResult.ERROR;
    }
}
