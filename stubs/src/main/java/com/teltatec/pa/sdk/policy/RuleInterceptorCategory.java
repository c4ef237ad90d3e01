/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.policy;

public enum RuleInterceptorCategory {
    AccessControl,
    Processing
}
