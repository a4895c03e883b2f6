/*
 * Shared palette of ARGB colour ints, parsed once when the class loads. Each value is written as a
 * six-digit #RRGGBB string, so Color.parseColor gives it full alpha. The constants are grouped by
 * use: backgrounds and dividers, text, switch and slider states, and status colours.
 */
package com.norvavex.bronline.neizzir.typefaces;

import android.graphics.Color;

public class Colors {
	public static final int BACKGROUND = Color.parseColor("#1E1E2E");
	public static final int BLOCK_BACKGROUND = Color.parseColor("#2A2A3C");
	public static final int LBLOCK_BACKGROUND = Color.parseColor("#B31E1E");
	public static final int DIVIDER = Color.parseColor("#3C3C4F");

	public static final int TEXT_PRIMARY = Color.parseColor("#E0E0E0");
	public static final int TEXT_SECONDARY = Color.parseColor("#A0A0B5");
	public static final int TEXT_HEADER = Color.parseColor("#FFFFFF");
	public static final int TEXT_BUTTON = Color.parseColor("#FFFFFF");
	public static final int TEXT_LINK = Color.parseColor("#D16A6A");

	/**
	 * The active and inactive values are meant for the two states of the same control, so they are
	 * used as pairs.
	 */
	public static final int SWITCH_ACTIVE = Color.parseColor("#6934e3");
	public static final int SWITCH_INACTIVE = Color.parseColor("#2F3A4A");
	public static final int SLIDER_ACTIVE = Color.parseColor("#B85C5C");
	public static final int SLIDER_INACTIVE = Color.parseColor("#2E2E2E");

	public static final int STATE_SUCCESS = Color.parseColor("#4CAF50");
	public static final int STATE_ERROR = Color.parseColor("#E57373");
	public static final int STATE_HOVER = Color.parseColor("#44475A");

}
