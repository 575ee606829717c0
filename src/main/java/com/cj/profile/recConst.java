/*
 * Holds the attribute name under which timing tables are stored.
 */
package com.cj.profile;

public interface recConst
{
    public final static String LOGTABLE = "cjrctmtglb";
}
