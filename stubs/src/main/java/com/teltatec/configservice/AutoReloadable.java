// Stand-in for the federation server SDK's marker of services whose settings are reloaded; not the real SDK.
package com.teltatec.configservice;

public interface AutoReloadable {
}
