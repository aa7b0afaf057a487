// Stand-in for org.javia.arity.SyntaxException (the arity expression library): thrown by Symbols.eval.
package org.javia.arity;

public class SyntaxException extends Exception {
    public SyntaxException(String message) {
        super(message);
    }
}
