// Stand-in for the federation server SDK's service naming interface; not the real SDK.
package com.teltatec.common.util;

public interface ServiceInformation {

    String getServiceName();
}
