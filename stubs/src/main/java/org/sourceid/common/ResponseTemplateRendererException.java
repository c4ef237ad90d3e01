// Stand-in for the federation server SDK's template error; not the real SDK.
package org.sourceid.common;

import java.io.IOException;

public class ResponseTemplateRendererException extends IOException {

    public ResponseTemplateRendererException(Throwable cause) {
        super(cause);
    }
}
