// Stand-in for the federation server SDK's authentication source key; not the real SDK.
package com.teltatec.sdk;

public class AuthenticationSourceKey {
}
