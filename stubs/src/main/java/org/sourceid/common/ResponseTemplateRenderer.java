// Stand-in for the federation server SDK's response template renderer; not the real SDK. Renders through TemplateRendererUtil.
package org.sourceid.common;

import com.teltatec.sdk.template.TemplateRendererUtil;
import com.teltatec.sdk.template.TemplateRendererUtilException;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class ResponseTemplateRenderer {

    private static final ResponseTemplateRenderer INSTANCE = new ResponseTemplateRenderer();

    private ResponseTemplateRenderer() { }

    public static ResponseTemplateRenderer getInstance() { return INSTANCE; }

    public void render(HttpServletRequest req, HttpServletResponse resp, String templateName, Map<String, Object> params)
            throws ResponseTemplateRendererException {
        try {
            TemplateRendererUtil.render(req, resp, templateName, params);
        } catch (TemplateRendererUtilException e) {
            throw new ResponseTemplateRendererException(e.getCause());
        }
    }
}
