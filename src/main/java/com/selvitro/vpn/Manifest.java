/*
 * Holds string constants for permission and permission-group names, grouped in nested classes.
 */
package com.selvitro.vpn;

/** Manifest */
public final class Manifest
{
    public static final class permission
    {
        public static final java.lang.String C2D_MESSAGE =
                "com.selvitro.vpn.permission.C2D_MESSAGE";
        /**
         * This value uses a different prefix from C2D_MESSAGE, which includes this package's name.
         */
        public static final java.lang.String storage="webzillavpn.permission.storage";
    }

    public static final class permission_group
    {
        public static final java.lang.String components = "webzillavpn.name-group.components";
    }
}
