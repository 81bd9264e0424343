/*
 * Holds tenant_match strings, a logo path (empty by default) and a session key.
 */
package com.galvetix.admintool.skin;

public class SkinInfo {
    public static final String SESSIONKEY_SKIN = "^^^SKIN";
    public String[] tenant_match;
    public String logo_path = "";
}
