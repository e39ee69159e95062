/*
 * Defines an unchecked exception that carries only a message, so code can throw it without
 * declaring it in a throws clause.
 */
package com.lorrovia.delivery.util;

public class CancelException extends RuntimeException {

    public static final String REVISION_ID = "$Id: CancelException.java,v 1.4 2006/04/12 17:16:11 jsmith Exp $";
    public static final String REVISION_TAG = "$Name: delivery_1_4_14 $";

    private static final long serialVersionUID = -6645103601534786319L;

    public CancelException(String message) 
    {
        // The message goes unchanged to RuntimeException, which returns it from getMessage.
        super(message);
    }
}
