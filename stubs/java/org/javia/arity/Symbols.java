// Stand-in for org.javia.arity.Symbols (the arity expression library): evaluates the ASCII arithmetic that
// CalculatorController.calculate passes (numbers with optional fraction and exponent, + - * /, unary signs,
// parentheses). Division follows double rules, so 1/0 is Infinity and 0/0 is NaN.
package org.javia.arity;

public class Symbols {
    private String text;
    private int pos;

    /**
     * Only numbers, the four operators, signs and parentheses are read in this stub; the arity
     * library's Symbols also evaluates powers written with ^, functions such as sqrt and sin and
     * constants such as pi, all of which this stub rejects with SyntaxException.
     */
    public double eval(String expression) throws SyntaxException {
        text = expression;
        pos = 0;
        double value = sum();
        skipSpaces();
        if (pos < text.length()) throw new SyntaxException("unexpected '" + text.charAt(pos) + "' at " + pos);
        return value;
    }

    private double sum() throws SyntaxException {
        double value = product();
        while (true) {
            if (take('+')) value += product();
            else if (take('-')) value -= product();
            else return value;
        }
    }

    private double product() throws SyntaxException {
        double value = signed();
        while (true) {
            if (take('*')) value *= signed();
            else if (take('/')) value /= signed();
            else return value;
        }
    }

    private double signed() throws SyntaxException {
        if (take('-')) return -signed();
        if (take('+')) return signed();
        if (take('(')) {
            double value = sum();
            if (!take(')')) throw new SyntaxException("missing ')' at " + pos);
            return value;
        }
        return number();
    }

    private double number() throws SyntaxException {
        int start = pos;
        int digits = skipDigits();
        if (pos < text.length() && text.charAt(pos) == '.') {
            pos++;
            digits += skipDigits();
        }
        if (digits == 0) throw new SyntaxException("number expected at " + start);
        if (pos < text.length() && (text.charAt(pos) == 'E' || text.charAt(pos) == 'e')) {
            pos++;
            if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) pos++;
            if (skipDigits() == 0) throw new SyntaxException("exponent expected at " + pos);
        }
        return Double.parseDouble(text.substring(start, pos));
    }

    private int skipDigits() {
        int start = pos;
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
        return pos - start;
    }

    private boolean take(char c) {
        skipSpaces();
        if (pos < text.length() && text.charAt(pos) == c) {
            pos++;
            return true;
        }
        return false;
    }

    private void skipSpaces() {
        while (pos < text.length() && text.charAt(pos) == ' ') pos++;
    }
}
