package com.syratec;

/** The styleables that the app's own views read. */
final class StyleResources {
	static final class StyleableAttrs {
		/** Index 0: the drawable painted over the insets. */
		static final int[] ScrimInsetsFrameLayout = { R.attr.insetForeground };
	}
}
