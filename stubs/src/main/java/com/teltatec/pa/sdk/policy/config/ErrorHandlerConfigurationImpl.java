/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.policy.config;

import com.teltatec.pa.sdk.ui.ConfigurationType;
import com.teltatec.pa.sdk.ui.UIElement;

/** How a rule's error answer looks: status, template and content type. */
public class ErrorHandlerConfigurationImpl {
    @UIElement(order = 900, type = ConfigurationType.TEXT, label = "Error Response Code", defaultValue = "403")
    private int errorResponseCode;

    @UIElement(order = 901, type = ConfigurationType.TEXT, label = "Error Response Status Message", defaultValue = "Forbidden")
    private String errorResponseStatusMsg;

    @UIElement(order = 902, type = ConfigurationType.TEXT, label = "Error Response Template File",
            defaultValue = "policy.error.page.template.html")
    private String errorResponseTemplateFile;

    @UIElement(order = 903, type = ConfigurationType.TEXT, label = "Error Response Content Type", defaultValue = "text/html;charset=UTF-8")
    private String errorResponseContentType;

    public int getErrorResponseCode() {
        return errorResponseCode;
    }

    public void setErrorResponseCode(int errorResponseCode) {
        this.errorResponseCode = errorResponseCode;
    }

    public String getErrorResponseStatusMsg() {
        return errorResponseStatusMsg;
    }

    public void setErrorResponseStatusMsg(String errorResponseStatusMsg) {
        this.errorResponseStatusMsg = errorResponseStatusMsg;
    }

    public String getErrorResponseTemplateFile() {
        return errorResponseTemplateFile;
    }

    public void setErrorResponseTemplateFile(String errorResponseTemplateFile) {
        this.errorResponseTemplateFile = errorResponseTemplateFile;
    }

    public String getErrorResponseContentType() {
        return errorResponseContentType;
    }

    public void setErrorResponseContentType(String errorResponseContentType) {
        this.errorResponseContentType = errorResponseContentType;
    }
}
