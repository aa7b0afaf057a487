/*
 * Clears the left text to "0" and commits it when delete is long-pressed. Returning true consumes
 * the event, so no ordinary click follows.
 */
package com.lanmelia.android.currency;

import android.view.View;

class DeleteButtonOnLongClickListener implements View.OnLongClickListener {

    final CalculatorController calculator;

    DeleteButtonOnLongClickListener(CalculatorController calculator) {
        this.calculator = calculator;
    }

    @Override
    public boolean onLongClick(View v) {
        calculator.activity.converterController.setLeftText("0");
        calculator.calculate(true);                        
        return true;
    }
}
