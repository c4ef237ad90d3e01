// Stand-in for the federation server SDK's template error; not the real SDK.
package com.teltatec.sdk.template;

public class TemplateRendererUtilException extends Exception {

    public TemplateRendererUtilException(Throwable cause) {
        super(cause);
    }
}
