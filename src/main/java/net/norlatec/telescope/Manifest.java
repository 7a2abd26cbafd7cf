/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package net.norlatec.telescope;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "net.norlatec.telescope.permission.C2D_MESSAGE";
    }
}
