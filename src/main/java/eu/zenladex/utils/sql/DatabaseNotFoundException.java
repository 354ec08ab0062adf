/*
 * Checked exception with only the implicit no-argument constructor, so it carries no message.
 */
package eu.zenladex.utils.sql;

public class DatabaseNotFoundException extends Exception {
    
    private static final long serialVersionUID = -4057738362090472862L;

}
