/*
 * Declares three consecutive int constants, each one greater than the last.
 */
package app.ids;

public abstract class StringResIds {
    public static final int firstStringId = 2131887663;
    public static final int secondStringId = 2131887664;
    public static final int thirdStringId = 2131887665;
}
