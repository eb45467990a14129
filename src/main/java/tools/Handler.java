/*
 * Declares an empty interface with no methods to implement.
 */
package tools;

public interface Handler
{

}
