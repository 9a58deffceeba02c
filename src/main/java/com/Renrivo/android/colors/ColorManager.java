/*
 * Derives theme colors for an Android UI by blending one base color against fixed grays, white or
 * black. The base color is held by a lazily created shared instance. Callers reach that instance
 * through initialize or getINSTANCE, and getINSTANCE can first run a registered IColorInitialize
 * callback. The theme mode lives in a static field, so every instance and clone reads the same
 * mode, and a later two-argument initialize changes the mode of the existing instance too. Each
 * element getter picks a target color and a weight from the mode and passes them to
 * calculateColor, which mixes the channels in integer arithmetic and returns an opaque color. The
 * COLORS and TEXT enums hold the fixed hex values, and getUserColor maps a letter to a color
 * resource.
 */
package com.Renrivo.android.colors;

import android.content.Context;
import android.graphics.Color;

@SuppressWarnings("WeakerAccess")
public class ColorManager implements Cloneable {

    /**
     * Base color that calculateColor weights by alpha. Only the constructor sets it, so a later
     * initialize call on an existing instance never replaces it.
     */
    private int m_100Percent;
    /**
     * Base color used only when getINSTANCE has to build the instance itself. Only the
     * two-argument initialize assigns it; otherwise it keeps the int default of zero.
     */
    private static int defaultColor;
    /**
     * Shared by all instances: the constructor, setMode and the two-argument initialize all write
     * this one field, and every getter branches on it. When it is null, each getter with a mode
     * switch returns opaque black, while the ternary text getters fall back to their non-DARK
     * values.
     */
    private static MODE mode;

    /**
     * @see Object#clone()
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy that keeps m_100Percent; since mode is static, the clone cannot hold a mode
        // of its own.
        return super.clone();
    }


    /**
     * Assigns the static field despite the instance syntax, so the mode changes at once for every
     * instance, including the singleton.
     */
    public void setMode(MODE mode) {
        this.mode = mode;
    }


    /**
     * Callback that getINSTANCE runs when no instance exists yet, letting the app call initialize
     * with its own color and mode before the fallback constructor is used.
     */
    public interface IColorInitialize {
        void initializeColorManager();
    }

    /**
     * Lazily created singleton; clearInstance resets it to null so that the next getINSTANCE call
     * rebuilds it.
     */
    private static ColorManager INSTANCE;
    /**
     * Set by register. A later register call replaces the earlier callback, and null turns the
     * callback step off.
     */
    private static IColorInitialize iColorInitialize;

    /**
     * Also writes the static mode, so constructing any ColorManager, not only the singleton,
     * switches the mode for all instances.
     */
    public ColorManager(int m_100Percent, MODE mode) {
        this.m_100Percent = m_100Percent;
        this.mode = mode;
    }

    /**
     * Creates the singleton in LIGHT mode only when none exists; otherwise it returns the existing
     * instance with its base color and mode untouched. It never stores the argument in the static
     * defaultColor, so a rebuild after clearInstance does not reuse this color.
     */
    public static ColorManager initialize(int defaultColor) {
        if (INSTANCE == null) {
            INSTANCE = new ColorManager(defaultColor, MODE.LIGHT);
        }
        return INSTANCE;
    }

    public static ColorManager initialize(int defaultColor, MODE mode) {
        // Both static fields are written before the null check. On an existing instance the new
        // mode therefore takes effect at once, while its base color stays the old one; the new
        // defaultColor is used only if the instance is rebuilt after clearInstance.
        ColorManager.mode = mode;
        ColorManager.defaultColor = defaultColor;
        if (INSTANCE == null) {
            INSTANCE = new ColorManager(defaultColor, mode);
        }
        return INSTANCE;
    }

    /**
     * Resolves the instance in up to three steps: the existing one, then whatever the registered
     * callback creates, then a fallback built from the static defaultColor and mode.
     */
    public static ColorManager getINSTANCE() {
        if (INSTANCE == null && iColorInitialize != null) {
            iColorInitialize.initializeColorManager();
        }
        // Reached when no callback is registered or the callback created no instance; mode may
        // still be null here.
        if (INSTANCE == null) {
            INSTANCE = new ColorManager(defaultColor, mode);
        }
        return INSTANCE;
    }

    /**
     * Drops only the instance. The static mode, defaultColor and callback stay, so the next
     * getINSTANCE uses them.
     */
    public static void clearInstance() {
        INSTANCE = null;
    }

    /**
     * Register a Interfaceimplementation
     *
     * @param iColorInitialize Interfaceimplementation
     */
    public static void register(IColorInitialize iColorInitialize) {
        ColorManager.iColorInitialize = iColorInitialize;
    }

    /**
     * @param alpha          alpha in Color
     * @param noneSenceParam ignored
     * @return Color
     */
    public int getColor(float alpha, Object noneSenceParam) {
        return getColor(alpha);
    }

    /**
     * @param alpha alpha in Color
     * @return Color
     */
    public int getColor(float alpha) {
        // Alpha up to 1 blends the base color toward white. Above 1 it blends toward black, using
        // ceil(alpha) minus alpha as the weight of the base color.
        int overLimit = COLORS.WHITE.getColor();
        if (alpha > 1) {
            overLimit = COLORS.BLACK.getColor();
            // Example: 1.3 gives weight 0.7, so about 70 percent base and 30 percent black.
            // Exactly 2.0 gives weight 0 and pure black, while 1.0 stays in the white branch and
            // returns the base color.
            alpha = (float) Math.ceil(alpha) - alpha;
        }
        return calculateColor(alpha, overLimit);
    }

    /**
     * The instance's base color receives the alpha weight, and overLimit receives the remainder.
     */
    private int calculateColor(float alpha, int overLimit) {
        return calculateColor(alpha, this.m_100Percent, overLimit);
    }

    /**
     * minColor receives weight alpha and maxColor the remainder, so alpha 1 yields minColor and
     * alpha 0 yields maxColor. Any alpha byte of the inputs is dropped, and Color.rgb makes the
     * result fully opaque.
     */
    public int calculateColor(float alpha, int minColor, int maxColor) {

        int colorAlpha = (int) (alpha * 255);
        // Masking keeps the weight in 0..255 but wraps instead of clamping: alpha -0.5 gives -127,
        // which masks to 129, and 1.01 gives 257, which masks to 1.
        colorAlpha = colorAlpha & 255;
        // For a value in 0..255, the complement masked to 8 bits equals 255 minus that value, so
        // the two weights always sum to 255.
        int iColorAlpha = ~colorAlpha;
        iColorAlpha = iColorAlpha & 255;
        // Each channel is (max*(255-a) + min*a) >> 8. The shift divides by 256, not 255, so a pure
        // input loses one step: white at alpha 0 gives 255*255>>8 = 254. Example: alpha 0.9 gives
        // a = 229, so a base channel of 200 against black yields (0*26 + 200*229)>>8 = 178.
        int color = (((maxColor & 0xff0000) >> 16) * iColorAlpha + ((minColor & 0xff0000) >> 16) * colorAlpha) >> 8;
        int color1 = (((maxColor & 0xff00) >> 8) * iColorAlpha + ((minColor & 0xff00) >> 8) * colorAlpha) >> 8;
        int color2 = (((maxColor & 0xff)) * iColorAlpha + ((minColor & 0xff)) * colorAlpha) >> 8;


        return Color.rgb(color, color1, color2);
    }

    /**
     * @return statusbar Color
     */
    public int getStatusBar() {
        if (mode == null) {
            // With no mode this blends with weight 0 toward black, which is plain black.
            return calculateColor(0, COLORS.BLACK.getColor());
        }
        float alpha = 0f;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                // Light themes darken the base slightly: weight 0.9 gives a = 229, so each base
                // channel keeps 229/256 and black adds nothing.
                overLimit = COLORS.BLACK.getColor();
                alpha = 0.90f;

                break;
            case DARK:
                // The dark theme keeps only a tenth of the base: a = 25 against 230 parts of
                // #333333. A white base channel gives (51*230 + 255*25)>>8 = 70.
                overLimit = COLORS.BACKGROUND.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);

    }

    /**
     * @return Toolbar Color
     */
    public int getToolbar() {
        if (mode == null) {
            // An overLimit of 0 mixes with black, so weight 0 returns opaque black whatever the
            // base color is. Each mode-switched getter below uses the same fallback.
            return calculateColor(0, 0);
        }
        float alpha = 0f;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                // Weight 1 returns the base color itself, with each channel scaled by 255/256.
                alpha = 1f;
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND.getColor();
                alpha = 0.10f;
                break;
        }

        return calculateColor(alpha, overLimit);

    }

    /**
     * @return drawer header background color
     */
    public int getMenuHeaderBackground() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0f;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                alpha = 1f;
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND2.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);

    }

    /**
     * @return drawer active part background color
     */
    public int getMenuActiveBackground() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0f;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                alpha = 0.2f;
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND3.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);

    }

    /**
     * @return drawer active part icon color
     */
    public int getMenuActiveIcon() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0f;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                alpha = 0.65F;
                break;
            case DARK:
                // No alpha is set here, so the dark theme ignores the base and yields 254 on every
                // channel.
                overLimit = COLORS.WHITE.getColor();
                break;
        }
        return calculateColor(alpha, overLimit);

    }

    /**
     * @return drawer inactive part background color
     */
    public int getMenuInActiveBackground() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0f;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                // Alpha stays 0, so light themes get #FEFEFE here no matter the base color. The
                // same holds for every light branch below that sets no alpha.
                overLimit = COLORS.WHITE.getColor();
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND13.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);

    }

    /**
     * @return drawer inactive part icon color
     */
    public int getMenuInActiveIcon() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0f;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                alpha = 0.65F;
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND5.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);

    }

    /**
     * @return drawer active part text color
     */
    public int getMenuActiveText() {
        // Any mode other than DARK, null included, gets the light text color.
        return mode == MODE.DARK ? TEXT.DARK_NORMAL.getColor() : TEXT.LIGHT_NORMAL.getColor();
    }

    /**
     * @return drawer admin only text color
     */
    public int getMenuAdminOnlyText() {
        return mode == MODE.DARK ? TEXT.DARK_NORMAL.getColor() : TEXT.LIGHT_NORMAL.getColor();
    }


    /**
     * @return drawer expanded group background color
     */
    public int getMenuGroupExpandBackground() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0f;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND13.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);

    }

    /**
     * @return drawer group arrow color
     */
    public int getMenuGroupArrow() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0f;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                alpha = 0.80F;
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND7.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);

    }

    /**
     * @return drawer collapsed group background color
     */
    public int getMenuGroupCollapseBackground() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0f;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND13.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);
    }

    /**
     * @return Login text color
     */
    public int getLogin() {
        // Outside DARK the login color is the fixed chayns ID text gray, independent of the base
        // color.
        return mode == MODE.DARK ? TEXT.DARK_NORMAL.getColor() : getChaynsIDText();
    }

    /**
     * @return drawer footer background color
     */
    public int getMenuFooterBackground() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0f;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND13.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);

    }

    /**
     * @return drawer footer line color
     */
    public int getMenuFooterLine() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0f;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                alpha = 0.2f;
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND8.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);
    }

    /**
     * @return pressed dialog button background color
     */
    public int getDialogButtonBackgroundActive() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0f;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                // Pressed buttons use a = 229 and inactive ones a = 153, so the pressed state sits
                // closer to the base color.
                alpha = 0.9f;
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND9.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);
    }

    /**
     * @return normal dialog button background color
     */
    public int getDialogButtonBackgroundInActive() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0f;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                alpha = 0.6f;
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND5.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);
    }

    /**
     * @return dialog button text color
     */
    public int getDialogButtonText() {
        // Fixed white in every mode and independent of the instance's base color.
        return TEXT.WHITE.getColor();
    }

    /**
     * @return dialog button icon color
     */
    public int getDialogButtonIcon() {
        return TEXT.WHITE.getColor();
    }

    /**
     * @return dialog background color
     */
    public int getDialogBackground() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0f;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);
    }

    /**
     * @return dialog list active background
     */
    public int getDialogListBackgroundActive() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0F;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                alpha = 0.2f;
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND3.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);
    }

    /**
     * @return dialog list icon color
     */
    public int getDialogListIcon() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0F;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                alpha = 0.65F;
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND5.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);
    }

    /**
     * @return dialog list divider
     */
    public int getDialogListDivider() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0F;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                alpha = 0.3F;
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND8.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);
    }

    /**
     * @return drawer divider
     */
    public int getMenuListDivider() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0F;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                alpha = 0.45F;
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND15.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);
    }

    /**
     * @return Tapp background (gridview)
     */
    public int getTappBackground() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0F;
        int overLimit = 0;
        switch (mode) {
            case PURE:
                // PURE differs from LIGHT only here. Weight 0 gives near-white, while LIGHT's 0.07
                // gives a = 17, mixing 17/256 of the base into 238 parts of white; a black base
                // then gives 237 per channel.
                overLimit = COLORS.WHITE.getColor();
                break;
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                alpha = 0.07f;
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND10.getColor();
                alpha = 0.10f;

                break;
        }
        return calculateColor(alpha, overLimit);
    }

    /**
     * @return Tapp  icon color (gridview)
     */
    public int getTappIcon() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0F;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                alpha = 0.24f;
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND11.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);
    }

    /**
     * @return  title color
     */
    public int getTitle() {
        // A null mode still takes the second branch and returns the base color, unlike the
        // mode-switched getters, which return black.
        return mode == MODE.DARK ? TEXT.WHITE.getColor() : calculateColor(1f, COLORS.WHITE.getColor());
    }

    /**
     * @return  sub title color
     */
    public int getSubTitle() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0F;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                alpha = 0.7f;
                break;
            case DARK:
                // Weight 0 returns DARK_SUB_TITLE scaled by 255/256: 179 becomes 178 per channel,
                // and the base color has no effect.
                overLimit = TEXT.DARK_SUB_TITLE.getColor();
                break;
        }
        return calculateColor(alpha, overLimit);
    }

    /**
     * @return  body text color
     */
    public int getBodyText() {
        return mode == MODE.DARK ? TEXT.DARK_NORMAL.getColor() : TEXT.LIGHT_NORMAL.getColor();
    }


    /**
     * @return  edit entry background color
     */
    public int getEntryBackground() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0F;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                break;
            case DARK:
                // The dark entry background is black with a tenth of the base mixed in.
                overLimit = COLORS.BLACK.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);
    }


    /**
     * @return  edit entry line color
     */
    public int getEntryLine() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0F;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND12.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);
    }

    /**
     * @return waitcursor color
     */
    public int getWaitcursor() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0F;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                alpha = 1f;
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND9.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);
    }

    /**
     * @return progressbar background color
     */
    public int getProgressBarBackground() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0F;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND14.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);
    }

    /**
     * @return progressbar loading color
     */
    public int getProgressBarLoading() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0F;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                // Same darkened base as the light status bar color.
                overLimit = COLORS.BLACK.getColor();
                alpha = 0.9f;
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND9.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);
    }

    /**
     * @return pull to refresh color
     */
    public int getPullToRefresh() {
        if (mode == null) {
            return calculateColor(0, 0);
        }
        float alpha = 0F;
        int overLimit = 0;
        switch (mode) {
            case PURE:
            case LIGHT:
                overLimit = COLORS.WHITE.getColor();
                alpha = 1f;
                break;
            case DARK:
                overLimit = COLORS.BACKGROUND9.getColor();
                alpha = 0.10f;
                break;
        }
        return calculateColor(alpha, overLimit);
    }


    /**
     * @return chayns ID bottom black
     */
    public int getChaynsIDTapp() {
        // Fixed gray against white, independent of both the base color and the mode. At weight 1
        // the gray's channels drop from 110 to 109 through the >>8 step.
        return calculateColor(1f, Color.parseColor("#6E6E6E"), Color.WHITE);
    }

    /**
     * @return chayns ID bottom black background
     */
    public int getChaynsIDTappBackground() {
        // Weight 0.07 gives a = 17: (255*238 + 110*17)>>8 = 244 per channel, a very light gray.
        return calculateColor(0.0700f, Color.parseColor("#6E6E6E"), Color.WHITE);
    }

    /**
     * @return chayns ID bottom black icon
     */
    public int getChaynsIDTappIcon() {
        // Weight 0.24 gives a = 61: (255*194 + 110*61)>>8 = 219 per channel.
        return calculateColor(0.240f, Color.parseColor("#6E6E6E"), Color.WHITE);
    }

    /**
     * @return chayns ID bottom black selected
     */
    public int getChaynsIDTappSelected() {
        return calculateColor(1f, Color.parseColor("#4F4F4F"), Color.WHITE);
    }

    /**
     * @return chayns ID icon
     */
    public int getChaynsIDIcon() {
        return calculateColor(1f, Color.parseColor("#9A9A9A"), Color.WHITE);
    }

    /**
     * @return chayns ID highlighted
     */
    public int getChaynsIDHighlighted() {
        return calculateColor(1f, Color.parseColor("#6D6D6D"), Color.WHITE);
    }

    /**
     * @return chayns ID text
     */
    public int getChaynsIDText() {
        return calculateColor(1f, Color.parseColor("#9A9BA1"), Color.WHITE);
    }

    /**
     * Matches only the uppercase letters listed, and 'I' has no case. So 'I', lowercase letters,
     * digits and any other character all get nameFallback. Each call reads the color from the
     * context's resources, so context must be non-null.
     */
    public static int getUserColor(Context context, char letter) {
        switch (letter) {
            case 'A':
                return context.getResources().getColor(R.color.nameA);
            case 'B':
                return context.getResources().getColor(R.color.nameB);
            case 'C':
                return context.getResources().getColor(R.color.nameC);
            case 'D':
                return context.getResources().getColor(R.color.nameD);
            case 'E':
                return context.getResources().getColor(R.color.nameE);
            case 'F':
                return context.getResources().getColor(R.color.nameF);
            case 'G':
                return context.getResources().getColor(R.color.nameG);
            case 'H':
                return context.getResources().getColor(R.color.nameH);
            case 'J':
                return context.getResources().getColor(R.color.nameJ);
            case 'K':
                return context.getResources().getColor(R.color.nameK);
            case 'L':
                return context.getResources().getColor(R.color.nameL);
            case 'M':
                return context.getResources().getColor(R.color.nameM);
            case 'N':
                return context.getResources().getColor(R.color.nameN);
            case 'O':
                return context.getResources().getColor(R.color.nameO);
            case 'P':
                return context.getResources().getColor(R.color.nameP);
            case 'Q':
                return context.getResources().getColor(R.color.nameQ);
            case 'R':
                return context.getResources().getColor(R.color.nameR);
            case 'S':
                return context.getResources().getColor(R.color.nameS);
            case 'T':
                return context.getResources().getColor(R.color.nameT);
            case 'U':
                return context.getResources().getColor(R.color.nameU);
            case 'V':
                return context.getResources().getColor(R.color.nameV);
            case 'W':
                return context.getResources().getColor(R.color.nameW);
            case 'X':
                return context.getResources().getColor(R.color.nameX);
            case 'Y':
                return context.getResources().getColor(R.color.nameY);
            case 'Z':
                return context.getResources().getColor(R.color.nameZ);
            default:
                return context.getResources().getColor(R.color.nameFallback);
        }
    }

    /**
     * Returns the static field, so every instance reports the same value, or null while no mode
     * has been set.
     */
    public MODE getMode() {
        return mode;
    }

    /**
     * Fixed hex colors used as blend targets. getColor parses the string through Color.parseColor
     * on every call, while getValue returns the raw string.
     */
    public enum COLORS {

        //BACKGROUND
        WHITE("#FFFFFF"),
        BLACK("#000000"),

        BACKGROUND("#333333"),
        BACKGROUND2("#505050"),
        BACKGROUND3("#5c5c5c"),
        BACKGROUND4("#484848"),
        BACKGROUND5("#c2c2c2"),
        BACKGROUND7("#767676"),
        BACKGROUND8("#4d4d4d"),
        BACKGROUND9("#666666"),
        BACKGROUND10("#1a1a1a"),
        BACKGROUND11("#595959"),
        BACKGROUND12("#373737"),
        BACKGROUND13("#232323"),
        BACKGROUND14("#999999"),
        BACKGROUND15("#8D8D8D"),
        BACKGROUND16("#CDCDCD");


        private String value;

        COLORS(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public int getColor() {
            return Color.parseColor(value);
        }
    }

    /**
     * Text colors that the ternary getters return without blending; only getSubTitle blends one of
     * them.
     */
    public enum TEXT {
        LIGHT_NORMAL("#545454"),
        WHITE("#FFFFFF"),
        DARK_NORMAL("#cdcdcd"),
        DARK_SUB_TITLE("#b3b3b3");

        private String value;

        TEXT(String value) {
            this.value = value;
        }

        public int getColor() {
            return Color.parseColor(value);
        }
    }


    /**
     * PURE takes the LIGHT branch in every switch except getTappBackground, and the ternary
     * getters test only for DARK.
     */
    public enum MODE {
        LIGHT, DARK, PURE
    }
}
