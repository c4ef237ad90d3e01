/*
 * Stage given with the name to the adapter configuration; the post adapter passes POST.
 */
package com.teltatec.ps.pf.adapter.idp;

public enum AdapterStage {
    PRE,POST
}
