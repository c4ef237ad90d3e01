// Stand-in for the federation server SDK's template error; not the real SDK.
package com.teltatec.sdk.template;

import java.io.IOException;

public class TemplateRendererUtilException extends IOException {

    public TemplateRendererUtilException(Throwable cause) {
        super(cause);
    }
}
