/*
 * Runs the currency converter screen: it shows the selected currency pair with both exchange
 * rates, converts the left-hand amount into the right-hand result, switches between the converter
 * and calculator panels with animations, and handles the refresh and copy menus. The selected pair
 * is stored in currencyRateController, so this controller reads it from there and writes it back
 * there, then broadcasts currencyPairChanged or calculatorVisibleChanged so other controllers can
 * react. initialize binds every view and must run before any other method; doAfterInitialized then
 * draws the stored pair. When a rate is missing, a refresh is requested under refreshIdentifier,
 * and its result comes back through handleEvent to redraw the display. Both amounts are fitted to
 * their containers by shrinking the font and, if needed, cutting text from the front.
 */
package com.lanmelia.android.currency;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.ClipboardManager;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanmelia.android.currency.entity.CurrencyPair;
import com.lanmelia.android.currency.entity.CurrencyRate;
import com.lanmelia.android.currency.utils.Assert;
import com.lanmelia.android.currency.utils.FormatUtils;
import com.lanmelia.android.currency.utils.Logger;
import com.lanmelia.android.currency.utils.StringUtils;

/**
 * 转换器窗体的控制类。负责货币转换器的更新，以及在用户选择货币对时更新货币转换器界面
 */
public class ConverterController extends Controller
{
    /** 高级计算器显示状态发生变化的事件 */
    public static final ControllerEventType calculatorVisibleChanged = new ControllerEventType();

    /** 货币对发生变化的事件 */
    public static final ControllerEventType currencyPairChanged = new ControllerEventType();

    /** 本控制器发起汇率刷新请求时使用的标识 */
    private final Object refreshIdentifier = new Object();

    /**
     * Assigned in initialize; clicking it plays the swap animation, and the swap listener disables
     * it while that animation runs.
     */
    Button swapButton;

    /**
     * The result panel doubles as the calculator toggle, and its selected state is the only record
     * of whether the calculator is shown. It is also the one view registered for the context menu.
     */
    View calculatorToggle;

    /**
     * Upper bound for fitText, read from the left value view in initialize; sizes are in pixels.
     */
    private float defaultTextSize;
    private Animation rateTextAnimation;
    /**
     * The swap animations and their listener are built together on the first animateSwap call and
     * reused after that.
     */
    private Animation swapRotateAnimation;
    private Animation.AnimationListener swapAnimationListener;
    private Animation sourceButtonAnimation;
    private Animation destinationButtonAnimation;
    private Animation reverseRateAnimation;

    private ViewGroup contentContainer;
    private View converterPanel;
    private View calculatorPanel;
    /**
     * The four calculator transitions are built on the first setCalculatorVisible call, because
     * they depend on the measured container height.
     */
    private Animation calculatorSlideInAnimation;
    private Animation calculatorSlideOutAnimation;
    private Animation calculatorFadeInAnimation;
    private Animation calculatorFadeOutAnimation;
    private Animation.AnimationListener calculatorAnimationListener;
    private Button sourceButton;
    private Button destinationButton;
    private TextView rateText;
    private TextView reverseRateText;
    private ProgressBar progressBar;
    private TextView leftValueText;
    private TextView leftUnitText;
    private ViewGroup leftContainer;
    private TextView rightValueText;
    private ViewGroup rightContainer;
    /**
     * The unfitted amounts as last set, which may contain the Unicode minus. The menus and
     * clipboard use these values, while the TextViews may show a shrunk or truncated form.
     */
    private String leftTextValue;
    private String rightTextValue;
    /**
     * A private copy of the left value paint, used only for measuring in fitText, so changing its
     * size never resizes a visible view.
     */
    private Paint textPaint;
    /**
     * Lower bound in pixels, set to 20 in initialize; fitText never tests sizes at or below it in
     * its shrinking loop.
     */
    private float minTextSize;

    @Override
    public void handleEvent(ControllerEventType type, Controller sender, ControllerEventArgs args)
    {
        // The base class handles the event first; the checks below only add converter-specific
        // reactions.
        super.handleEvent(type, sender, args);

        if (type == CurrencyChooserController.currencyChose)
        {
            // The chooser is opened with the clicked button in initialize, so comparing the
            // identifier by reference with sourceButton or destinationButton tells which side the
            // user picked for.
            CurrencyChooserController.CurrencyChooserEventArgs typedArgs =
                    (CurrencyChooserController.CurrencyChooserEventArgs) args;
            // 如果选中的是源货币，尝试更改源货币
            if (typedArgs.identifier == sourceButton)
            {
                // The pair is read fresh from currencyRateController, so the side that is not
                // being changed is kept as it is now.
                CurrencyPair pair = activity.currencyRateController.getConverterCurrencyPair();

                // 如果选中的货币并非原源货币，则设置新的源货币
                if (pair.source != typedArgs.choosenCurrency)
                    setCurrencyPair(new CurrencyPair(typedArgs.choosenCurrency, pair.destination));
                // 否则给出提示
                else
                    Toast.makeText(activity,
                            FormatUtils.formatString(getLocalizedString(R.string.currency_source_destination_same),
                                    typedArgs.choosenCurrency.name), 1000).show();
            }
            // 如果选中的是目标货币，尝试更改目标货币
            else if (typedArgs.identifier == destinationButton)
            {
                // Like the source branch, but the destination is replaced. Choosing the current
                // currency again changes nothing and only shows the toast.
                CurrencyPair pair = activity.currencyRateController.getConverterCurrencyPair();

                // 如果选中的货币并非原目标货币，则设置新的目标货币
                if (pair.destination != typedArgs.choosenCurrency)
                    setCurrencyPair(new CurrencyPair(pair.source, typedArgs.choosenCurrency));
                    // 否则给出提示
                else
                    Toast.makeText(activity,
                            FormatUtils.formatString(getLocalizedString(R.string.currency_source_destination_same),
                                    typedArgs.choosenCurrency.name), 1000).show();
            }
        }

        // 当货币汇率更新的时候，如果是本控制器发起的刷新或全局刷新，且更新的汇率和用户正在使用的货币对相同，则更新显示
        else if (type == CurrencyRateController.currencyRateUpdated)
        {
            // Updates from other requesters are ignored unless they carry the global identifier;
            // this keeps unrelated refreshes from redrawing the converter.
            CurrencyRateController.CurrencyRateEventArgs typedArgs =
                    (CurrencyRateController.CurrencyRateEventArgs) args;

            // 如果这是本控制器发起的刷新，或者是全局刷新
            if (typedArgs.identifier == refreshIdentifier || typedArgs.identifier == CurrencyRateController.GLOBAL_REFRESH_IDENTIFIER)
            {
                CurrencyRate rate = typedArgs.currencyRate;
                // The user may have switched pairs while the refresh was running; equals drops
                // results for any pair other than the one now selected.
                if (rate.getPair().equals(activity.currencyRateController.getConverterCurrencyPair()))
                {
                    // A result that still has no rate is skipped, so the progress bar stays up
                    // rather than being redrawn with an empty rate.
                    if (rate.rate != null)
                        // 更新汇率显示
                        showCurrencyRate(rate);
                }
            }
        }
    }

    /**
     * 获取用户当前选中的货币对
     */
    public CurrencyPair getCurrencyPair()
    {
        return activity.currencyRateController.getConverterCurrencyPair();
    }

    /**
     * 设置用户当前选中的货币对
     */
    public void setCurrencyPair(CurrencyPair pair)
    {
        // Order matters: the pair is saved first because showCurrencyRate and updateCalculator
        // read it back through getCurrencyPair; listeners are told last, after the display is
        // current.
        Assert.argNotNull(pair, "pair");
        // 保存当前选中的货币对
        activity.currencyRateController.setConverterCurrencyPair(pair);
        // If the new pair has no rate yet, showCurrencyRate starts a refresh, and the display
        // fills in later through handleEvent.
        showCurrencyRate(activity.currencyRateController.getCurrencyRate(pair));
        broadcastEvent(currencyPairChanged, new CurrencyPairChangedEventArgs(pair));
    }

    /**
     * 当系统菜单显示时触发事件
     */
    public void prepareOptionMenu(Menu menu)
    {
        // This only ever makes the refresh item visible; nothing here hides it on other tabs.
        if (activity.mainController.getSelectedTab() == MainController.Tab.Converter)
            menu.findItem(R.id.menu_refresh).setVisible(true);
    }

    /**
     * 处理系统菜单的选项
     */
    public boolean handleOptionsItemSelected(MenuItem item)
    {
        // Returns true only for the refresh item while the converter tab is selected, so every
        // other case is left to other handlers.
        boolean handled = false;
        if (activity.mainController.getSelectedTab() == MainController.Tab.Converter)
        {
            if (item.getItemId() == R.id.menu_refresh)
            {
                activity.currencyRateController.refreshCurrencyRates(false, false);
                handled = true;
            }
        }
        return handled;
    }

    /**
     * 处理上下文菜单的显示事件
     */
    public void createContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Only the calculator toggle gets this menu, and it is the only view registered in
        // initialize.
        if (view == calculatorToggle)
        {
            menu.setHeaderTitle(getLocalizedString(R.string.converter_calculator_toggle_context_menu_title));
            activity.getMenuInflater().inflate(R.menu.converter_context, menu);
            // Each copy item's title shows the value it would copy, using the unfitted text rather
            // than the possibly truncated display.
            menu.findItem(R.id.context_converter_copy_result_left).setTitle(
                    FormatUtils.formatString(getLocalizedString(R.string.converter_calculator_toggle_context_menuitem_copy_result),
                            leftTextValue));
            menu.findItem(R.id.context_converter_copy_result_right).setTitle(
                    FormatUtils.formatString(getLocalizedString(R.string.converter_calculator_toggle_context_menuitem_copy_result),
                            rightTextValue));
            // A copy item whose text is null or empty is hidden, so nothing empty can be copied.
            menu.findItem(R.id.context_converter_copy_result_left).setVisible(!StringUtils.isStringNullOrEmpty(leftTextValue));
            menu.findItem(R.id.context_converter_copy_result_right).setVisible(!StringUtils.isStringNullOrEmpty(rightTextValue));
        }
    }

    /**
     * 处理上下文菜单的选择事件
     */
    public boolean handleContextItemSelected(MenuItem item)
    {
        // Both branches copy the stored raw value rather than the TextView content, so a leading
        // "..." added by fitText never reaches the clipboard.
        boolean handled = false;
        if (item.getItemId() == R.id.context_converter_copy_result_left)
        {
            // Uses the older text-only android.text.ClipboardManager, which offers setText.
            ClipboardManager manager = (ClipboardManager) activity.getSystemService(CurrencyActivity.CLIPBOARD_SERVICE);
            manager.setText(leftTextValue);
            Toast.makeText(activity, getLocalizedString(R.string.converter_calculator_toggle_context_menuitem_copied_result), 1000).show();
            handled = true;
        }
        else if (item.getItemId() == R.id.context_converter_copy_result_right)
        {
            ClipboardManager manager = (ClipboardManager) activity.getSystemService(CurrencyActivity.CLIPBOARD_SERVICE);
            manager.setText(rightTextValue);
            Toast.makeText(activity, getLocalizedString(R.string.converter_calculator_toggle_context_menuitem_copied_result), 1000).show();
            handled = true;
        }
        return handled;
    }

    /**
     * 更新转换器的计算结果显示
     */
    public void updateCalculator()
    {
        // While the calculator is hidden, an amount of exactly "0" is replaced with 100, so the
        // converter shows a useful sample conversion. This does not happen while the calculator is
        // visible, or for an input such as "0.0".
        if (!isCalculatorVisible() && leftTextValue.equals("0"))
            setLeftText("100");
        // The right side is always recomputed from the stored left value, even when that value did
        // not change, because the rate may have changed.
        updateCalculatorRightText(leftTextValue);
    }

    /**
     * 更新转换结果右边显示的文字
     */
    public void updateCalculatorRightText(String leftText)
    {
        // 由于刚切换货币对的时候汇率可能为null，所以需要给一个默认值""
        CurrencyRate currencyRate = activity.currencyRateController.getCurrencyRate(getCurrencyPair());
        // getCurrencyRate returns an object whose rate can be null before any data has arrived;
        // then the result is blanked and the progress bar shown until a refresh completes.
        if (currencyRate.rate == null)
        {
            setRightText("");
            progressBar.setVisibility(View.VISIBLE);
        } else
        {
            progressBar.setVisibility(View.GONE);
            try
            {
                // 尝试将源货币的数量转换为double
                double quantity = Double.parseDouble(leftText.replace(CalculatorController.MINUS_UNICODE, CalculatorController.MINUS));
                // Formatting goes through calculatorController, so the result looks the same as
                // numbers in the calculator.
                setRightText(activity.calculatorController.formatDouble(quantity * currencyRate.rate));
            } catch (Exception e)
            {
                // 如果失败，且文本等于“∞”，则原样显示
                if (CalculatorController.INFINITY_UNICODE.equals(leftText))
                    setRightText(leftText);
            }
        }
    }

    /**
     * 获取当前是否正在显示高级计算器
     */
    public boolean isCalculatorVisible()
    {
        // Reading the toggle's selected state means there is no separate flag to keep in sync.
        return calculatorToggle.isSelected();
    }

    /**
     * 设置是否显示高级计算器
     */
    public void setCalculatorVisible(boolean calculatorVisible)
    {
        // Asking for the current state does nothing, so it neither replays the animation nor
        // broadcasts.
        if (calculatorVisible != calculatorToggle.isSelected())
        {
            // Built lazily, because contentContainer.getHeight() returns 0 before layout; the
            // slide distance is fixed at the height measured on this first call.
            if (calculatorAnimationListener == null)
            {
                // Attached only to the fade animations: the toggle is disabled while a fade runs,
                // so repeated taps cannot start a new transition halfway through.
                calculatorAnimationListener = new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation animation)
                    {
                        calculatorToggle.setEnabled(false);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        calculatorToggle.setEnabled(true);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {
                    }
                };

                // The calculator slides up from one container height below its place in 150 ms,
                // and slides back down in 300 ms.
                calculatorSlideInAnimation = new TranslateAnimation(0, 0, contentContainer.getHeight(), 0);
                calculatorSlideInAnimation.setDuration(150);
                calculatorSlideOutAnimation = new TranslateAnimation(0, 0, 0, contentContainer.getHeight());
                calculatorSlideOutAnimation.setDuration(300);
                calculatorFadeInAnimation = new AlphaAnimation(0f, 1f);
                calculatorFadeInAnimation.setDuration(400);
                calculatorFadeOutAnimation = new AlphaAnimation(1f, 0f);
                calculatorFadeOutAnimation.setDuration(300);

                calculatorFadeInAnimation.setAnimationListener(calculatorAnimationListener);
                calculatorFadeOutAnimation.setAnimationListener(calculatorAnimationListener);
            }

            if (calculatorVisible)
            {
                // Target visibilities are set before the animations start, so each panel ends in
                // the correct state once its animation finishes.
                calculatorPanel.setVisibility(View.VISIBLE);
                converterPanel.setVisibility(View.INVISIBLE);
                converterPanel.startAnimation(calculatorFadeOutAnimation);
                calculatorPanel.startAnimation(calculatorSlideInAnimation);
            } else
            {
                calculatorPanel.setVisibility(View.INVISIBLE);
                converterPanel.setVisibility(View.VISIBLE);
                converterPanel.startAnimation(calculatorFadeInAnimation);
                calculatorPanel.startAnimation(calculatorSlideOutAnimation);
            }
            // The selected state is updated after the animations start and before the broadcast,
            // so listeners that call isCalculatorVisible see the new state.
            calculatorToggle.setSelected(calculatorVisible);
            // When the calculator is closed, calculatorController is asked to calculate, passing
            // true, before listeners are told.
            if (!calculatorVisible)
                activity.calculatorController.calculate(true);

            broadcastEvent(calculatorVisibleChanged, new CalculatorVisibleChangedEventArgs(calculatorVisible));
        }
    }

    /**
     * 获取左侧文本框的文字
     */
    public String getLeftText()
    {
        // Returns the raw stored value, not the fitted text shown on screen.
        return leftTextValue;
    }

    /**
     * 设置左侧文本框的文字
     */
    public void setLeftText(String text)
    {
        // The raw text is stored before fitting, so the copy menu and updateCalculator use the
        // full value.
        leftTextValue = text;
        // The value and unit are measured as one string, so both views get the same font size and
        // together fit the container. The Unicode minus is swapped for the ASCII one before
        // measuring and display.
        TextAndSize tas = new TextAndSize(text.replace(CalculatorController.MINUS_UNICODE, CalculatorController.MINUS) + leftUnitText.getText());
        Logger.debugFormat(ConverterController.class, "left container width %s", leftContainer.getWidth());
        // Five pixels are held back from the container width as a margin; a width of 0 or less
        // before layout is handled inside fitText.
        fitText(leftContainer.getWidth() - 5, tas);
        leftValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tas.size);
        // Truncation in fitText only cuts from the front, so the unit is still at the end and
        // removing its length leaves just the value, possibly with a leading "...".
        leftValueText.setText(tas.text.substring(0, tas.text.length() - leftUnitText.getText().length()));
        leftUnitText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tas.size);
    }

    /**
     * 获取右侧文本框的文字
     */
    public String getRightText()
    {
        return rightTextValue;
    }

    /**
     * 设置右侧文本框的文字
     */
    public void setRightText(String text)
    {
        // Works like setLeftText, but there is no unit suffix to measure or strip.
        rightTextValue = text;
        TextAndSize tas = new TextAndSize(text.replace(CalculatorController.MINUS_UNICODE, CalculatorController.MINUS));
        Logger.debugFormat(ConverterController.class, "right container width %s", rightContainer.getWidth());
        fitText(rightContainer.getWidth() - 5, tas);
        rightValueText.setTextSize(TypedValue.COMPLEX_UNIT_PX, tas.size);
        rightValueText.setText(tas.text);
    }

    /**
     * 初始化各个控件并注册事件响应
     */
    @Override
    public void initialize(final CurrencyActivity activity)
    {
        // Every view lookup below needs the activity stored by the base class, so the base class
        // must run first.
        super.initialize(activity);

        // 注册各个控件的事件处理
        contentContainer = (ViewGroup) activity.mainView.findViewById(R.id.main_content_container);
        converterPanel = activity.mainView.findViewById(R.id.converter_main_panel);
        calculatorPanel = activity.mainView.findViewById(R.id.converter_calculator_panel);
        // The converter panel starts in front; the calculator panel stays invisible until
        // setCalculatorVisible(true).
        calculatorPanel.setVisibility(View.INVISIBLE);
        calculatorToggle = activity.mainView.findViewById(R.id.converter_current_result_panel);
        calculatorToggle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                setCalculatorVisible(!isCalculatorVisible());
            }
        });
        // The unit view blinks forever: it fades from opaque to clear in 500 ms, reverses, and
        // repeats.
        Animation animation = new AlphaAnimation(1, 0);
        animation.setDuration(500);
        animation.setRepeatMode(AlphaAnimation.REVERSE);
        animation.setRepeatCount(AlphaAnimation.INFINITE);
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        activity.mainView.findViewById(R.id.converter_input_text_unit).startAnimation(animation);

        sourceButton = (Button) activity.findViewById(R.id.converter_source);
        destinationButton = (Button) activity.findViewById(R.id.converter_destination);
        rateText = (TextView) activity.findViewById(R.id.converter_source_destination_rate);
        reverseRateText = (TextView) activity.findViewById(R.id.converter_destination_source_rate);

        // One listener serves both currency buttons; the button passed to the chooser is the
        // identifier that handleEvent later compares.
        View.OnClickListener chooserClickListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                activity.currencyChooserController.showCurrencyChooser(v, true);
            }
        };

        sourceButton.setOnClickListener(chooserClickListener);
        destinationButton.setOnClickListener(chooserClickListener);

        this.swapButton = (Button) activity.mainView.findViewById(R.id.converter_swap);
        swapButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                animateSwap();
            }
        });

        leftValueText = (TextView) activity.findViewById(R.id.converter_input_text);
        leftUnitText = (TextView) activity.findViewById(R.id.converter_input_text_unit);
        leftContainer = (ViewGroup) activity.findViewById(R.id.converter_input_text_container);
        rightValueText = (TextView) activity.findViewById(R.id.converter_current_result);
        progressBar = (ProgressBar) activity.findViewById(R.id.converter_current_result_progress);
        rightContainer = (ViewGroup) activity.findViewById(R.id.converter_current_result_container);
        // The typeface is loaded from the app's assets and shared by the left value, unit and
        // result views.
        Typeface typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/DS-DIGI.TTF");
        leftValueText.setTypeface(typeface);
        rightValueText.setTypeface(typeface);
        leftUnitText.setTypeface(typeface);

        // The raw values start from the layout's initial texts, so updateCalculator can call
        // equals on leftTextValue before anything has been entered.
        leftTextValue = leftValueText.getText().toString();
        rightTextValue = rightValueText.getText().toString();

        // The layout's text size becomes the largest size fitText will try.
        defaultTextSize = leftValueText.getTextSize();
        minTextSize = 20;
        textPaint = new Paint();
        textPaint.set(leftValueText.getPaint());

        Logger.debugFormat(ConverterController.class, "min/max size: %s/%s", minTextSize, defaultTextSize);

        // Lets a long press on the calculator toggle open the copy menu built in
        // createContextMenu.
        activity.registerForContextMenu(calculatorToggle);
    }

    /**
     * 在所有控制器初始化完毕之后被调用
     */
    @Override
    protected void doAfterInitialized()
    {
        // This runs after every controller is initialized, so currencyRateController can already
        // give back the stored pair.
        super.doAfterInitialized();

        // 从控制器中读取当前选中的货币对
        CurrencyPair pair = activity.currencyRateController.getConverterCurrencyPair();
        // A stored pair with no rate yet starts a refresh from here, and showCurrencyRate also
        // fills the right-hand result.
        showCurrencyRate(activity.currencyRateController.getCurrencyRate(pair));
    }

    /**
     * 从默认字号开始逐步缩小，直到文字能放入指定宽度；若最小字号仍放不下，则截掉开头部分并以"..."代替
     */
    private void fitText(int width, TextAndSize textAndSize)
    {
        // Before layout the width can be 0 or less; a third of the display width is used as a
        // guess.
        if (width <= 0)
            width = activity.getWindowManager().getDefaultDisplay().getWidth() / 3;

        float size = 0;
        boolean fitted = false;
        // The font shrinks one pixel at a time from the default size and stops at the first size
        // where the text is strictly narrower than the width. For example, with default 40 and
        // minimum 20 it tries 40, 39 and so on down to 21, but never 20.
        for (float testSize = defaultTextSize; testSize > minTextSize; testSize--)
        {
            textPaint.setTextSize(testSize);
            if (textPaint.measureText(textAndSize.text) < width)
            {
                size = testSize;
                fitted = true;
                break;
            }
        }
        // If even the smallest tested size is too wide, the text is shown at minTextSize, and
        // leading characters are dropped until what remains plus "..." fits.
        if (!fitted)
        {
            String placeHolder = "...";
            String text = textAndSize.text;
            size = minTextSize;
            textPaint.setTextSize(minTextSize);
            float placeHolderWidth = textPaint.measureText(placeHolder);
            // The first suffix that fits is kept, so as many trailing characters as possible
            // remain. If no suffix fits, the text is left whole at the minimum size.
            for (int i = 0; i < text.length(); i++)
            {
                if (textPaint.measureText(text, i, text.length()) + placeHolderWidth < width)
                {
                    text = placeHolder + text.substring(i);
                    break;
                }
            }
            textAndSize.text = text;
        }
        // size is always set here: it is either the size found in the loop or minTextSize.
        textAndSize.size = size;
    }

    /**
     * 显示指定的汇率。
     */
    private void showCurrencyRate(CurrencyRate rate)
    {
        // 更新源货币/目标货币按钮
        sourceButton.setCompoundDrawablesWithIntrinsicBounds(rate.source.flag, 0, 0, 0);
        // The source flag is drawn on the left of its button and the destination flag on the
        // right, matching where the buttons sit.
        sourceButton.setText(rate.source.name);
        destinationButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, rate.destination.flag, 0);
        destinationButton.setText(rate.destination.name);

        // 更新汇率文本框
        rateText.setText(FormatUtils.formatString(
                "1{0}={1}{2}",
                rate.source.name,
                FormatUtils.formatRate(rate.rate, true),
                rate.destination.name
        ));

        // 更新反向汇率文本框
        reverseRateText.setText(FormatUtils.formatString(
                "1{0}={1}{2}",
                rate.destination.name,
                FormatUtils.formatRate(rate.reverseRate, true),
                rate.source.name
        ));

        // 如果目标汇率仍然没有汇率数据
        if (rate.rate == null)
        {
            // The refresh is tagged with refreshIdentifier, so its result comes back through
            // handleEvent and redraws this pair.
            activity.currencyRateController.refreshCurrencyRate(rate.getPair(), refreshIdentifier);
        }

        // This always runs last, so the result and the progress bar match whether a rate is
        // present.
        updateCalculator();
    }

    /**
     * 播放交换源货币和目标货币的动画，并在动画中途交换货币对
     */
    final void animateSwap()
    {
        // Built once, on the first swap, because the offsets and the rotation pivot need the
        // measured button positions and sizes.
        if (this.swapAnimationListener == null)
        {
            // The offset is half the distance between the two buttons' centers, so each side
            // slides halfway toward the other. For example, source left 0, width 100, and
            // destination right 300, width 100, gives centers at 50 and 250 and an offset of (300
            // - 0 - 100) / 2 = 100.
            int tickOffset = (destinationButton.getRight() - sourceButton.getLeft() -
                    (sourceButton.getWidth() + destinationButton.getWidth()) / 2) / 2;
            // Attached only to the source button's slide, so the swap button is disabled and
            // re-enabled just once per swap.
            this.swapAnimationListener = new Animation.AnimationListener()
            {
                @Override
                public void onAnimationStart(Animation animation)
                {
                    swapButton.setEnabled(false);
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    swapButton.setEnabled(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                    // The repeat callback fires at the turnaround point, when the views are fully
                    // faded out; the pair is reversed there, so the second half slides the new
                    // currencies back into view.
                    CurrencyPair pair = activity.currencyRateController.getConverterCurrencyPair();
                    setCurrencyPair(pair.reverse());
                }
            };
            // One full turn around the button's center in 200 ms, the same as the two 100 ms
            // halves of the slide.
            swapRotateAnimation = new RotateAnimation(360, 0, swapButton.getWidth() / 2, swapButton.getHeight() / 2);
            swapRotateAnimation.setDuration(200);
            // The source button and the forward rate slide one way, and the destination button and
            // the reverse rate slide the other way, so the two sides trade places visually.
            sourceButtonAnimation = createSlideFadeAnimation(tickOffset, swapAnimationListener);
            rateTextAnimation = createSlideFadeAnimation(tickOffset, null);
            destinationButtonAnimation = createSlideFadeAnimation(-tickOffset, null);
            reverseRateAnimation = createSlideFadeAnimation(-tickOffset, null);
        }
        swapButton.startAnimation(swapRotateAnimation);
        sourceButton.startAnimation(sourceButtonAnimation);
        rateText.startAnimation(rateTextAnimation);
        destinationButton.startAnimation(destinationButtonAnimation);
        reverseRateText.startAnimation(reverseRateAnimation);
    }

    private Animation createSlideFadeAnimation(int tickOffset, Animation.AnimationListener listener)
    {
        // The view slides by the offset while fading out, then repeats once in reverse, returning
        // to its place while fading back in.
        TranslateAnimation translate = new TranslateAnimation(0, tickOffset, 0, 0);
        translate.setRepeatCount(1);
        translate.setRepeatMode(TranslateAnimation.REVERSE);
        translate.setAnimationListener(listener);
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setRepeatCount(1);
        alpha.setRepeatMode(AlphaAnimation.REVERSE);
        // Passing true makes the translate and fade share one interpolator; the 100 ms duration
        // set on the set applies to each half.
        AnimationSet set = new AnimationSet(true);
        set.addAnimation(translate);
        set.addAnimation(alpha);
        set.setDuration(100);
        alpha.setRepeatCount(1);
        set.setRepeatMode(AnimationSet.REVERSE);
        return set;
    }

    /**
     * Payload of currencyPairChanged; it holds the pair that was just saved to
     * currencyRateController.
     */
    public static class CurrencyPairChangedEventArgs extends ControllerEventArgs
    {
        /** 用户当前新选定的货币对 */
        public final CurrencyPair pair;

        CurrencyPairChangedEventArgs(CurrencyPair pair)
        {
            this.pair = pair;
        }
    }

    /**
     * Payload of calculatorVisibleChanged; the flag matches the toggle's new selected state.
     */
    public static class CalculatorVisibleChangedEventArgs extends ControllerEventArgs
    {
        /** 高级计算器当前是否可见 */
        public final boolean visible;

        CalculatorVisibleChangedEventArgs(boolean visible)
        {
            this.visible = visible;
        }
    }

    /**
     * A mutable in/out holder for fitText: the caller puts in the text, and gets back the possibly
     * truncated text and the chosen pixel size.
     */
    static class TextAndSize
    {
        public TextAndSize(String initText) {
            text = initText;
        }

        public String text;
        public float size;
    }
}
