/*
 * Handles short clicks on the calculator buttons. Each click reads the left text, turns "error" or
 * ∞ into "0", edits the text for the pressed button and writes it back. It then calls
 * calculate(false) for a live preview, or calculate(true) for OK and equals to commit. The
 * replaceInput flag is true only right after a commit, and digits, dot and delete check it to
 * start fresh instead of extending the result. Operators do not check it, so they continue a
 * committed result.
 */
package com.lanmelia.android.currency;

import android.view.View;
import android.widget.Button;

class CalculatorOnClickListener implements View.OnClickListener {

    final CalculatorController calculator;

    CalculatorOnClickListener(CalculatorController calculator) {
        this.calculator = calculator;
    }

    public void onClick(View view) {

        String text = calculator.activity.converterController.getLeftText();

        //if left side text is error, reset to 0
        boolean isError = false;
        // isError is remembered because the operator branch then drops the pressed operator and
        // leaves just "0".
        if ("error".equals(text) ||  CalculatorController.INFINITY_UNICODE.equals(text)) {
            text = "0";
            isError = true;
        }

        switch (view.getId()) {
            case R.id.calcOkBtn:
                // OK hides the calculator before committing, while equals commits and keeps it
                // visible.
                calculator.activity.converterController.setCalculatorVisible(false);
                calculator.calculate(true);
                break;

            case R.id.calcEqualBtn:
                calculator.calculate(true);
                break;

            case R.id.calcDotBtn:
                // After a commit, a dot starts a new number "0." rather than extending the result.
                if (calculator.replaceInput) {
                    calculator.activity.converterController.setLeftText("0.");
                    calculator.calculate(false);
                } else {

                    //check if the last number already contains a dot
                    boolean continueNumber = false;
                    // The scan walks back from the end until it meets an operator. For "1.5+2" it
                    // stops at '+' and gives "1.5+2.", while "3.1" already holds a dot and stays
                    // as it is.
                    for (int i = text.length()-1; i >= 0; i--) {
                        char symbol = text.charAt(i);
                        if (calculator.isOperator(symbol)) {
                            break; //operator reached, no dot in the last number
                        } else
                        if (symbol == '.') {
                            continueNumber = true;
                            break; //last number already has a dot
                        }
                    }

                    if (!continueNumber) calculator.activity.converterController.setLeftText(text + '.');
                    calculator.calculate(false);

                }
                break;

            case R.id.calcDivideBtn:
            case R.id.calcTimeBtn:
            case R.id.calcPlusBtn:
            case R.id.calcMinusBtn:
                // Read before the isError check; on error the text is "0", so this is '0'.
                char symbol = text.charAt(text.length() - 1);
                if (isError) {
                    text = "0";
                } else
                    //if last symbol is an operator, replace it or reset to 0
                    if (calculator.isOperator(symbol)) {
                        if (text.length() > 1) {
                            // A new operator replaces a trailing one, so "5+" followed by ×
                            // becomes "5×". A text made only of an operator becomes "0".
                            text = text.substring(0, text.length() - 1) + ((Button)view).getText();
                        } else {
                            text = "0";
                        }
                    } else
                    //a minus on a bare 0 starts a negative number
                    if (text.length() == 1 && "0".equals(text) && view.getId() == R.id.calcMinusBtn) {
                        text = CalculatorController.MINUS_UNICODE + "";
                    } else {
                        text = text + ((Button) view).getText();
                    }
                calculator.activity.converterController.setLeftText(text);
                calculator.calculate(false);
                break;

            case R.id.calcBtn0:
            case R.id.calcBtn1:
            case R.id.calcBtn2:
            case R.id.calcBtn3:
            case R.id.calcBtn4:
            case R.id.calcBtn5:
            case R.id.calcBtn6:
            case R.id.calcBtn7:
            case R.id.calcBtn8:
            case R.id.calcBtn9:
                // A digit replaces a bare "0" or a committed result, so "0" followed by 7 gives
                // "7", not "07".
                if ("0".equals(text) || calculator.replaceInput) {
                    calculator.activity.converterController.setLeftText(((Button) view).getText().toString());
                } else {
                    calculator.activity.converterController.setLeftText(text + ((Button) view).getText());
                }
                calculator.calculate(false);
                break;
            
            case R.id.calcDelBtn:
                // Delete trims one character, but a single character or a committed result resets
                // to "0".
                if (text.length() > 1 && !calculator.replaceInput) {
                    text = text.substring(0, text.length() - 1);
                } else text = "0";
                calculator.activity.converterController.setLeftText(text);
                calculator.calculate(false);
                break;

            case R.id.calcClearBtn: // short click of clear button
                text = "0";
                calculator.activity.converterController.setLeftText(text);
                calculator.calculate(false);
                break;
        }
    }
}
