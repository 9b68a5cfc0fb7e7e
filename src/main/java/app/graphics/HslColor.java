/*
 * Holds one color as HSV inputs, HSL values and RGB channels, all in 0..1 except the degrees
 * passed to setHsv, and each conversion writes its results back into the public fields and returns
 * this for chaining. setHsv stores the HSV inputs. hsvToRgb turns them into red, green and blue,
 * then calls rgbToHsl so the HSL fields follow. hslToRgb goes the other way, from hue, hsl_sat and
 * lightness.
 */
package app.graphics;

import app.GameApp;

public class HslColor {
    /**
     * hue is the HSL hue in 0..1, written by rgbToHsl and read by hslToRgb; hue_normal is the HSV
     * hue in 0..1, stored by setHsv and read by hsvToRgb.
     */
    public float hue, hue_normal;
    public float hsl_sat;
    public float rgb_sat;
    public float lightness, value;
    public float red, green, blue;

    public HslColor hsvToRgb() {
        // Example: setHsv(120, 1, 1) gives hue_normal 1/3, so tmpModHue is 2, sector 2 and the
        // fraction 0; p, q and t come out as 0, 1 and 0, and case 2 yields pure green (0, 1, 0).
        float tmpModHue = hue_normal * 6;
        float sector = (float) Math.floor(tmpModHue);
        float p = value * (1 - rgb_sat);
        float q = value * (1 - rgb_sat * (tmpModHue - sector));
        float t = value * (1 - rgb_sat * (1 - (tmpModHue - sector)));

        // The modulo folds hue_normal 1 (360 degrees) back into sector 0, the red sector.
        int i = ((int) sector) % 6;
        switch (i) {
            case 0:
                red = value;
                green = t;
                blue = p;
                break;
            case 1:
                red = q;
                green = value;
                blue = p;
                break;
            case 2:
                red = p;
                green = value;
                blue = t;
                break;
            case 3:
                red = p;
                green = q;
                blue = value;
                break;
            case 4:
                red = t;
                green = p;
                blue = value;
                break;
            case 5:
                red = value;
                green = p;
                blue = q;
                break;
        }
        rgbToHsl();
        return this;
    }

    public HslColor hslToRgb() {
        if (hsl_sat == 0) {
            blue = green = red = lightness; // achromatic
        } else {
            // p and q are the low and high channel bounds; each channel samples hueToRgb at the
            // hue shifted by a third of the circle.
            float q = lightness < 0.5f ? lightness * (1f + hsl_sat) : lightness + hsl_sat - lightness * hsl_sat;
            float p = 2f * lightness - q;
            red = hueToRgb(p, q, hue + 1f / 3f);
            green = hueToRgb(p, q, hue);
            blue = hueToRgb(p, q, hue - 1f / 3f);
        }
        return this;
    }

    private float hueToRgb(float p, float q, float t) {
        // A single wrap is enough to bring t back into 0..1 for the one-third shifts that hslToRgb
        // applies.
        if (t < 0f)
            t += 1f;
        if (t > 1f)
            t -= 1f;
        if (t < 1f / 6f)
            return p + (q - p) * 6f * t;
        if (t < 1f / 2f)
            return q;
        if (t < 2f / 3f)
            return p + (q - p) * (2f / 3f - t) * 6f;
        return p;
    }

    public HslColor rgbToHsl() {
        float max = Math.max(Math.max(red, green), blue);
        float min = Math.min(Math.min(red, green), blue);
        float hue, saturation;
        hue = saturation = 0;
        lightness = (max + min) / 2;
        if (max == min)
            hue = saturation = 0;
        else {
            float d = max - min;
            saturation = (lightness > 0.5f) ? d / (2f - max - min) : d / (max + min);
            // Example: red 1, green 0, blue 0.5 gives d 1 and hue (0 - 0.5) + 6 = 5.5, which the
            // division by 6 turns into about 0.917; the added 6 keeps hue non-negative.
            if (max == red)
                hue = (green - blue) / d + (green < blue ? 6 : 0);
            else if (max == green)
                hue = (blue - red) / d + 2;
            else if (max == blue)
                hue = (red - green) / d + 4;
            hue /= 6;
        }
        this.hue = hue;
        this.hsl_sat = saturation;
        return this;
    }

    public HslColor setHsv(float hue, float sat, float val) {
        if (hue > 360 || hue < 0)
            hue = GameApp.clamp(hue, 360);
        if (sat > 1 || sat < 0)
            sat = GameApp.clamp(sat, 1);
        if (val > 1 || val < 0)
            val = GameApp.clamp(val, 1);
        this.hue_normal = hue / 360;
        this.rgb_sat = sat;
        this.value = val;
        return this;
    }

    public HslColor setRgb(float r, float g, float b) {
        this.red = r;
        this.green = g;
        this.blue = b;
        return this;
    }
}
