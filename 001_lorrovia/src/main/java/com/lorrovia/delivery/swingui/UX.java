/*
 * Shared colours, fonts and sizes for the installer's Swing screens, held as constants in an
 * interface so any class can read them as UX.NAME or by implementing it.
 */
package com.lorrovia.delivery.swingui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;

/**
 * The UX class contains constants that are common to multiple parts of the user interface.
 */
public interface UX {

	public static final Color FOREGROUND_COLOUR = new Color( 0x1a1a1a );
	public static final Color BACKGROUND_COLOUR = Color.WHITE;
	
	public static final Color COLOUR_GRAPHITE = new Color( 0x686b73 );
	public static final Color COLOUR_AZURE = new Color( 0x13a3f7 );
	public static final Color COLOUR_RUBY = new Color( 0xd5000e );
	public static final Color COLOUR_BLACK = new Color( 0x000000 );

	/**
	 * The default button uses the azure colour and the others use graphite, so changing
	 * COLOUR_AZURE or COLOUR_GRAPHITE also changes the buttons.
	 */
	public static final Color BUTTON_DEFAULT_BACKGROUND = COLOUR_AZURE;
	public static final Color BUTTON_NORMAL_BACKGROUND = COLOUR_GRAPHITE;
	public static final Color BUTTON_TEXT_COLOUR = Color.WHITE;

	public static final Color COPYRIGHT_COLOUR = new Color( 0xbfbfbf );
	public static final Color CATEGORY_COLOUR = new Color( 0x999999 );
	public static final Color PRODUCT_COLOUR = new Color( 0x666666 );

	public static final String BASE_FONT_NAME = "SansSerif";
	/**
	 * Both fonts are 12 point on the logical SansSerif family, which Java maps to a sans-serif
	 * font installed on each platform; only the weight differs.
	 */
	public static final Font NORMAL_TEXT_FONT = new Font( UX.BASE_FONT_NAME, Font.PLAIN, 12 );
	public static final Font ERROR_TEXT_FONT = new Font( UX.BASE_FONT_NAME, Font.BOLD, 12 );

	public static final Dimension MIN_WINDOW_SIZE = new Dimension( 380, 300 );
	public static final Dimension MIN_POPUP_WINDOW_SIZE = new Dimension( 275, 200 );
	public static final Dimension DEFAULT_WINDOW_SIZE = new Dimension( 580, 425 );
	public static final Dimension SPLASH_SCREEN_SIZE = new Dimension( 600, 400 );

	public static final Dimension PASSWORD_WINDOW_SIZE = new Dimension( 500, 175 );

	/**
	 * WizardForm uses this as a floor when it gives all its buttons one common size.
	 */
	public static final Dimension MIN_BUTTON_SIZE = new Dimension( 50, 20 );

}
