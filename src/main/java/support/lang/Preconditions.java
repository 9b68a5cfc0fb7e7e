/*
 * Throws an IllegalArgumentException with no message when the condition is false.
 */
package support.lang;

public class Preconditions {

    public static void checkArgument(boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException();
        }
    }
}
