// Stand-in for the federation server SDK's dynamic-client-registration plug-in; not the real SDK.
package com.teltatec.sdk.oauth20.registration;

import com.teltatec.sdk.PluginDescriptor;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.sourceid.saml20.adapter.conf.Configuration;

public interface DynamicClientRegistrationPlugin {

    PluginDescriptor getPluginDescriptor();

    void configure(Configuration configuration);

    void processPlugin(HttpServletRequest request, HttpServletResponse response, DynamicClient dynamicClient,
            Map<String, Object> inParameters) throws ClientRegistrationException;

    void processPluginUpdate(HttpServletRequest request, HttpServletResponse response, DynamicClient dynamicClient,
            DynamicClient existingDynamicClient, Map<String, Object> inParameters) throws ClientRegistrationException;

    void processPluginDelete(HttpServletRequest request, HttpServletResponse response, DynamicClient dynamicClient,
            Map<String, Object> inParameters) throws ClientRegistrationException;

    void processPluginGet(HttpServletRequest request, HttpServletResponse response, DynamicClient dynamicClient,
            Map<String, Object> inParameters) throws ClientRegistrationException;
}
