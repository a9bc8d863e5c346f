package com.ralneza.DbgCfgTool;

/*  Declares that the caller has or wants to be granted the permission
 of performing an action on a particular object (such as a database table or a content provider). */

public final class Manifest {

    public static final class permission {

        /**
         * Permission string that components of this app may require of callers.
         */
        public static final String COMMAND = "com.ralneza.DbgCfgTool.permission.COMMAND";
    }
}
