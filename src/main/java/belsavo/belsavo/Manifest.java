/*
 * Holds one permission name as a string constant inside a nested permission class.
 */
package belsavo.belsavo;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="belsavo.browser.Belsavo.permission.C2D_MESSAGE";
    }
}
