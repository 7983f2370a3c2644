// Stand-in for the quick app engine's bridge (org.brivirel.bridge): the base of a feature that the engine
// creates and calls with each request of a quick app. Plain stand-in, not the engine.
package org.brivirel.bridge;

public abstract class AbstractHybridFeature {

    private static final int REQUEST_BASE_CODE = 1000;

    public abstract String getName();

    protected abstract Response invokeInner(Request request) throws Exception;

    public Response invoke(Request request) {
        try {
            return invokeInner(request);
        } catch (Exception e) {
            return getExceptionResponse(request, e);
        }
    }

    public void dispose() {
    }

    public static Response getExceptionResponse(Request request, Exception e) {
        return new Response(Response.CODE_GENERIC_ERROR, request.getAction() + ": " + e);
    }

    protected Response getExceptionResponse(String action, Exception e) {
        return new Response(Response.CODE_GENERIC_ERROR, action + ": " + e);
    }

    public static int getRequestBaseCode() {
        return REQUEST_BASE_CODE;
    }
}
