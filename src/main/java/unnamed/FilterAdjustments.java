/*
 * Turns integer percentages into adjustment values for a ColorAdjustFilter. Each AdjustmentType
 * maps to one inner Adjuster subclass holding a min and max. applyPercent interpolates linearly
 * inside that range, keeps the result and calls the matching renderer setter. The getters read
 * back the stored value or turn it into a percentage again. hasAdjustments compares each stored
 * value with the type's default.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class FilterAdjustments {
    /**
     * The constructor adds one entry for each of the six AdjustmentType values, so get returns an
     * adjuster for any non-null type. A null type finds no entry, and the call on the result
     * throws NullPointerException.
     */
    private Map<AdjustmentType, Adjuster> adjusters;
    private ColorAdjustFilter renderer;

    public FilterAdjustments(ColorAdjustFilter renderer) {
        this.renderer = renderer;
        this.adjusters = new HashMap<AdjustmentType, Adjuster>();

        adjusters.put(AdjustmentType.BRIGHTNESS, new BrightnessAdjuster());
        adjusters.put(AdjustmentType.CONTRAST, new ContrastAdjuster());
        adjusters.put(AdjustmentType.HUE, new HueAdjuster());
        adjusters.put(AdjustmentType.SATURATION, new SaturationAdjuster());
        adjusters.put(AdjustmentType.VIBRANCE, new VibranceAdjuster());
        adjusters.put(AdjustmentType.SHADOWS, new ShadowsAdjuster());
    }

    public void setAdjustment(final AdjustmentType adjustmentType, int percentage) {
        adjusters.get(adjustmentType).applyPercent(percentage);
    }

    public int getAdjustmentPercent(final AdjustmentType adjustmentType) {
        return adjusters.get(adjustmentType).getPercent();
    }

    public float getAdjustmentValue(AdjustmentType adjustmentType) {
        return adjusters.get(adjustmentType).getValue();
    }

    /**
     * Compares floats exactly, so only a value that lands precisely on the default counts as
     * unchanged. Brightness at 50% gives -0.5 + (1.0*50)/100 = 0.0, which equals its default. The
     * loop stops at the first mismatch.
     */
    public boolean hasAdjustments() {
        boolean hasAdjustments = false;
        for (AdjustmentType adjustmentType : AdjustmentType.values() ) {
            if (getAdjustmentValue(adjustmentType) != adjustmentType.getDefaultValue()) {
                hasAdjustments = true;
                break;
            }
        }
        return hasAdjustments;
    }

    /**
     * Each subclass fixes a range and starts at the type's default. Once the base class stores a
     * new value, the subclass pushes it to the renderer.
     */
    private class BrightnessAdjuster extends Adjuster {
        public BrightnessAdjuster() {
            super(-0.5f, 0.5f, AdjustmentType.BRIGHTNESS.getDefaultValue());
            setType(AdjustmentType.BRIGHTNESS);
        }

        @Override
        public void applyPercent(int percentage) {
            super.applyPercent(percentage);
            renderer.setBrightness(getValue());
        }
    }

    private class ContrastAdjuster extends Adjuster {
        public ContrastAdjuster() {
            super(0.25f, 1.75f, AdjustmentType.CONTRAST.getDefaultValue());
            setType(AdjustmentType.CONTRAST);
        }

        @Override
        public void applyPercent(int percentage) {
            super.applyPercent(percentage);
            renderer.setContrast(getValue());
        }
    }

    private class HueAdjuster extends Adjuster {
        public HueAdjuster() {
            // The range is in degrees: 25% gives 0 + 360*25/100 = 90.
            super(0.0f, 360.0f, AdjustmentType.HUE.getDefaultValue());
            setType(AdjustmentType.HUE);
        }

        @Override
        public void applyPercent(int percentage) {
            super.applyPercent(percentage);
            renderer.setHue(getValue());
        }
    }

    private class SaturationAdjuster extends Adjuster {
        public SaturationAdjuster() {
            super(0.0f, 2.0f, AdjustmentType.SATURATION.getDefaultValue());
            setType(AdjustmentType.SATURATION);
        }

        @Override
        public void applyPercent(int percentage) {
            super.applyPercent(percentage);
            renderer.setSaturation(getValue());
        }
    }

    /**
     * Vibrance reaches the renderer through its haze setter.
     */
    private class VibranceAdjuster extends Adjuster{
        public VibranceAdjuster() {
            super(-0.3f, 0.3f, AdjustmentType.VIBRANCE.getDefaultValue());
            setType(AdjustmentType.VIBRANCE);
        }

        @Override
        public void applyPercent(int percentage) {
            super.applyPercent(percentage);
            renderer.setHaze(getValue());
        }
    }

    private class ShadowsAdjuster extends Adjuster {
        public ShadowsAdjuster() {
            super(0.0f, 1.0f, AdjustmentType.SHADOWS.getDefaultValue());
            setType(AdjustmentType.SHADOWS);
        }

        @Override
        public void applyPercent(int percentage) {
            super.applyPercent(percentage);
            renderer.setShadows(getValue());
        }
    }

    private class Adjuster {
        private AdjustmentType type;
        private float minValue;
        private float maxValue;
        private float value;

        public Adjuster(float min, float max, float defaultValue) {
            // The starting value is the default, not one derived from a percentage, until
            // applyPercent runs.
            this.value = defaultValue;
            minValue = min;
            maxValue = max;
        }

        public void setType(AdjustmentType type) {
            this.type = type;
        }

        /**
         * There is no clamping: brightness at 150% gives -0.5 + 1.0*150/100 = 1.0, outside its
         * range.
         */
        public void applyPercent(int percentage) {
            value = interpolate(percentage, minValue, maxValue);
        }

        public float getValue() {
            return value;
        }

        /**
         * Inverse of interpolate, truncated by the int cast. Contrast at its default 1.0 reads
         * back as (0.75*100)/1.5 = 50.
         */
        public int getPercent() {
            return (int) (((value - minValue) * 100f) / (maxValue - minValue));
        }

        private float interpolate(int percentage, float min, float max) {
            return min + (((max - min) * percentage) / 100f);
        }
    }

    /**
     * Each default lies inside its adjuster's range: brightness, contrast, saturation and vibrance
     * defaults sit at 50%, while hue and shadows sit at 0%.
     */
    public enum AdjustmentType {
        BRIGHTNESS(0.0f),
        CONTRAST(1.0f),
        HUE(0.0f),
        SATURATION(1.0f),
        VIBRANCE(0.0f),
        SHADOWS(0.0f);

        private final float defaultValue;

        AdjustmentType(float defaultValue) {
            this.defaultValue = defaultValue;
        }

        public float getDefaultValue() {
            return defaultValue;
        }
    }
}
