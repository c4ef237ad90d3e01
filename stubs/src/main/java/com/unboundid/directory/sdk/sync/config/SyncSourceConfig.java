/*
 * Stand-in for the sync server SDK's sync source configuration; not the real SDK. The plug-ins only receive it.
 */
package com.unboundid.directory.sdk.sync.config;

/** The server's configuration object of a sync source. */
public class SyncSourceConfig {
}
