/* Stand-in for the access gateway SDK; not the real SDK: written from what the rules call. */
package com.teltatec.pa.sdk.accessor.tps;

/** Names, in a configuration field, where the choices of third-party services come from. */
public class ThirdPartyServiceAccessor {
}
