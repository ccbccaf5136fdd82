/*
 * Holds one set of colors, font names, corner radii, border widths and background image names, and
 * hands them to the UI through getters, a CSS builder and an icon-tinting helper. The constructor
 * reads every value from the Android resources of the given context. Three static slots hold
 * shared themes: a default theme, a current theme and a current intro theme. Each slot is built
 * lazily from resources on its first lookup unless a create method has already filled it. The JSON
 * overloads of the create methods start from the resource theme, mark it as app-in-app and
 * overwrite single fields with colors parsed from optional keys. The sentinel nullColor means "no
 * tint", so callers must test icon and separator colors against it before using them.
 */
package com.valnozo.shared;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * Instances are mutable: the JSON factories write fields directly and the public setters can
 * change them later. A theme taken from currentTheme or currentIntroTheme is shared, so a change
 * made through one caller is seen by every other caller holding the same object.
 */
public class VersionTheme {
    /**
     * Tag passed to Utils.error and Utils.debug for every message logged while JSON colors are
     * applied.
     */
    private static final String TAG = "VersionTheme";
    /**
     * Sentinel for "no color set". The constructor stores it for each icon tint, and for the first
     * two separator colors, whose resource value equals ignoreColor. setIconTintColor skips
     * tinting when the chosen color equals it. A real ARGB value that happens to equal this number
     * would be treated as unset as well.
     */
    public static int nullColor = 0x01234567;

    private int backgroundColorForStandardScreen;
    private int navBarBarTintColor;
    private int navBarTintColor;
    private int navBarTitleColor;
    private int tableCellLabel1Color;
    private int tableCellLabel2Color;
    private int tableCellLabel3Color;
    private int tableCellLabel1ColorSpecial;
    private int tableCellLabel2ColorSpecial;
    private int tableCellLabel3ColorSpecial;
    private int webHeaderBackgroundColor;
    private int webHeaderTextColor;
    private int transparentBackColor;
    private int menuTextColor;
    private int appTintColor;
    private int tableHeaderTextColor;
    private int tableHeaderTextColorForBackgroundImage;
    private int tableHeaderTextColorForBackgroundImageIntro;
    private int tableHeaderBackgroundColorForBackgroundImageIntro;
    private int tableFooterBackgroundColorForBackgroundImageIntro;
    private int tableFooterTextColorForBackgroundImageIntro;
    private int textColorForStandardScreen;
    private int textColorForFormLabels;
    private int textColorForFormLabelsIntro;
    /**
     * Font names are plain strings from string resources. fontName is also written into css() as
     * the source URL of the web font.
     */
    private String fontName;
    private String fontNameBold;
    private String fontNameForTextFields;
    private int textColorForStatusLabel;
    /**
     * Either a name of at least five characters or null after the constructor runs, because
     * shorter resource strings are cleared. The JSON factories can later store any non-null string
     * here without that check, so callers must handle both null and short names.
     */
    private String backgroundImageNameForStandardScreen;
    private String backgroundImageNameForIntroScreen;
    private int tableCellLabel1Color2;
    private int tableCellLabel2Color2;
    private int tableCellLabel3Color2;
    private int tableCellLabel3ColorHighlighted;
    private int tableCellLabel1ColorHighlighted;
    private int tableCellLabel2ColorHighlighted;
    private int tableCellLabel1ColorHighlighted2;
    private int tableCellLabel2ColorHighlighted2;
    private int tableCellLabel3ColorHighlighted2;
    private int separatorColor;
    private int separatorColorSecondary;
    private int separatorColorStandard;
    private int quadratIconTintColor;
    private int quadratIconTintColorPressed;
    private int backgroundColorForTableCells;
    private int backgroundColorForTableCellsHighlighted;
    private int backgroundColorForTableCells2;
    private int backgroundColorForTableCellsHighlighted2;
    private int iconTintColor;
    private int iconTintColor2;
    private int iconTintColorPressed;
    private int iconTintColor2Pressed;
    private int iconTintColorFaded;
    private int iconTintColor2Faded;
    private int weatherTintColor;
    private int textColorForStatusGood;
    private int textColorForStatusBad;
    private String fontNameWeb;
    private int tableCellBorderColor;
    private int tableCellBorderColorHighlighted;
    private int backgroundColorForIntroScreen;
    private int backgroundColorForButton;
    private int backgroundColorForButtonPressed;
    private int borderColorForButton;
    /**
     * The corner radii and the two border widths are raw integer resources. No unit conversion
     * happens in this class, so their meaning (pixels or otherwise) is whatever the resource
     * holds.
     */
    private int cornerRadiusForButton;
    private int backgroundColorForStandardRectangle;
    private int cornerRadius;
    private int tableCellBorderColorSecondary;
    private int tableCellBorderColorNonClickable;

    private int tableCellBorderWidth;

    private int tableCellBorderWidthSecondary;

    private int textColorForButton;
    /**
     * Marker color read from resources. Icon tints, separatorColor and separatorColorSecondary
     * whose resource equals it are replaced with nullColor, so a build can leave those tints unset
     * by giving them this same value.
     */
    private int ignoreColor;

    private int textColorForButtonPressedTranslucent;
    private int backgroundColorForButtonTranslucent;
    private int textColorForButtonTranslucent;
    private int backgroundColorForButtonPressedTranslucent;

    /**
     * True only for themes built by the JSON overloads of createCurrentTheme and
     * createCurrentIntroTheme, or after a later setAppInApp(true). setIconTintColor reads it to
     * choose the color for index 6.
     */
    private boolean appInApp;
    /**
     * Written only in the constructor, and no setter exists, so isUseBoldTextForButtons returns
     * true for every theme built here.
     */
    private boolean useBoldTextForButtons;

    /**
     * Builds a theme from the resources of the given context. Resources.getColor, getInteger and
     * Context.getString throw Resources.NotFoundException for a missing id, so every resource
     * named below must exist in the app. The steps run in a fixed order: button and border
     * defaults, a block of hard-coded colors, the resource reads, and then the ignoreColor and
     * name-length checks. Each check must come right after the read it inspects.
     */
    public VersionTheme(Context context) {

        backgroundColorForButton = 0xffffffff;
        backgroundColorForButtonPressed = 0xffffffff;
        borderColorForButton = 0xffffffff;
        cornerRadiusForButton = 0;
        cornerRadius = 0;
        backgroundColorForStandardRectangle = 0xffffffff;
        useBoldTextForButtons = true;
        tableCellBorderColorSecondary = 0xffffffff;
        tableCellBorderColorNonClickable = 0xffffffff;
        tableCellBorderWidth = 0;
        tableCellBorderWidthSecondary = 0;
        textColorForButton = 0xffffffff;

        appInApp = false;

        context.getResources().getInteger(R.integer.version_brand);
        context.getResources().getInteger(R.integer.version_sub_brand);

        // Must be read before the tint colors below, because each tint is compared with it right
        // after its own read.
        ignoreColor = context.getResources().getColor(R.color.ignoreColor);

        {

            // In this block the tints start as nullColor, and the other colors get fixed ARGB
            // values written either as 0xAARRGGBB literals or as Color.argb(alpha, red, green,
            // blue).
            iconTintColor = nullColor;
            iconTintColor2 = nullColor;
            iconTintColorPressed = nullColor;

            iconTintColor2Pressed = nullColor;

            quadratIconTintColor = nullColor;
            quadratIconTintColorPressed = nullColor;
            iconTintColorFaded = nullColor;
            iconTintColor2Faded = nullColor;
            weatherTintColor = nullColor;

            // Color.argb(215, ...) gives alpha 215 of 255, about 84 percent opacity. The packed
            // result here is 0xd7ffd7d7.
            transparentBackColor = Color.argb(215, 0xff, 0xd7, 0xd7);
            appTintColor = Color.argb(0xff, 0x47, 0x84, 0xfc);
            menuTextColor = 0xffffffff;

            tableHeaderTextColor = 0xffffffff;
            tableHeaderTextColorForBackgroundImage = Color.argb(0xff, 0xff, 0xff, 0xff);
            tableHeaderTextColorForBackgroundImageIntro = Color.argb(0xff, 0xff, 0xff, 0xff);
            // Alpha 0x00 makes these three colors fully transparent, whatever their RGB part.
            tableHeaderBackgroundColorForBackgroundImageIntro = Color.argb(0x00, 0xff, 0xff, 0xff);
            tableFooterBackgroundColorForBackgroundImageIntro = Color.argb(0x00, 0xff, 0xff, 0xff);
            tableFooterTextColorForBackgroundImageIntro = Color.argb(0x00, 0xff, 0xff, 0xff);
            textColorForStandardScreen = 0xff333333;
            textColorForFormLabels = 0xff333333;
            textColorForFormLabelsIntro = 0xff333333;
            tableCellBorderColor = 0xd7333333;
            tableCellBorderColorHighlighted = 0xff000000;
            fontName = "HelveticaNeue";
            fontNameBold = "HelveticaNeue-Medium";
            fontNameForTextFields = "Helvetica-Light";
            fontNameWeb = "Helvetica";
            textColorForStatusBad = 0xffcc0000;
            textColorForStatusGood = 0xff006600;
            textColorForStatusLabel = 0xffffffff;
            separatorColor = 0xff979797;
            separatorColorStandard = 0xff979797;
            separatorColorSecondary = 0xff979797;
            backgroundColorForTableCells = 0xffffffff;
            backgroundColorForTableCellsHighlighted = 0xffffffff;
            backgroundColorForTableCells2 = 0xffffffff;
            backgroundColorForTableCellsHighlighted2 = 0xffffffff;

            textColorForButtonPressedTranslucent = 0xffffffff;
            backgroundColorForButtonTranslucent = 0xffffffff;
            textColorForButtonTranslucent = 0xffffffff;
            backgroundColorForButtonPressedTranslucent = 0xffffffff;

            // intro
            backgroundColorForIntroScreen = Color.argb(0xff, 0x39, 0x84, 0xaa);

        }

        // The resource values below replace the defaults set above. getColor returns a packed ARGB
        // int, so a resource written as #RRGGBB comes back with alpha 0xff, for example #204080
        // becomes 0xff204080.
        backgroundColorForButton = context.getResources().getColor(R.color.backgroundColorForButton);
        backgroundColorForButtonPressed = context.getResources().getColor(R.color.backgroundColorForButtonPressed);
        borderColorForButton = context.getResources().getColor(R.color.strokeColorForButton);
        // The (int) casts change nothing, because getInteger and getColor already return int.
        cornerRadiusForButton = (int) context.getResources().getInteger(R.integer.cornerRadiusForButton);
        cornerRadius = (int) context.getResources().getInteger(R.integer.cornerRadius);
        backgroundColorForStandardRectangle = (int) context.getResources().getColor(R.color.backgroundColorForStandardRectangle);
        tableCellBorderColorSecondary = (int) context.getResources().getColor(R.color.tableCellBorderColor2);
        tableCellBorderColorNonClickable = (int) context.getResources().getColor(R.color.tableCellBorderColorNonClickable);
        tableCellBorderWidth = (int) context.getResources().getInteger(R.integer.borderWidth);
        tableCellBorderWidthSecondary = (int) context.getResources().getInteger(R.integer.borderWidth2);

        textColorForButton = context.getResources().getColor(R.color.textColorForButton);

        // Each icon tint is read and at once compared with ignoreColor, and a match becomes
        // nullColor. For example, if R.color.iconTintColor holds the same ARGB value as
        // R.color.ignoreColor, getIconTintColor returns nullColor, and setIconTintColor with index
        // 1 leaves the image untinted.
        iconTintColor = context.getResources().getColor(R.color.iconTintColor);
        if (iconTintColor == ignoreColor) {
            iconTintColor = nullColor;
        }
        iconTintColor2 = context.getResources().getColor(R.color.iconTintColor2);
        if (iconTintColor2 == ignoreColor) {
            iconTintColor2 = nullColor;
        }
        iconTintColorPressed = context.getResources().getColor(R.color.iconTintColorPressed);
        if (iconTintColorPressed == ignoreColor) {
            iconTintColorPressed = nullColor;
        }
        iconTintColor2Pressed = context.getResources().getColor(R.color.iconTintColor2Pressed);
        if (iconTintColor2Pressed == ignoreColor) {
            iconTintColor2Pressed = nullColor;
        }
        quadratIconTintColor = context.getResources().getColor(R.color.quadratIconTintColor);
        if (quadratIconTintColor == ignoreColor) {
            quadratIconTintColor = nullColor;
        }
        quadratIconTintColorPressed = context.getResources().getColor(R.color.quadratIconTintColorPressed);
        if (quadratIconTintColorPressed == ignoreColor) {
            quadratIconTintColorPressed = nullColor;
        }
        iconTintColorFaded = context.getResources().getColor(R.color.iconTintColorFaded);
        if (iconTintColorFaded == ignoreColor) {
            iconTintColorFaded = nullColor;
        }
        iconTintColor2Faded = context.getResources().getColor(R.color.iconTintColor2Faded);
        if (iconTintColor2Faded == ignoreColor) {
            iconTintColor2Faded = nullColor;
        }
        weatherTintColor = context.getResources().getColor(R.color.weatherIconTintColor);
        if (weatherTintColor == ignoreColor) {
            weatherTintColor = nullColor;
        }

        // The nav bar, table cell label, header and text colors are stored as read, with no
        // ignoreColor check. Their getters therefore return a real color, never the sentinel.
        navBarBarTintColor = context.getResources().getColor(R.color.navBarBarTintColor);
        navBarTintColor = context.getResources().getColor(R.color.navBarTintColor);
        navBarTitleColor = context.getResources().getColor(R.color.navBarTitleColor);

        tableCellLabel1Color = context.getResources().getColor(R.color.tableCellLabel1Color);
        tableCellLabel2Color = context.getResources().getColor(R.color.tableCellLabel2Color);
        tableCellLabel3Color = context.getResources().getColor(R.color.tableCellLabel3Color);

        tableCellLabel1ColorSpecial = context.getResources().getColor(R.color.tableCellLabel1ColorSpecial);
        tableCellLabel2ColorSpecial = context.getResources().getColor(R.color.tableCellLabel2ColorSpecial);
        tableCellLabel3ColorSpecial = context.getResources().getColor(R.color.tableCellLabel3ColorSpecial);

        tableCellLabel1Color2 = context.getResources().getColor(R.color.tableCellLabel1Color2);
        tableCellLabel2Color2 = context.getResources().getColor(R.color.tableCellLabel2Color2);
        tableCellLabel3Color2 = context.getResources().getColor(R.color.tableCellLabel3Color2);

        tableCellLabel1ColorHighlighted = context.getResources().getColor(R.color.tableCellLabel1ColorHighlighted);
        tableCellLabel2ColorHighlighted = context.getResources().getColor(R.color.tableCellLabel2ColorHighlighted);
        tableCellLabel3ColorHighlighted = context.getResources().getColor(R.color.tableCellLabel3ColorHighlighted);

        tableCellLabel1ColorHighlighted2 = context.getResources().getColor(R.color.tableCellLabel1ColorHighlighted2);
        tableCellLabel2ColorHighlighted2 = context.getResources().getColor(R.color.tableCellLabel2ColorHighlighted2);
        tableCellLabel3ColorHighlighted2 = context.getResources().getColor(R.color.tableCellLabel3ColorHighlighted2);

        // The web header colors feed the .title rule of css(). The JSON factories can override
        // them from two different keys.
        webHeaderBackgroundColor = context.getResources().getColor(R.color.webHeaderBackgroundColor);
        webHeaderTextColor = context.getResources().getColor(R.color.webHeaderTextColor);

        transparentBackColor = context.getResources().getColor(R.color.transparentBackColor);

        menuTextColor = context.getResources().getColor(R.color.menuTextColor);
        appTintColor = context.getResources().getColor(R.color.appTintColor);

        tableHeaderTextColor = context.getResources().getColor(R.color.tableHeaderTextColor);
        tableHeaderTextColorForBackgroundImage = context.getResources().getColor(R.color.tableHeaderTextColorForBackgroundImage);
        tableHeaderTextColorForBackgroundImageIntro = context.getResources().getColor(R.color.tableHeaderTextColorForBackgroundImageIntro);
        tableHeaderBackgroundColorForBackgroundImageIntro = context.getResources().getColor(R.color.tableHeaderBackgroundColorForBackgroundImageIntro);
        tableFooterBackgroundColorForBackgroundImageIntro = context.getResources().getColor(R.color.tableFooterBackgroundColorForBackgroundImageIntro);
        tableFooterTextColorForBackgroundImageIntro = context.getResources().getColor(R.color.tableFooterTextColorForBackgroundImageIntro);
        textColorForStandardScreen = context.getResources().getColor(R.color.textColorForStandardScreen);
        textColorForFormLabels = context.getResources().getColor(R.color.textColorForFormLabels);
        textColorForFormLabelsIntro = context.getResources().getColor(R.color.textColorForFormLabelsIntro);
        // Font names come straight from string resources and are not checked for length or
        // emptiness.
        fontName = context.getString(R.string.fontName);
        fontNameBold = context.getString(R.string.fontNameBold);
        fontNameForTextFields = context.getString(R.string.fontNameForTextFields);

        fontNameWeb = context.getString(R.string.fontNameWeb);

        tableCellBorderColor = context.getResources().getColor(R.color.tableCellBorderColor);
        tableCellBorderColorHighlighted = context.getResources().getColor(R.color.tableCellBorderColorHighlighted);

        // Only separatorColor and separatorColorSecondary go through the ignoreColor check.
        // separatorColorStandard is kept as read, so callers can rely on it being a real color,
        // while the other two may be nullColor.
        separatorColor = context.getResources().getColor(R.color.separatorColor);
        separatorColorSecondary = context.getResources().getColor(R.color.separatorColor2);
        separatorColorStandard = context.getResources().getColor(R.color.separatorColorStandard);
        if (separatorColor == ignoreColor) {
            separatorColor = nullColor;
        }
        if (separatorColorSecondary == ignoreColor) {
            separatorColorSecondary = nullColor;
        }

        textColorForStatusBad = context.getResources().getColor(R.color.textColorForStatusBad);
        textColorForStatusGood = context.getResources().getColor(R.color.textColorForStatusGood);
        textColorForStatusLabel = context.getResources().getColor(R.color.textColorForStatusLabel);

        // A name shorter than five characters is turned into null. A resource such as "abcd" (4
        // characters) therefore means no background image, while "bg.png" (6 characters) is kept.
        backgroundImageNameForStandardScreen = context.getString(R.string.backgroundImageNameForStandardScreen);
        if (backgroundImageNameForStandardScreen.length() < 5)
            backgroundImageNameForStandardScreen = null;
        backgroundImageNameForIntroScreen = context.getString(R.string.backgroundImageNameForIntroScreen);
        if (backgroundImageNameForIntroScreen.length() < 5)
            backgroundImageNameForIntroScreen = null;

        // Background colors for screens and table cells are read last. The JSON factories may
        // later override the standard-screen color or the intro-screen color, depending on which
        // factory runs.
        backgroundColorForStandardScreen = context.getResources().getColor(R.color.backgroundColorForStandardScreen);

        backgroundColorForIntroScreen = context.getResources().getColor(R.color.backgroundColorForIntroScreen);
        backgroundColorForTableCells = context.getResources().getColor(R.color.backgroundColorForTableCells);
        backgroundColorForTableCellsHighlighted = context.getResources().getColor(R.color.backgroundColorForTableCellsHighlighted);
        backgroundColorForTableCells2 = context.getResources().getColor(R.color.backgroundColorForTableCells2);
        backgroundColorForTableCellsHighlighted2 = context.getResources().getColor(R.color.backgroundColorForTableCellsHighlighted2);

        // These four translucent button colors are the ones the "newAppQuadrat..." JSON keys
        // override.
        textColorForButtonTranslucent = context.getResources().getColor(R.color.textColorForButtonTranslucent);
        textColorForButtonPressedTranslucent = context.getResources().getColor(R.color.textColorForButtonPressedTranslucent);
        backgroundColorForButtonTranslucent = context.getResources().getColor(R.color.backgroundColorForButtonTranslucent);
        backgroundColorForButtonPressedTranslucent = context.getResources().getColor(R.color.backgroundColorForButtonPressedTranslucent);
    }

    /**
     * Replaces the current theme with a plain resource theme that is not app-in-app. Any JSON
     * overrides applied earlier by the other overload are dropped. The default and intro slots are
     * left unchanged.
     */
    public static void createCurrentTheme(Context context) {
        VersionTheme theme = new VersionTheme(context);
        theme.setAppInApp(false);
        sharedCurrentTheme = theme;
    }

    /**
     * Builds the current theme from app data given as JSON. Each optional key is read as a string,
     * null when absent. A resource theme is created and marked app-in-app, and each present key is
     * parsed with Color.parseColor and written to one or more fields. Blocks run in source order,
     * so when two keys write the same field the later block wins. The theme is stored in
     * sharedCurrentTheme only at the end, so currentTheme keeps returning the previous theme until
     * then.
     */
    public static void createCurrentTheme(Context context, JSONObject jApplicationData) {
        String newAppNavBarBackgroundColor = Utils.getStringFromJSON(jApplicationData, "newAppNavBarBackgroundColor", null);
        String newAppLabel1Color = Utils.getStringFromJSON(jApplicationData, "newAppLabel1Color", null);
        String newAppLabel2Color = Utils.getStringFromJSON(jApplicationData, "newAppLabel2Color", null);
        String newAppNavBarTitleColor = Utils.getStringFromJSON(jApplicationData, "newAppNavBarTitleColor", null);
        String newAppBackgroundImageFaded = Utils.getStringFromJSON(jApplicationData, "newAppBackgroundImageFaded", null);
        String newAppBackgroundColor = Utils.getStringFromJSON(jApplicationData, "newAppBackgroundColor", null);

        String newAppLabel3Color = Utils.getStringFromJSON(jApplicationData, "newAppLabel3Color", null);
        String newAppHeadingTextColor =Utils.getStringFromJSON(jApplicationData, "newAppHeadingTextColor", null);
        String newAppTextColor = Utils.getStringFromJSON(jApplicationData, "newAppTextColor", null);
        String newAppHeadingBackgroundColor = Utils.getStringFromJSON(jApplicationData, "newAppHeadingBackgroundColor", null);

        String newAppWebHeadingTextColor = Utils.getStringFromJSON(jApplicationData, "newAppWebHeadingTextColor", null);
        String newAppTableCellLabel1Color = Utils.getStringFromJSON(jApplicationData, "newAppTableCellLabel1Color", null);
        String newAppTableCellLabel1Color2 = Utils.getStringFromJSON(jApplicationData, "newAppTableCellLabel1Color2", null);
        String newAppTableCellSeparatorColor = Utils.getStringFromJSON(jApplicationData, "newAppTableCellSeparatorColor", null);
        String newAppLinkColor = Utils.getStringFromJSON(jApplicationData, "newAppLinkColor", null);
        String newAppTableCellLabel2Color = Utils.getStringFromJSON(jApplicationData, "newAppTableCellLabel2Color", null);
        String newAppTableCellLabel2Color2 = Utils.getStringFromJSON(jApplicationData, "newAppTableCellLabel2Color2", null);
        String newAppTableCellLabel3Color = Utils.getStringFromJSON(jApplicationData, "newAppTableCellLabel3Color", null);
        String newAppTableCellLabel3Color2 = Utils.getStringFromJSON(jApplicationData, "newAppTableCellLabel3Color2", null);
        String newAppTableCellBackgroundColor = Utils.getStringFromJSON(jApplicationData, "newAppTableCellBackgroundColor", null);
        String newAppTableCellBackgroundColor2 = Utils.getStringFromJSON(jApplicationData, "newAppTableCellBackgroundColor2", null);
        String newAppTableCellBackgroundHighlighted = Utils.getStringFromJSON(jApplicationData, "newAppTableCellBackgroundHighlighted", null);
        String newAppTableCellBackgroundHighlighted2 = Utils.getStringFromJSON(jApplicationData, "newAppTableCellBackgroundHighlighted2", null);
        String newAppWebHeadingBackgroundColor = Utils.getStringFromJSON(jApplicationData, "newAppWebHeadingBackgroundColor", null);

        String newAppQuadratTextColorHighlighted = Utils.getStringFromJSON(jApplicationData, "newAppQuadratTextColorHighlighted", null);
        String newAppQuadratBackgroundColorHighlighted = Utils.getStringFromJSON(jApplicationData, "newAppQuadratBackgroundColorHighlighted", null);
        String newAppQuadratIconColor = Utils.getStringFromJSON(jApplicationData, "newAppQuadratIconColor", null);
        String newAppIconColor = Utils.getStringFromJSON(jApplicationData, "newAppIconColor", null);
        String newAppIconColor2 = Utils.getStringFromJSON(jApplicationData, "newAppIconColor2", null);
        String newAppQuadratTextColor = Utils.getStringFromJSON(jApplicationData, "newAppQuadratTextColor", null);
        String newAppQuadratBackgroundColor = Utils.getStringFromJSON(jApplicationData, "newAppQuadratBackgroundColor", null);
        String newAppQuadratIconColorHighlighted = Utils.getStringFromJSON(jApplicationData, "newAppQuadratIconColorHighlighted", null);

        // The overrides start from the full resource theme, so any key missing from the JSON keeps
        // the resource value.
        VersionTheme theme = new VersionTheme(context);
        theme.setAppInApp(true);

        // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a set of color names, and throws
        // IllegalArgumentException for anything else. The catch logs the failure and leaves the
        // field at its resource value. For example, "#80FF0000" gives 0x80FF0000, while "#12345"
        // (five digits) fails and is only logged.
        if (newAppQuadratTextColorHighlighted != null) {
            try {
                theme.textColorForButtonPressedTranslucent = Color.parseColor(newAppQuadratTextColorHighlighted);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppQuadratBackgroundColorHighlighted != null) {
            try {
                // Logs the raw string before parsing, so the debug output shows the value even
                // when the parse below fails.
                Utils.debug(TAG, "newAppQuadratBackgroundColorHighlighted = " + newAppQuadratBackgroundColorHighlighted);
                theme.backgroundColorForButtonPressedTranslucent = Color.parseColor(newAppQuadratBackgroundColorHighlighted);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        // A JSON icon tint replaces a possible nullColor sentinel with a real color, so icons left
        // untinted under the resource theme get tinted in the app-in-app theme.
        if (newAppQuadratIconColor != null) {
            try {
                theme.quadratIconTintColor = Color.parseColor(newAppQuadratIconColor);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }
        if (newAppIconColor != null) {
            try {
                theme.iconTintColor = Color.parseColor(newAppIconColor);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }
        if (newAppIconColor2 != null) {
            try {
                theme.iconTintColor2 = Color.parseColor(newAppIconColor2);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppQuadratTextColor != null) {
            try {
                theme.textColorForButtonTranslucent = Color.parseColor(newAppQuadratTextColor);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppQuadratBackgroundColor != null) {
            try {
                theme.backgroundColorForButtonTranslucent = Color.parseColor(newAppQuadratBackgroundColor);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppQuadratIconColorHighlighted != null) {
            try {
                theme.quadratIconTintColorPressed = Color.parseColor(newAppQuadratIconColorHighlighted);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        // newAppHeadingTextColor, further down, writes the same field, so when both keys are
        // present the heading key decides webHeaderTextColor.
        if (newAppWebHeadingTextColor != null) {
            try {
                theme.webHeaderTextColor = Color.parseColor(newAppWebHeadingTextColor);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        // newAppHeadingBackgroundColor, applied later, writes the same field and wins when both
        // keys are present.
        if (newAppWebHeadingBackgroundColor != null) {
            try {
                theme.webHeaderBackgroundColor = Color.parseColor(newAppWebHeadingBackgroundColor);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        // One key sets the normal, special and highlighted variants of label 1 together. The same
        // string is parsed three times, so either all three change, or the first parse throws and
        // none of them do.
        if (newAppTableCellLabel1Color != null) {
            try {
                theme.tableCellLabel1Color = Color.parseColor(newAppTableCellLabel1Color);
                theme.tableCellLabel1ColorSpecial = Color.parseColor(newAppTableCellLabel1Color);
                theme.tableCellLabel1ColorHighlighted = Color.parseColor(newAppTableCellLabel1Color);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        // The "2" variants take their own key when present and otherwise copy the primary key.
        // With only newAppTableCellLabel1Color = "#112233", both tableCellLabel1Color2 and
        // tableCellLabel1ColorHighlighted2 become 0xff112233. Adding newAppTableCellLabel1Color2 =
        // "#445566" makes them 0xff445566. If the "2" key is present but fails to parse, the else
        // branch is not taken and both keep their resource values.
        if (newAppTableCellLabel1Color2 != null) {
            try {
                theme.tableCellLabel1Color2 = Color.parseColor(newAppTableCellLabel1Color2);
                theme.tableCellLabel1ColorHighlighted2 = Color.parseColor(newAppTableCellLabel1Color2);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        } else {
            if (newAppTableCellLabel1Color != null) {
                try {
                    theme.tableCellLabel1Color2 = Color.parseColor(newAppTableCellLabel1Color);
                    theme.tableCellLabel1ColorHighlighted2 = Color.parseColor(newAppTableCellLabel1Color);
                } catch (Exception e) {
                    Utils.error(TAG,"", e);
                }
            }
        }

        // Only separatorColor is overridden here. separatorColorSecondary and
        // separatorColorStandard keep their resource values.
        if (newAppTableCellSeparatorColor != null) {
            try {
                theme.separatorColor = Color.parseColor(newAppTableCellSeparatorColor);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        // appTintColor is the link color that css() writes for a, a:visited and a:hover.
        if (newAppLinkColor != null) {
            try {
                theme.appTintColor = Color.parseColor(newAppLinkColor);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        // Same pattern as label 1: normal, special and highlighted take one value, and the "2"
        // variants follow in the next block.
        if (newAppTableCellLabel2Color != null) {
            try {
                theme.tableCellLabel2Color = Color.parseColor(newAppTableCellLabel2Color);

                theme.tableCellLabel2ColorSpecial = Color.parseColor(newAppTableCellLabel2Color);
                theme.tableCellLabel2ColorHighlighted= Color.parseColor(newAppTableCellLabel2Color);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppTableCellLabel2Color2 != null) {
            try {
                theme.tableCellLabel2Color2 = Color.parseColor(newAppTableCellLabel2Color2);
                theme.tableCellLabel2ColorHighlighted2 = Color.parseColor(newAppTableCellLabel2Color2);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        } else {
            if (newAppTableCellLabel2Color != null) {
                try {
                    theme.tableCellLabel2Color2 = Color.parseColor(newAppTableCellLabel2Color);
                    theme.tableCellLabel2ColorHighlighted2 = Color.parseColor(newAppTableCellLabel2Color);
                } catch (Exception e) {
                    Utils.error(TAG,"", e);
                }
            }
        }

        // Same pattern for label 3. Its base color is also the .subTitle color in css().
        if (newAppTableCellLabel3Color != null) {
            try {
                theme.tableCellLabel3Color = Color.parseColor(newAppTableCellLabel3Color);

                theme.tableCellLabel3ColorSpecial = Color.parseColor(newAppTableCellLabel3Color);
                theme.tableCellLabel3ColorHighlighted= Color.parseColor(newAppTableCellLabel3Color);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppTableCellLabel3Color2 != null) {
            try {
                theme.tableCellLabel3Color2 = Color.parseColor(newAppTableCellLabel3Color2);
                theme.tableCellLabel3ColorHighlighted2 = Color.parseColor(newAppTableCellLabel3Color2);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        } else {
            if (newAppTableCellLabel3Color != null) {
                try {
                    theme.tableCellLabel3Color2 = Color.parseColor(newAppTableCellLabel3Color);
                    theme.tableCellLabel3ColorHighlighted2 = Color.parseColor(newAppTableCellLabel3Color);
                } catch (Exception e) {
                    Utils.error(TAG,"", e);
                }
            }
        }

        // Table cell backgrounds use the same primary and "2" fallback as the labels. The
        // highlighted backgrounds below follow it too.
        if (newAppTableCellBackgroundColor != null) {
            try {
                theme.backgroundColorForTableCells = Color.parseColor(newAppTableCellBackgroundColor);

            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppTableCellBackgroundColor2 != null) {
            try {
                theme.backgroundColorForTableCells2 = Color.parseColor(newAppTableCellBackgroundColor2);

            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        } else {
            if (newAppTableCellBackgroundColor != null) {
                try {
                    theme.backgroundColorForTableCells2 = Color.parseColor(newAppTableCellBackgroundColor);

                } catch (Exception e) {
                    Utils.error(TAG,"", e);
                }
            }
        }


        if (newAppTableCellBackgroundHighlighted != null) {
            try {
                theme.backgroundColorForTableCellsHighlighted = Color.parseColor(newAppTableCellBackgroundHighlighted);

            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppTableCellBackgroundHighlighted2 != null) {
            try {
                theme.backgroundColorForTableCellsHighlighted2 = Color.parseColor(newAppTableCellBackgroundHighlighted2);

            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        } else {
            if (newAppTableCellBackgroundHighlighted != null) {
                try {
                    theme.backgroundColorForTableCellsHighlighted2 = Color.parseColor(newAppTableCellBackgroundHighlighted);

                } catch (Exception e) {
                    Utils.error(TAG,"", e);
                }
            }
        }

        // The image name is stored as given. Unlike in the constructor there is no five-character
        // check, so any non-null string, however short, replaces the resource name.
        if (newAppBackgroundImageFaded != null) {
            theme.backgroundImageNameForStandardScreen = newAppBackgroundImageFaded;
        }

        // In this overload the background color goes to the standard screen. The intro overload
        // writes the same key to the intro screen instead.
        if (newAppBackgroundColor != null) {
            try {
                theme.backgroundColorForStandardScreen = Color.parseColor(newAppBackgroundColor);

            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppHeadingBackgroundColor != null) {
            try {
                theme.webHeaderBackgroundColor = Color.parseColor(newAppHeadingBackgroundColor);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        // newAppTextColor sets both the standard-screen text color and the form-label text color.
        // textColorForFormLabelsIntro is not touched.
        if (newAppTextColor != null) {
            try {
                theme.textColorForStandardScreen= Color.parseColor(newAppTextColor);

                theme.textColorForFormLabels = Color.parseColor(newAppTextColor);
                theme.textColorForStandardScreen = Color.parseColor(newAppTextColor);

            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        // Runs after the newAppWebHeadingTextColor block, so this key takes precedence for
        // webHeaderTextColor.
        if (newAppHeadingTextColor != null) {
            try {
                theme.webHeaderTextColor = Color.parseColor(newAppHeadingTextColor);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        // Runs after the table cell label blocks. It overrides tableCellLabel1Color but leaves the
        // special, highlighted and "2" variants alone. It also sets the text colors, but only when
        // the newAppTextColor key is absent. If that key is present but unparsable, neither block
        // changes the text colors. Example without newAppTextColor: newAppTableCellLabel1Color
        // "#112233" and newAppLabel1Color "#445566" give tableCellLabel1Color 0xff445566,
        // tableCellLabel1ColorSpecial 0xff112233 and textColorForStandardScreen 0xff445566.
        if (newAppLabel1Color != null) {
            try {
                theme.tableCellLabel1Color = Color.parseColor(newAppLabel1Color);
                if (newAppTextColor == null) {
                    theme.textColorForFormLabels = Color.parseColor(newAppLabel1Color);
                    theme.textColorForStandardScreen = Color.parseColor(newAppLabel1Color);
                }

            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        // Like newAppLabel1Color, this and the label 3 key override only the base label color,
        // after the table cell key for the same label has run.
        if (newAppLabel2Color != null) {
            try {
                theme.tableCellLabel2Color = Color.parseColor(newAppLabel2Color);

            } catch (Exception e) {

            }
        }

        if (newAppLabel3Color != null) {
            try {
                theme.tableCellLabel3Color = Color.parseColor(newAppLabel3Color);

            } catch (Exception e) {

            }
        }

        // getMenuBackgroundColor derives the menu background from navBarBarTintColor, so this key
        // changes the menu background as well.
        if (newAppNavBarBackgroundColor != null) {
            try {
                theme.navBarBarTintColor = Color.parseColor(newAppNavBarBackgroundColor);

            } catch (Exception e) {

            }
        }

        // The title color also becomes navBarTintColor, so both nav bar foreground colors end up
        // equal.
        if (newAppNavBarTitleColor != null) {
            try {
                theme.navBarTitleColor = Color.parseColor(newAppNavBarTitleColor);
                theme.navBarTintColor = Color.parseColor(newAppNavBarTitleColor);
            } catch (Exception e) {

            }
        }

        // The theme is stored only after every override has run. Objects that callers fetched
        // earlier still point to the previous theme.
        sharedCurrentTheme = theme;
    }

    /**
     * Filled only by defaultTheme and never replaced by the create methods. It keeps the plain
     * resource values of the context it was first built with.
     */
    private static VersionTheme sharedTheme;
    /**
     * Written by both createCurrentTheme overloads, and lazily by currentTheme when it is still
     * null.
     */
    private static VersionTheme sharedCurrentTheme;


    /**
     * Same as createCurrentTheme(Context), but for the intro slot. The current theme is left
     * unchanged.
     */
    public static void createCurrentIntroTheme(Context context) {
        VersionTheme theme = new VersionTheme(context);
        theme.setAppInApp(false);
        sharedCurrentIntroTheme = theme;
    }

    /**
     * Intro counterpart of the JSON createCurrentTheme. It reads the same color keys and applies
     * them in the same order with the same precedence and fallbacks. The background keys land
     * elsewhere: newAppBackgroundImage sets both image names, and newAppBackgroundColor sets the
     * intro-screen color. The result goes to sharedCurrentIntroTheme.
     */
    public static void createCurrentIntroTheme(Context context, JSONObject jApplicationData) {
        String newAppNavBarBackgroundColor = Utils.getStringFromJSON(jApplicationData, "newAppNavBarBackgroundColor", null);
        String newAppLabel1Color = Utils.getStringFromJSON(jApplicationData, "newAppLabel1Color", null);
        String newAppLabel2Color = Utils.getStringFromJSON(jApplicationData, "newAppLabel2Color", null);
        String newAppNavBarTitleColor = Utils.getStringFromJSON(jApplicationData, "newAppNavBarTitleColor", null);
        String newAppBackgroundImage = Utils.getStringFromJSON(jApplicationData, "newAppBackgroundImage", null);
        String newAppBackgroundColor = Utils.getStringFromJSON(jApplicationData, "newAppBackgroundColor", null);

        String newAppLabel3Color = Utils.getStringFromJSON(jApplicationData, "newAppLabel3Color", null);
        String newAppHeadingTextColor =Utils.getStringFromJSON(jApplicationData, "newAppHeadingTextColor", null);
        String newAppTextColor = Utils.getStringFromJSON(jApplicationData, "newAppTextColor", null);
        String newAppHeadingBackgroundColor = Utils.getStringFromJSON(jApplicationData, "newAppHeadingBackgroundColor", null);

        String newAppWebHeadingTextColor = Utils.getStringFromJSON(jApplicationData, "newAppWebHeadingTextColor", null);
        String newAppTableCellLabel1Color = Utils.getStringFromJSON(jApplicationData, "newAppTableCellLabel1Color", null);
        String newAppTableCellLabel1Color2 = Utils.getStringFromJSON(jApplicationData, "newAppTableCellLabel1Color2", null);
        String newAppTableCellSeparatorColor = Utils.getStringFromJSON(jApplicationData, "newAppTableCellSeparatorColor", null);
        String newAppLinkColor = Utils.getStringFromJSON(jApplicationData, "newAppLinkColor", null);
        String newAppTableCellLabel2Color = Utils.getStringFromJSON(jApplicationData, "newAppTableCellLabel2Color", null);
        String newAppTableCellLabel2Color2 = Utils.getStringFromJSON(jApplicationData, "newAppTableCellLabel2Color2", null);
        String newAppTableCellLabel3Color = Utils.getStringFromJSON(jApplicationData, "newAppTableCellLabel3Color", null);
        String newAppTableCellLabel3Color2 = Utils.getStringFromJSON(jApplicationData, "newAppTableCellLabel3Color2", null);
        String newAppTableCellBackgroundColor = Utils.getStringFromJSON(jApplicationData, "newAppTableCellBackgroundColor", null);
        String newAppTableCellBackgroundColor2 = Utils.getStringFromJSON(jApplicationData, "newAppTableCellBackgroundColor2", null);
        String newAppTableCellBackgroundHighlighted = Utils.getStringFromJSON(jApplicationData, "newAppTableCellBackgroundHighlighted", null);
        String newAppTableCellBackgroundHighlighted2 = Utils.getStringFromJSON(jApplicationData, "newAppTableCellBackgroundHighlighted2", null);
        Utils.getStringFromJSON(jApplicationData, "newAppWebHeadingBackgroundColor", null);

        String newAppQuadratTextColorHighlighted = Utils.getStringFromJSON(jApplicationData, "newAppQuadratTextColorHighlighted", null);
        String newAppQuadratBackgroundColorHighlighted = Utils.getStringFromJSON(jApplicationData, "newAppQuadratBackgroundColorHighlighted", null);
        String newAppQuadratIconColor = Utils.getStringFromJSON(jApplicationData, "newAppQuadratIconColor", null);
        String newAppQuadratTextColor = Utils.getStringFromJSON(jApplicationData, "newAppQuadratTextColor", null);
        String newAppQuadratBackgroundColor = Utils.getStringFromJSON(jApplicationData, "newAppQuadratBackgroundColor", null);
        String newAppQuadratIconColorHighlighted = Utils.getStringFromJSON(jApplicationData, "newAppQuadratIconColorHighlighted", null);

        String newAppIconColor = Utils.getStringFromJSON(jApplicationData, "newAppIconColor", null);
        String newAppIconColor2 = Utils.getStringFromJSON(jApplicationData, "newAppIconColor2", null);

        // Also starts from the full resource theme and is marked app-in-app, so setIconTintColor
        // index 6 uses the nav bar title color for this theme.
        VersionTheme theme = new VersionTheme(context);
        theme.setAppInApp(true);

        if (newAppQuadratTextColorHighlighted != null) {
            try {
                theme.textColorForButtonPressedTranslucent = Color.parseColor(newAppQuadratTextColorHighlighted);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppQuadratBackgroundColorHighlighted != null) {
            try {
                Utils.debug(TAG, "newAppQuadratBackgroundColorHighlighted = " + newAppQuadratBackgroundColorHighlighted);
                theme.backgroundColorForButtonPressedTranslucent = Color.parseColor(newAppQuadratBackgroundColorHighlighted);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppQuadratIconColor != null) {
            try {
                theme.quadratIconTintColor = Color.parseColor(newAppQuadratIconColor);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }
        if (newAppIconColor != null) {
            try {
                theme.iconTintColor = Color.parseColor(newAppIconColor);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }
        if (newAppIconColor2 != null) {
            try {
                theme.iconTintColor2 = Color.parseColor(newAppIconColor2);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppQuadratTextColor != null) {
            try {
                theme.textColorForButtonTranslucent = Color.parseColor(newAppQuadratTextColor);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppQuadratBackgroundColor != null) {
            try {
                theme.backgroundColorForButtonTranslucent = Color.parseColor(newAppQuadratBackgroundColor);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppQuadratIconColorHighlighted != null) {
            try {
                theme.quadratIconTintColorPressed = Color.parseColor(newAppQuadratIconColorHighlighted);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppWebHeadingTextColor != null) {
            try {
                theme.webHeaderTextColor = Color.parseColor(newAppWebHeadingTextColor);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        // Label 1 handling matches the current-theme overload: three variants from one key, then
        // the "2" fallback below.
        if (newAppTableCellLabel1Color != null) {
            try {
                theme.tableCellLabel1Color = Color.parseColor(newAppTableCellLabel1Color);
                theme.tableCellLabel1ColorSpecial = Color.parseColor(newAppTableCellLabel1Color);
                theme.tableCellLabel1ColorHighlighted = Color.parseColor(newAppTableCellLabel1Color);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppTableCellLabel1Color2 != null) {
            try {
                theme.tableCellLabel1Color2 = Color.parseColor(newAppTableCellLabel1Color2);
                theme.tableCellLabel1ColorHighlighted2 = Color.parseColor(newAppTableCellLabel1Color2);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        } else {
            if (newAppTableCellLabel1Color != null) {
                try {
                    theme.tableCellLabel1Color2 = Color.parseColor(newAppTableCellLabel1Color);
                    theme.tableCellLabel1ColorHighlighted2 = Color.parseColor(newAppTableCellLabel1Color);
                } catch (Exception e) {
                    Utils.error(TAG,"", e);
                }
            }
        }

        // Only separatorColor changes, as in the current-theme overload.
        if (newAppTableCellSeparatorColor != null) {
            try {
                theme.separatorColor = Color.parseColor(newAppTableCellSeparatorColor);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppLinkColor != null) {
            try {
                theme.appTintColor = Color.parseColor(newAppLinkColor);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppTableCellLabel2Color != null) {
            try {
                theme.tableCellLabel2Color = Color.parseColor(newAppTableCellLabel2Color);

                theme.tableCellLabel2ColorSpecial = Color.parseColor(newAppTableCellLabel2Color);
                theme.tableCellLabel2ColorHighlighted= Color.parseColor(newAppTableCellLabel2Color);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppTableCellLabel2Color2 != null) {
            try {
                theme.tableCellLabel2Color2 = Color.parseColor(newAppTableCellLabel2Color2);
                theme.tableCellLabel2ColorHighlighted2 = Color.parseColor(newAppTableCellLabel2Color2);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        } else {
            if (newAppTableCellLabel2Color != null) {
                try {
                    theme.tableCellLabel2Color2 = Color.parseColor(newAppTableCellLabel2Color);
                    theme.tableCellLabel2ColorHighlighted2 = Color.parseColor(newAppTableCellLabel2Color);
                } catch (Exception e) {
                    Utils.error(TAG,"", e);
                }
            }
        }

        if (newAppTableCellLabel3Color != null) {
            try {
                theme.tableCellLabel3Color = Color.parseColor(newAppTableCellLabel3Color);

                theme.tableCellLabel3ColorSpecial = Color.parseColor(newAppTableCellLabel3Color);
                theme.tableCellLabel3ColorHighlighted= Color.parseColor(newAppTableCellLabel3Color);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppTableCellLabel3Color2 != null) {
            try {
                theme.tableCellLabel3Color2 = Color.parseColor(newAppTableCellLabel3Color2);
                theme.tableCellLabel3ColorHighlighted2 = Color.parseColor(newAppTableCellLabel3Color2);
            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        } else {
            if (newAppTableCellLabel3Color != null) {
                try {
                    theme.tableCellLabel3Color2 = Color.parseColor(newAppTableCellLabel3Color);
                    theme.tableCellLabel3ColorHighlighted2 = Color.parseColor(newAppTableCellLabel3Color);
                } catch (Exception e) {
                    Utils.error(TAG,"", e);
                }
            }
        }

        // Background fallbacks match the current-theme overload: a missing "2" key copies the
        // primary key, and a present but unparsable one leaves the resource value.
        if (newAppTableCellBackgroundColor != null) {
            try {
                theme.backgroundColorForTableCells = Color.parseColor(newAppTableCellBackgroundColor);

            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppTableCellBackgroundColor2 != null) {
            try {
                theme.backgroundColorForTableCells2 = Color.parseColor(newAppTableCellBackgroundColor2);

            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        } else {
            if (newAppTableCellBackgroundColor != null) {
                try {
                    theme.backgroundColorForTableCells2 = Color.parseColor(newAppTableCellBackgroundColor);

                } catch (Exception e) {
                    Utils.error(TAG,"", e);
                }
            }
        }


        if (newAppTableCellBackgroundHighlighted != null) {
            try {
                theme.backgroundColorForTableCellsHighlighted = Color.parseColor(newAppTableCellBackgroundHighlighted);

            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppTableCellBackgroundHighlighted2 != null) {
            try {
                theme.backgroundColorForTableCellsHighlighted2 = Color.parseColor(newAppTableCellBackgroundHighlighted2);

            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        } else {
            if (newAppTableCellBackgroundHighlighted != null) {
                try {
                    theme.backgroundColorForTableCellsHighlighted2 = Color.parseColor(newAppTableCellBackgroundHighlighted);

                } catch (Exception e) {
                    Utils.error(TAG,"", e);
                }
            }
        }

        // Both the standard and the intro image name get the same value, again without the
        // five-character check.
        if (newAppBackgroundImage != null) {
            theme.backgroundImageNameForStandardScreen = newAppBackgroundImage;
            theme.backgroundImageNameForIntroScreen = newAppBackgroundImage;
        }

        // Unlike the current-theme overload, this writes the intro-screen background and leaves
        // backgroundColorForStandardScreen at its resource value.
        if (newAppBackgroundColor != null) {
            try {
                theme.backgroundColorForIntroScreen = Color.parseColor(newAppBackgroundColor);

            } catch (Exception e) {
                Utils.error(TAG,"" , e);
            }
        }

        if (newAppHeadingBackgroundColor != null) {
            try {
                theme.webHeaderBackgroundColor = Color.parseColor(newAppHeadingBackgroundColor);
            } catch (Exception e) {
                Utils.error(TAG, "" ,e);
            }
        }

        // Sets the standard-screen and form-label text colors. textColorForFormLabelsIntro keeps
        // its resource value here too.
        if (newAppTextColor != null) {
            try {
                theme.textColorForStandardScreen= Color.parseColor(newAppTextColor);

                theme.textColorForFormLabels = Color.parseColor(newAppTextColor);
                theme.textColorForStandardScreen = Color.parseColor(newAppTextColor);

            } catch (Exception e) {
                Utils.error(TAG, "" ,e);
            }
        }

        if (newAppHeadingTextColor != null) {
            try {
                theme.webHeaderTextColor = Color.parseColor(newAppHeadingTextColor);
            } catch (Exception e) {
                Utils.error(TAG, "", e);
            }
        }

        // Same precedence as before: the base label 1 color is overridden, and the text colors
        // follow it only when the newAppTextColor key is absent.
        if (newAppLabel1Color != null) {
            try {
                theme.tableCellLabel1Color = Color.parseColor(newAppLabel1Color);
                if (newAppTextColor == null) {
                    theme.textColorForFormLabels = Color.parseColor(newAppLabel1Color);
                    theme.textColorForStandardScreen = Color.parseColor(newAppLabel1Color);
                }

            } catch (Exception e) {
                Utils.error(TAG,"", e);
            }
        }

        if (newAppLabel2Color != null) {
            try {
                theme.tableCellLabel2Color = Color.parseColor(newAppLabel2Color);

            } catch (Exception e) {

            }
        }

        if (newAppLabel3Color != null) {
            try {
                theme.tableCellLabel3Color = Color.parseColor(newAppLabel3Color);

            } catch (Exception e) {

            }
        }

        if (newAppNavBarBackgroundColor != null) {
            try {
                theme.navBarBarTintColor = Color.parseColor(newAppNavBarBackgroundColor);

            } catch (Exception e) {

            }
        }

        if (newAppNavBarTitleColor != null) {
            try {
                theme.navBarTitleColor = Color.parseColor(newAppNavBarTitleColor);
                theme.navBarTintColor = Color.parseColor(newAppNavBarTitleColor);
            } catch (Exception e) {

            }
        }

        // Stored only after every override has run, like the current theme.
        sharedCurrentIntroTheme = theme;
    }

    /**
     * Builds the default theme from the given context on the first call and returns the same
     * object afterwards. Later calls ignore their context argument. The create methods never
     * replace it, so it stays a plain resource theme with appInApp false.
     */
    public static VersionTheme defaultTheme(Context context) {
        if (sharedTheme == null) {
            sharedTheme = new VersionTheme(context);
        }
        return sharedTheme;
    }

    /**
     * Returns what createCurrentTheme last stored. If neither overload has run yet, it builds and
     * stores a plain resource theme, which a later createCurrentTheme call replaces. Views that
     * kept the earlier object keep its colors.
     */
    public static VersionTheme currentTheme(Context context) {
        if (sharedCurrentTheme == null) {
            sharedCurrentTheme = new VersionTheme(context);
        }
        return sharedCurrentTheme;
    }

    /**
     * Slot for the intro theme, written by both createCurrentIntroTheme overloads and lazily by
     * currentIntroTheme.
     */
    private static VersionTheme sharedCurrentIntroTheme;

    /**
     * Works like currentTheme, but for the intro slot. Without a prior createCurrentIntroTheme it
     * returns a plain resource theme.
     */
    public static VersionTheme currentIntroTheme(Context context) {
        if (sharedCurrentIntroTheme == null) {
            sharedCurrentIntroTheme = new VersionTheme(context);
        }
        return sharedCurrentIntroTheme;
    }

    /**
     * Returns the slot without lazy creation, so the result is null until defaultTheme has run.
     */
    private static VersionTheme getSharedTheme() {
        return sharedTheme;
    }

    /**
     * Returns the slot without lazy creation. It is null until a createCurrentTheme overload or
     * currentTheme has run.
     */
    private static VersionTheme getSharedCurrentTheme() {
        return sharedCurrentTheme;
    }

    /**
     * Returns the slot without lazy creation. It is null until a createCurrentIntroTheme overload
     * or currentIntroTheme has run.
     */
    private static VersionTheme getSharedCurrentIntroTheme() {
        return sharedCurrentIntroTheme;
    }


    /**
     * convenience method to drop transparency information
     */
    public static String colorToHex(int color) {
        // Masking with 0xFFFFFF keeps the low 24 bits, and %06X pads them with zeros to six
        // upper-case hex digits. For example, 0x80FF8800 gives "#FF8800", and 0xff0000ff gives
        // "#0000FF".
        return String.format("#%06X", (0xFFFFFF & color));
    }

    /**
     * May return nullColor when the resource matched ignoreColor and no JSON key set it. The other
     * icon tint getters below behave the same way.
     */
    public int getIconTintColor() {
        return iconTintColor;
    }

    public int getIconTintColor2() {
        return iconTintColor2;
    }

    public int getIconTintColorPressed() {
        return iconTintColorPressed;
    }

    public int getIconTintColor2Pressed() {
        return iconTintColor2Pressed;
    }

    public int getIconTintColorFaded() {
        return iconTintColorFaded;
    }

    public int getIconTintColor2Faded() {
        return iconTintColor2Faded;
    }

    /**
     * May be nullColor for the same reason. No JSON key overrides the weather tint.
     */
    public int getWeatherTintColor() {
        return weatherTintColor;
    }

    /**
     * Also the source of the RGB part of getMenuBackgroundColor.
     */
    public int getNavBarBarTintColor() {
        return navBarBarTintColor;
    }

    public int getNavBarTintColor() {
        return navBarTintColor;
    }

    public int getNavBarTitleColor() {
        return navBarTitleColor;
    }

    public int getBackgroundColorForStandardScreen() {
        return backgroundColorForStandardScreen;
    }

    /**
     * The base label colors can be set by two JSON keys each; the newAppLabel keys run last and
     * win.
     */
    public int getTableCellLabel1Color() {
        return tableCellLabel1Color;
    }

    public int getTableCellLabel2Color() {
        return tableCellLabel2Color;
    }

    public int getTableCellLabel3Color() {
        return tableCellLabel3Color;
    }

    public int getTableCellLabel1ColorSpecial() {
        return tableCellLabel1ColorSpecial;
    }

    public int getBackgroundColorForTableCells() {
        return backgroundColorForTableCells;
    }

    public int getBackgroundColorForTableCellsHighlighted() {
        return backgroundColorForTableCellsHighlighted;
    }

    public int getBackgroundColorForTableCells2() {
        return backgroundColorForTableCells2;
    }

    public int getBackgroundColorForTableCellsHighlighted2() {
        return backgroundColorForTableCellsHighlighted2;
    }

    /**
     * The label setters change the theme object in place. On a shared theme from currentTheme,
     * every holder of that object sees the new value.
     */
    public void setTableCellLabel1ColorSpecial(int tableCellLabel1ColorSpecial) {
        this.tableCellLabel1ColorSpecial = tableCellLabel1ColorSpecial;
    }

    public int getTableCellLabel2ColorSpecial() {
        return tableCellLabel2ColorSpecial;
    }

    public void setTableCellLabel2ColorSpecial(int tableCellLabel2ColorSpecial) {
        this.tableCellLabel2ColorSpecial = tableCellLabel2ColorSpecial;
    }

    public int getTableCellLabel3ColorSpecial() {
        return tableCellLabel3ColorSpecial;
    }

    public void setTableCellLabel3ColorSpecial(int tableCellLabel3ColorSpecial) {
        this.tableCellLabel3ColorSpecial = tableCellLabel3ColorSpecial;
    }

    /**
     * Used as the .title background in css(). In the JSON factories, newAppHeadingBackgroundColor
     * takes precedence over the web heading key.
     */
    public int getWebHeaderBackgroundColor() {
        return webHeaderBackgroundColor;
    }

    public int getWebHeaderTextColor() {
        return webHeaderTextColor;
    }

    public int getTransparentBackColor() {
        return transparentBackColor;
    }

    public int getAppTintColor() {
        return appTintColor;
    }

    /**
     * Computes the menu background rather than storing it. It takes the red, green and blue of
     * navBarBarTintColor and chooses the alpha, or plain white, from the brand and sub-brand
     * values of VersionConstants.
     */
    public int getMenuBackgroundColor() {

        int color;
        // Example with navBarBarTintColor 0xff204080: brand 11 gives 0xff204080, fully opaque.
        // Brand 6 with sub-brand 6 gives white, 0xffffffff, whatever the nav bar color. Any other
        // brand gives 0xd7204080, since 215 is 0xd7. The alpha of navBarBarTintColor itself is
        // ignored in every branch.
        if ((VersionConstants.sharedinstance().brand() == 11))
            color = Color.argb(0xff, Color.red(navBarBarTintColor), Color.green(navBarBarTintColor), Color.blue(navBarBarTintColor));
        else if ((VersionConstants.sharedinstance().brand() == 6) && (VersionConstants.sharedinstance().subBrand() == 6))
            color = 0xffffffff;
        else
            color = Color.argb(215, Color.red(navBarBarTintColor), Color.green(navBarBarTintColor), Color.blue(navBarBarTintColor));

        return color;
    }


    /**
     * Taken from the resource only; no JSON key changes it.
     */
    public int getMenuTextColor() {
        return menuTextColor;
    }

    public int getTableHeaderTextColor() {
        return tableHeaderTextColor;
    }

    public int getTableHeaderTextColorForBackgroundImage() {
        return tableHeaderTextColorForBackgroundImage;
    }

    public int getTableHeaderTextColorForBackgroundImageIntro() {
        return tableHeaderTextColorForBackgroundImageIntro;
    }

    public int getTableHeaderBackgroundColorForBackgroundImageIntro() {
        return tableHeaderBackgroundColorForBackgroundImageIntro;
    }

    public int getTableFooterBackgroundColorForBackgroundImageIntro() {
        return tableFooterBackgroundColorForBackgroundImageIntro;
    }

    public int getTableFooterTextColorForBackgroundImageIntro() {
        return tableFooterTextColorForBackgroundImageIntro;
    }

    public int getTextColorForStandardScreen() {
        return textColorForStandardScreen;
    }

    public int getTextColorForFormLabels() {
        return textColorForFormLabels;
    }

    public int getTextColorForFormLabelsIntro() {
        return textColorForFormLabelsIntro;
    }

    public String getFontName() {
        return fontName;
    }

    public String getFontNameBold() {
        return fontNameBold;
    }

    public String getFontNameForTextFields() {
        return fontNameForTextFields;
    }

    public int getTextColorForStatusLabel() {
        return textColorForStatusLabel;
    }

    /**
     * May be null, and may also be a short name when a JSON factory set it.
     */
    public String getBackgroundImageNameForStandardScreen() {
        return backgroundImageNameForStandardScreen;
    }

    /**
     * May be null. Only the intro JSON overload changes it, through newAppBackgroundImage.
     */
    public String getBackgroundImageNameForIntroScreen() {
        return backgroundImageNameForIntroScreen;
    }

    public int getTableCellLabel1Color2() {
        return tableCellLabel1Color2;
    }

    public int getTableCellLabel2Color2() {
        return tableCellLabel2Color2;
    }

    public int getTableCellLabel3Color2() {
        return tableCellLabel3Color2;
    }

    public int getTableCellLabel3ColorHighlighted() {
        return tableCellLabel3ColorHighlighted;
    }

    public int getTableCellLabel1ColorHighlighted() {
        return tableCellLabel1ColorHighlighted;
    }

    public int getTableCellLabel2ColorHighlighted() {
        return tableCellLabel2ColorHighlighted;
    }

    public int getTableCellLabel1ColorHighlighted2() {
        return tableCellLabel1ColorHighlighted2;
    }

    public int getTableCellLabel2ColorHighlighted2() {
        return tableCellLabel2ColorHighlighted2;
    }

    public int getTableCellLabel3ColorHighlighted2() {
        return tableCellLabel3ColorHighlighted2;
    }

    /**
     * May be nullColor when the resource matched ignoreColor and the JSON key
     * newAppTableCellSeparatorColor was absent or unparsable.
     */
    public int getSeparatorColor() {
        return separatorColor;
    }

    /**
     * Never nullColor through this class, because the constructor keeps it as read and no JSON key
     * writes it.
     */
    public int getSeparatorColorStandard() {
        return separatorColorStandard;
    }

    /**
     * May be nullColor when its resource matched ignoreColor. No JSON key overrides it.
     */
    public int getSeparatorColorSecondary() {
        return separatorColorSecondary;
    }

    /**
     * May be nullColor unless the resource or newAppQuadratIconColor gave a real color. The
     * pressed variant below works the same way with its own key.
     */
    public int getQuadratIconTintColor() {
        return quadratIconTintColor;
    }

    public int getQuadratIconTintColorPressed() {
        return quadratIconTintColorPressed;
    }

    /**
     * Stylesheet with no page background color and no background image.
     */
    public String css() {
        return css(null, null);
    }

    /**
     * Returns CSS text for web content: a font face built from fontName, plus rules for body,
     * links and the classes title, subTitle, desc, telephone and openHours. Theme colors pass
     * through colorToHex, so their alpha is dropped. Both arguments are inserted verbatim.
     * backgroundColor must already be a CSS color string such as "#ffffff". backgroundImageName is
     * a path inside the app's assets. A null argument leaves that property out.
     */
    public String css(String backgroundColor, String backgroundImageName) {
        // Text color starts from the standard-screen color. For brand 6 with sub-brand 4 it
        // becomes the label 1 color. The chosen value is reused for body, desc and telephone text
        // and for the telephone border.
        String textColor = colorToHex(textColorForStandardScreen);
        if ((VersionConstants.sharedinstance().brand() == 6) && (VersionConstants.sharedinstance().subBrand() == 4))
            textColor = colorToHex(tableCellLabel1Color);

        StringBuilder sb = new StringBuilder();
        // The font source URL is fontName itself, so it resolves against the page's base URL. The
        // rest of the sheet refers to the font as 'myFont', with sans-serif as fallback.
        sb.append("@font-face {font-family: 'myFont';\n");
        sb.append("src: url('");
        sb.append(fontName);
        sb.append("');}\n");

        sb.append("body {font-family:'");
        sb.append("myFont");
        sb.append("', sans-serif; font-size:12pt; color:");
        sb.append(textColor);
        sb.append(";");
        // The background color is written only when a value was passed, so css() without arguments
        // keeps the page's own background.
        if (backgroundColor != null) {
            sb.append(" background-color: ");
            sb.append(backgroundColor);
            sb.append(";");
        }
        if (backgroundImageName != null) {

            sb.append(" background-image: url(\"file:///android_asset/");
            sb.append(backgroundImageName);
            sb.append("\");");
        }
        sb.append(" margin:0; padding: 0}\n");

        // Links in all three states use appTintColor, which the JSON key newAppLinkColor can
        // override.
        sb.append("a, a:visited, a:hover {color:");
        sb.append(colorToHex(appTintColor));
        sb.append("}\n");

        // Titles use the web header text and background colors. For example, a webHeaderTextColor
        // of 0xff333333 is written as color:#333333.
        sb.append(".title {font-family:myFont, sans-serif; font-size:16pt; margin-bottom:10pt; color:");
        sb.append(colorToHex(webHeaderTextColor));

        // Brand 11 with sub-brand 0 or 1, any value below 2, adds uppercase titles. Other brands
        // keep the case of the text.
        if ((VersionConstants.sharedinstance().brand() == 11) && (VersionConstants.sharedinstance().subBrand() < 2)) {
            sb.append("; text-transform: uppercase");
        }

        sb.append("; background-color:");
        sb.append(colorToHex(webHeaderBackgroundColor));
        sb.append("; padding:5pt 10pt 5pt 10pt}\n");
        sb.append(".subTitle {font-family:myFont, sans-serif; font-size:16pt; color:");
        sb.append(colorToHex(tableCellLabel3Color));
        sb.append("; padding:5pt 10pt 5pt 10pt}\n");
        // desc, telephone and openHours have a fixed white background, #ffffff, independent of the
        // theme. Only the openHours border uses tableCellBorderColor, with its alpha dropped:
        // 0xd7333333 is written as #333333.
        sb.append(".desc {font-family:myFont, sans-serif; font-size:12pt; color:");
        sb.append(textColor);
        sb.append("; background-color:#ffffff");
        sb.append("; padding:0pt 10pt 10pt 10pt}\n");
        sb.append(".telephone {font-family:myFont, sans-serif; font-size:12pt; color:");
        sb.append(textColor);
        sb.append("; background-color:#ffffff");
        sb.append("; border: 1pt solid ");
        sb.append(textColor);
        sb.append("; padding:10pt; margin: 10pt}\n");
        sb.append(".openHours {font-family:myFont, sans-serif; font-size:12pt; color:");
        sb.append(textColor);
        sb.append("; background-color:#ffffff");
        sb.append("; border: 1pt solid ");
        sb.append(colorToHex(tableCellBorderColor));
        sb.append("; padding:10pt; margin: 10pt}\n");


        return sb.toString();

    }


    /**
     * Maps any color string to the theme's good or bad status color by comparing its red and green
     * channels. A tie keeps the parsed color, and an unparsable string gives the standard text
     * color.
     */
    public int getNearestStatusColor(String statusColor) {

        try {
            int col = Color.parseColor(statusColor);

            // The unsigned shift and the 0xFF mask extract 8-bit channels from the ARGB int.
            // "#CC3300" gives r = 0xCC (204) and g = 0x33 (51), so r > g picks
            // textColorForStatusBad. "#00AA00" gives r = 0 and g = 170, which picks
            // textColorForStatusGood.
            int r = (col >>> 16) & 0xFF;
            int g = (col >>> 8) & 0xFF;
            // Blue and alpha play no part. When r equals g, as for "#808080" or "#0000FF", col
            // still holds the parsed value and is returned as it is: 0xff808080 or 0xff0000ff.
            if (r > g)
                col = textColorForStatusBad;
            else if (r < g)
                col = textColorForStatusGood;
            return col;

        } catch (Exception e) {
            // Any exception from parsing, such as IllegalArgumentException for an unknown color
            // string, falls back to textColorForStandardScreen.
            return textColorForStandardScreen;
        }
    }


    /**
     * Chooses a tint by index and applies it as a color filter on the given image view. An index
     * outside the listed ones, or a chosen color equal to nullColor, leaves setColorFilter
     * uncalled, so a view that was tinted earlier keeps its old filter.
     */
    public void setIconTintColor(ImageView imageView, int tintColorIndex)
    {

        //
        //   1 = iconTintColor
        //   2 = iconTintColor2
        //   3 = iconTintColorFaded
        //   4 = iconTintColor2Faded
        //   5 = weatherTintColor
        //   6 = navigation bar icon color
        // 101 = iconTintColorPressed
        // 102 = iconTintColor2Pressed



        int tintColor = nullColor;
        // For index 6 the nested if chain ends in a plain else, so the following else-if binds to
        // the index-6 test. An app-in-app theme uses the nav bar title color. Otherwise brand 11
        // with sub-brand below 2 uses iconTintColor, brand 6 with sub-brand 6 uses
        // navBarTintColor, and every other case uses the title color.
        if (tintColorIndex == 1)
            tintColor = getIconTintColor();
        else if (tintColorIndex == 2)
            tintColor = getIconTintColor2();
        else if (tintColorIndex == 3)
            tintColor = getIconTintColorFaded();
        else if (tintColorIndex == 4)
            tintColor = getIconTintColor2Faded();
        else if (tintColorIndex == 5)
            tintColor = getWeatherTintColor();
        else if (tintColorIndex == 6)
            if (isAppInApp())
                tintColor = getNavBarTitleColor();
            else if((VersionConstants.sharedinstance().brand() == 11) && (VersionConstants.sharedinstance().subBrand() < 2))
                tintColor = getIconTintColor();
            else if ((VersionConstants.sharedinstance().brand() == 6) && (VersionConstants.sharedinstance().subBrand() == 6))
                tintColor = getNavBarTintColor();
            else
                tintColor = getNavBarTitleColor();
        else if (tintColorIndex == 101)
            tintColor = getIconTintColorPressed();
        else if (tintColorIndex == 102)
            tintColor = getIconTintColor2Pressed();



        // Only a real color is applied. Index 6 always yields a real color, since the nav bar
        // colors are never replaced with the sentinel.
        if (tintColor != nullColor) {

            // Faded indices 3 and 4 use MULTIPLY, which multiplies the icon's pixels by the tint
            // and so keeps the icon's own shading. The others use SRC_ATOP, which paints the tint
            // over the icon's opaque pixels and keeps only the icon's alpha. The single |
            // evaluates both comparisons but gives the same result as ||.
            if ((tintColorIndex == 3) | (tintColorIndex == 4))
                imageView.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
            else {
                imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_ATOP);
            }
        }



    }

    /**
     * True only for themes from the JSON factories, unless setAppInApp changed it.
     */
    public boolean isAppInApp() {
        return appInApp;
    }

    /**
     * Changing this on a shared theme changes index-6 tinting in setIconTintColor for every caller
     * that holds that theme.
     */
    public void setAppInApp(boolean appInApp) {
        this.appInApp = appInApp;
    }


    /**
     * The four translucent button colors come from resources and can be overridden by the
     * "newAppQuadrat..." JSON keys. Their setters write the shared object in place.
     */
    public int getTextColorForButtonPressedTranslucent() {
        return textColorForButtonPressedTranslucent;
    }

    public void setTextColorForButtonPressedTranslucent(int textColorForButtonPressedTranslucent) {
        this.textColorForButtonPressedTranslucent = textColorForButtonPressedTranslucent;
    }

    public int getBackgroundColorForButtonTranslucent() {
        return backgroundColorForButtonTranslucent;
    }

    public void setBackgroundColorForButtonTranslucent(int backgroundColorForButtonTranslucent) {
        this.backgroundColorForButtonTranslucent = backgroundColorForButtonTranslucent;
    }

    public int getTextColorForButtonTranslucent() {
        return textColorForButtonTranslucent;
    }

    public void setTextColorForButtonTranslucent(int textColorForButtonTranslucent) {
        this.textColorForButtonTranslucent = textColorForButtonTranslucent;
    }

    public int getBackgroundColorForButtonPressedTranslucent() {
        return backgroundColorForButtonPressedTranslucent;
    }

    public void setBackgroundColorForButtonPressedTranslucent(int backgroundColorForButtonPressedTranslucent) {
        this.backgroundColorForButtonPressedTranslucent = backgroundColorForButtonPressedTranslucent;
    }

    /**
     * No JSON key writes this field, so without the setter it keeps its resource value.
     */
    public int getTableCellBorderColorHighlighted() {
        return tableCellBorderColorHighlighted;
    }

    public void setTableCellBorderColorHighlighted(int tableCellBorderColorHighlighted) {
        this.tableCellBorderColorHighlighted = tableCellBorderColorHighlighted;
    }

    /**
     * The intro JSON overload overrides this from newAppBackgroundColor. The current-theme
     * overload leaves it at its resource value.
     */
    public int getBackgroundColorForIntroScreen() {
        return backgroundColorForIntroScreen;
    }

    public void setBackgroundColorForIntroScreen(int backgroundColorForIntroScreen) {
        this.backgroundColorForIntroScreen = backgroundColorForIntroScreen;
    }

    public int getBackgroundColorForButton() {
        return backgroundColorForButton;
    }

    public int getBackgroundColorForButtonPressed() {
        return backgroundColorForButtonPressed;
    }

    public int getBorderColorForButton() {
        return borderColorForButton;
    }

    /**
     * Raw integer resource value, with no unit conversion applied.
     */
    public int getCornerRadiusForButton() {
        return cornerRadiusForButton;
    }

    public int getBackgroundColorForStandardRectangle() {
        return backgroundColorForStandardRectangle;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public boolean isUseBoldTextForButtons() {
        return useBoldTextForButtons;
    }

    /**
     * Also used, with its alpha dropped, as the openHours border color in css().
     */
    public int getTableCellBorderColor() {
        return tableCellBorderColor;
    }

    public int getTableCellBorderColorSecondary() {
        return tableCellBorderColorSecondary;
    }

    public int getTableCellBorderColorNonClickable() {
        return tableCellBorderColorNonClickable;
    }

    /**
     * Raw integer resource values, with no unit conversion applied; the secondary width comes from
     * a separate resource.
     */
    public int getTableCellBorderWidth() {
        return tableCellBorderWidth;
    }

    public int getTableCellBorderWidthSecondary() {
        return tableCellBorderWidthSecondary;
    }

    public int getTextColorForButton() {
        return textColorForButton;
    }

    /**
     * Returned by getNearestStatusColor when the parsed green channel exceeds the red one. The bad
     * color below is returned when red exceeds green.
     */
    public int getTextColorForStatusGood() {
        return textColorForStatusGood;
    }

    public int getTextColorForStatusBad() {
        return textColorForStatusBad;
    }

    /**
     * Exposes the marker so callers can compare their own resource colors with it in the same way
     * the constructor does.
     */
    public int getIgnoreColor() {
        return ignoreColor;
    }

}
