/*
 * Declares a class with no fields or methods.
 */
package vrex;

public class VXCat
{
}
