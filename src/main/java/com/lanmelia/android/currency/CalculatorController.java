/*
 * Evaluates the calculator's expression from the converter's left text and shows the formatted
 * result. It hooks the calculator buttons to the two listener classes, which edit the left text
 * and then call calculate. Calculate strips a trailing operator, converts the display operators to
 * ASCII, evaluates the expression with the arity library and either commits the result to the left
 * text or previews it on the right. The replaceInput flag is shared with the click listener and
 * decides whether the next key press continues the text or replaces it.
 */
package com.lanmelia.android.currency;

import android.widget.Button;

import com.lanmelia.android.currency.utils.Logger;

import org.javia.arity.Symbols;
import org.javia.arity.SyntaxException;
import org.javia.arity.Util;

public class CalculatorController extends Controller {

    /**
     * Strings that formatDouble looks for in the output of Util.doubleToString.
     */
    public static final String NAN = "NaN";
    public static final String INFINITY = "Infinity";
    public static final String INFINITY_UNICODE = "\u221E";
    /**
     * Passed to Util.doubleToString as its rounding argument.
     */
    public static final int ROUND_DIGITS = 1;
    public static final char DOT = '.';
    /**
     * Each operator has an ASCII form for the evaluator and a display form, which is the one
     * isOperator recognises.
     */
    public static final char MULTIPLY = '*';
    public static final char MULTIPLY_UNICODE = '\u00d7';
    public static final char MINUS = '-';
    public static final char MINUS_UNICODE = '\u2212';
    public static final char PLUS_UNICODE = '+';
    public static final char DIVIDE = '/';
    public static final char DIVIDE_UNICODE = '\u00f7';


    private CalculatorOnClickListener clickListener;
    private DeleteButtonOnLongClickListener longClickListener;
    /**
     * One evaluator, reused by every call to calculate.
     */
    private Symbols symbols = new Symbols();

    /**
     * True after a result was committed to the left text; the next input then replaces it
     */
    boolean replaceInput = true;

    @Override
    public void initialize(CurrencyActivity activity) {
        super.initialize(activity);
        // All 19 buttons share one click listener, which tells them apart by view id.
        int[] resources = new int[] {R.id.calcBtn0, R.id.calcBtn7, R.id.calcBtn8, R.id.calcBtn9,
                R.id.calcBtn4, R.id.calcBtn5, R.id.calcBtn6, R.id.calcBtn1, R.id.calcBtn2, R.id.calcBtn3, R.id.calcClearBtn,
                R.id.calcDelBtn, R.id.calcDivideBtn, R.id.calcOkBtn, R.id.calcDotBtn, R.id.calcEqualBtn, R.id.calcMinusBtn,
                R.id.calcTimeBtn, R.id.calcPlusBtn
                };

        clickListener = new CalculatorOnClickListener(this);
        for (int res : resources) {
            Button b = (Button) activity.mainView.findViewById(res);
            b.setOnClickListener(clickListener);
        }

        longClickListener = new DeleteButtonOnLongClickListener(this);
        // The delete button also gets a long-click listener, which clears and commits.
        Button btn = (Button) activity.mainView.findViewById(R.id.calcDelBtn);
        btn.setOnLongClickListener(longClickListener);
    }


    /**
     *
     * @param okPressed true to commit the result to the left text, false to only show it on the right
     */
    public void calculate(boolean okPressed) {

        // Each call resets the flag, so any edit (okPressed false) makes later keys continue the
        // text.
        replaceInput = okPressed;


        String text = activity.converterController.getLeftText();

        //reset to 0 if error
        if ("error".equals(text)) text = "0";
        //remove last operator if exist
        if (isOperator(text.charAt(text.length() - 1))) {
            text = text.substring(0, text.length() - 1);
            if (text.length() == 0) text = "0";
        }

        text = text.replace(MINUS_UNICODE, MINUS);
        text = text.replace(MULTIPLY_UNICODE, MULTIPLY);
        text = text.replace(DIVIDE_UNICODE, DIVIDE);

        Logger.debugFormat(CalculatorController.class, "Text: %s", text);
        double result;
        String answer;
        try {
            // Malformed input raises SyntaxException and shows "error", which the listener later
            // treats as "0".
            result = symbols.eval(text);
            answer = formatDouble(result);
        } catch (SyntaxException e) {
            answer = "error";
        }

        // Committing replaces the left text with the result; otherwise the left text is kept and
        // only the right side shows the preview.
        if (okPressed) {
            activity.converterController.setLeftText(answer);
            activity.converterController.updateCalculator();

        } else {
            activity.converterController.updateCalculatorRightText(answer);
        }

    }

    /**
     * NaN becomes "error". Otherwise ASCII minus signs become the display minus and "Infinity"
     * becomes the ∞ sign.
     */
    public String formatDouble(double result) {
        String answer = Util.doubleToString(result, ROUND_DIGITS);

        if (answer.equals(CalculatorController.NAN)) {
            answer = "error";
        } else {
            answer = answer.replace('-', MINUS_UNICODE);
            answer = answer.replace(CalculatorController.INFINITY, INFINITY_UNICODE);
        }
        return answer;
    }

    /**
     * Only the display forms count, so an expression already converted to ASCII is not matched.
     */
    final boolean isOperator(char symbol) {
        return PLUS_UNICODE == symbol || MINUS_UNICODE == symbol || MULTIPLY_UNICODE == symbol || DIVIDE_UNICODE == symbol;
    }

}
