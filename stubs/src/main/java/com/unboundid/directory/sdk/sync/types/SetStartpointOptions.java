/*
 * Stand-in for the sync server SDK's start point options; not the real SDK. The plug-ins only receive it.
 */
package com.unboundid.directory.sdk.sync.types;

/** Where a sync source should start from; the plug-ins keep no start point. */
public class SetStartpointOptions {
}
