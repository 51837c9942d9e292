package com.torvarex.genredohouse;

/**
 * 权限声明
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission name built from the push service prefix and this package.
         */
        public static final String genredohouse = "getui.permission.GetuiService.com.torvarex.genredohouse";
    }
}
