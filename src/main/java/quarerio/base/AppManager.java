/*
 * Declares an empty class with no fields or methods.
 */
package quarerio.base;

public class AppManager {
}
