package com.garnolor.adt.expression.parser;

/**
 * <p>
 * Expression parser error.
 * </p>
 * Instance of error is always related to some expression node.
 *
 */
public class EwfExpressionParserError {

    private int position;
    private String message;
    private Object[] parameters;

    /**
     * The position is the input index just after the opening sequence of the node that failed.
     */
    public EwfExpressionParserError(final int position, final String message, Object[] parameters) {
        this.position = position;
        this.message = message;
        this.parameters = parameters;
    }

    /**
     * Gets message.
     *
     * @return the message
     */
    public String getMessage() {
        return message;
    }


    /**
     * Gets position.
     *
     * @return position of the error
     */
    public int getPosition() {
        return position;
    }

    /**
     * Gets error parameters.
     *
     * @return error parameters
     */
    public Object[] getParameters() {
        return parameters;
    }


}
