package com.lanmelia.android.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CalculatorKeypadTest {
	private CurrencyActivity activity;

	@Before
	public void showKeypad() {
		activity = AppRunner.start().get();
		activity.mainController.switchToTab(MainController.Tab.Converter);
		activity.findViewById(R.id.converter_current_result_panel).performClick();
	}

	/** Presses the keys and returns the left (expression) text. */
	private String press(int... ids) {
		for (int id : ids) {
			activity.findViewById(id).performClick();
		}
		return activity.converterController.getLeftText();
	}

	private String right() {
		return activity.converterController.getRightText();
	}

	@Test
	public void tapShowsKeypadEqualsAndOkCommit() {
		List<Boolean> visibleEvents = new ArrayList<Boolean>();
		activity.controllers = Arrays.copyOf(activity.controllers, activity.controllers.length + 1);
		activity.controllers[activity.controllers.length - 1] = new Controller() {
			public void handleEvent(ControllerEventType type, Controller source, ControllerEventArgs args) {
				if (type == ConverterController.calculatorVisibleChanged)
					visibleEvents.add(((ConverterController.CalculatorVisibleChangedEventArgs) args).visible);
			}
		};
		assertTrue(activity.converterController.isCalculatorVisible());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.converter_calculator_panel).getVisibility());
		for (int id : new int[] { R.id.calcPlusBtn, R.id.calcMinusBtn, R.id.calcTimeBtn, R.id.calcDivideBtn }) {
			assertTrue(activity.calculatorController.isOperator(((Button) activity.findViewById(id)).getText().charAt(0)));
		}
		assertEquals("1234567890", press(R.id.calcBtn1, R.id.calcBtn2, R.id.calcBtn3, R.id.calcBtn4, R.id.calcBtn5,
				R.id.calcBtn6, R.id.calcBtn7, R.id.calcBtn8, R.id.calcBtn9, R.id.calcBtn0));
		// 0.7794 EUR per USD: the right side previews the value of the expression
		assertEquals("12+3", press(R.id.calcClearBtn, R.id.calcBtn1, R.id.calcBtn2, R.id.calcPlusBtn, R.id.calcBtn3));
		assertEquals("11.691", right());
		assertEquals("15", press(R.id.calcEqualBtn));
		assertEquals("5×2", press(R.id.calcBtn5, R.id.calcTimeBtn, R.id.calcBtn2));
		assertEquals("10", press(R.id.calcOkBtn));
		assertEquals("7.794", right());
		assertFalse(activity.converterController.isCalculatorVisible());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.converter_calculator_panel).getVisibility());
		assertEquals(Arrays.asList(false), visibleEvents);
	}

	@Test
	public void operatorAndDotRules() {
		assertEquals("7÷", press(R.id.calcBtn7, R.id.calcTimeBtn, R.id.calcDivideBtn));
		assertEquals("−", press(R.id.calcClearBtn, R.id.calcMinusBtn));
		assertEquals("0", press(R.id.calcPlusBtn));
		assertEquals("1.5+.2", press(R.id.calcBtn1, R.id.calcDotBtn, R.id.calcBtn5, R.id.calcDotBtn, R.id.calcPlusBtn,
				R.id.calcDotBtn, R.id.calcBtn2));
		assertEquals("1.7", press(R.id.calcEqualBtn));
		assertEquals("0.", press(R.id.calcDotBtn));
		assertEquals("−1.5", press(R.id.calcBtn5, R.id.calcMinusBtn, R.id.calcBtn2, R.id.calcEqualBtn));
		assertEquals("−1.5×", press(R.id.calcTimeBtn));
	}

	@Test
	public void deleteAndClearRules() {
		assertEquals("12", press(R.id.calcBtn1, R.id.calcBtn2, R.id.calcBtn3, R.id.calcDelBtn));
		assertEquals("0", press(R.id.calcEqualBtn, R.id.calcDelBtn));
		assertEquals("0", press(R.id.calcBtn4, R.id.calcDelBtn));
		assertEquals("56", press(R.id.calcBtn5, R.id.calcBtn6));
		activity.findViewById(R.id.calcDelBtn).performLongClick();
		assertEquals("0", activity.converterController.getLeftText());
		assertEquals("8", press(R.id.calcBtn8));
		assertEquals("0", press(R.id.calcClearBtn));
		// Closing the keypad on 0 shows the result for 100 again
		activity.findViewById(R.id.converter_current_result_panel).performClick();
		assertEquals("100", activity.converterController.getLeftText());
	}

	@Test
	public void errorAndInfinityRules() {
		assertEquals("error", press(R.id.calcBtn0, R.id.calcDivideBtn, R.id.calcBtn0, R.id.calcEqualBtn));
		assertEquals("0", press(R.id.calcPlusBtn));
		assertEquals("error", press(R.id.calcBtn1, R.id.calcPlusBtn, R.id.calcDotBtn, R.id.calcEqualBtn));
		assertEquals("∞", press(R.id.calcBtn1, R.id.calcDivideBtn, R.id.calcBtn0, R.id.calcEqualBtn));
		assertEquals("∞", right());
		assertEquals("8", press(R.id.calcBtn8));
	}
}
