/*
 * Declares a single no-argument dispose operation with no result.
 */
package eu.zenladex.utils;

public interface IDisposable {

    void dispose();

}
