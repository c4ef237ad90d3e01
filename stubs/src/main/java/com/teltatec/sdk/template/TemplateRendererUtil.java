// Stand-in for the federation server SDK's template renderer; not the real SDK.
// Renders a Velocity template found on the class path under templates/ (the parts' and the stand-in's
// src/main/resources/templates/) into the response, with the given parameters.
package com.teltatec.sdk.template;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public final class TemplateRendererUtil {

    private static final VelocityEngine ENGINE = new VelocityEngine();

    static {
        ENGINE.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        ENGINE.setProperty("resource.loader.classpath.class", ClasspathResourceLoader.class.getName());
        ENGINE.init();
    }

    private TemplateRendererUtil() { }

    public static void render(HttpServletRequest req, HttpServletResponse resp, String templateName,
            Map<String, Object> params) throws TemplateRendererUtilException {
        try {
            var template = ENGINE.getTemplate("templates/" + templateName, "UTF-8");
            resp.setContentType("text/html;charset=UTF-8");
            template.merge(new VelocityContext(new HashMap<>(params)), resp.getWriter());
        } catch (Exception e) {
            throw new TemplateRendererUtilException(e);
        }
    }
}
