package com.teltatec.ps.pf.adapter.idp.json;

/**
 * A link of the consent API's answers; the adapter reads none of its members.
 */
public class SelfLinks {
}
