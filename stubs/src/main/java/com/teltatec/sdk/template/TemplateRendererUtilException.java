// Stand-in for the federation server SDK's template error; not the real SDK.
package com.teltatec.sdk.template;

public class TemplateRendererUtilException extends java.io.IOException {

    public TemplateRendererUtilException(Throwable cause) {
        super(cause);
    }
}
