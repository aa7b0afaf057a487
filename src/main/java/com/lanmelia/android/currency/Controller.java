/*
 * Base for screen controllers bound to a CurrencyActivity: initialize stores the activity, then
 * afterInitialized runs the subclass hook and marks the controller ready, a flag that
 * broadcastEvent asserts before passing an event to every other controller in the activity's list.
 * The localized-string helpers look up resources through that same activity, so initialize must
 * run first. updateTransparency dims or hides a view with 1 ms alpha animations.
 */
package com.lanmelia.android.currency;

import android.content.res.Resources;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.lanmelia.android.currency.utils.Assert;
import com.lanmelia.android.currency.utils.FormatUtils;

public abstract class Controller implements LocalizedContext {
	private boolean initialized = false;

	private Animation translucentAnimation;
	private Animation invisibleAnimation;
	public CurrencyActivity activity;

	public void initialize(CurrencyActivity activity) {
		this.activity = activity;
	}

	public final void afterInitialized() {
		// The hook runs before the flag is set, so a broadcast from inside doAfterInitialized
		// still finds initialized false.
		doAfterInitialized();
		this.initialized = true;
	}

	protected void doAfterInitialized() {
		// Override it
	}

	public void dispose() {
		// Override it if needed.
	}

	public void handleEvent(ControllerEventType eventType, Controller source, ControllerEventArgs eventArgs) {
		// Override it if needed.
	}

	public String getLocalizedString(int id) {
		String result = null;

		try {
			result = this.activity.getResources().getString(id);
		} catch (Resources.NotFoundException ex) {
			// Ignored
		}

		return result;
	}

	public String getLocalizedString(int id, String... args) {
		String result = getLocalizedString(id);

		if (result != null) {
			result = FormatUtils.formatString(result, args);
		}

		return result;
	}

	public String getLocalizedString(String name) {
		int id = this.activity.getResources().getIdentifier(name, "string", this.activity.getPackageName());

		String result = null;
		// getIdentifier returns 0 when no string resource has that name, so null is returned
		// without a lookup.
		if (id > 0) {
			try {
				result = this.activity.getResources().getString(id);
			} catch (Resources.NotFoundException ex) {
				// Ignored
			}
		}

		return result;
	}

	public String getLocalizedString(String name, String... args) {
		String result = getLocalizedString(name);

		if (result != null) {
			result = FormatUtils.formatString(result, args);
		}

		return result;
	}

	protected void broadcastEvent(ControllerEventType eventType, ControllerEventArgs eventArgs) {
		Assert.argNotNull(eventType, "eventType");
		Assert.argNotNull(eventArgs, "eventArgs");

		Assert.isTrue(this.initialized, "Should fire event after initialized.");
		eventArgs.isInitializing = !this.initialized;

		// The sender is skipped, so it never receives its own event.
		for (Controller controller : activity.controllers) {
			if (controller != this) {
				controller.handleEvent(eventType, this, eventArgs);
			}
		}
	}

	protected void updateTransparency(View view) {
		if (this.translucentAnimation == null) {
			this.translucentAnimation = createAlphaAnimation(0.6f);
		}

		if (this.invisibleAnimation == null) {
			this.invisibleAnimation = createAlphaAnimation(0.0f);
		}

		// Visible views end at alpha 0.6, all others at 0.0.
		final Animation animation = view.getVisibility() == View.VISIBLE ? this.translucentAnimation
				: this.invisibleAnimation;

		view.startAnimation(animation);
	}

	private Animation createAlphaAnimation(float alpha) {
		AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
		// With fillAfter and a 1 ms duration, the alpha applies almost at once and persists after
		// the animation ends.
		animation.setFillAfter(true);
		animation.setDuration(1);

		return animation;
	}
}
