/*
 * Holds the app's custom permission name as a string constant.
 */
package com.dalvono.tsxt_parent;

public final class Manifest {
    public static final class permission {
        public static final String tsxt_parent = "getui.permission.GetuiService.com.dalvono.tsxt_parent";
    }
}
