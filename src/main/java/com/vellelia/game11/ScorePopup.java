/*
 * Holds one floating "+value" score label with its position, scale, alpha, life and motion values,
 * keeping the number itself in a MaskedValues.MaskedInt. draw prints the label twice with the
 * shared bold font: first in black, shifted 2 right and 2 down as a shadow, then in
 * FogSettings.m_baseColor. Both copies are centred on x and y and use the current alpha.
 */
package com.vellelia.game11;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;

public class ScorePopup
{
    /**
     * One layout is shared by every popup, and draw sets its text before reading its width and
     * height.
     */
    private static final GlyphLayout layout = new GlyphLayout();
    MaskedValues.MaskedInt value = new MaskedValues.MaskedInt();
    float x;
    float y;
    float scale;
    float alpha;
    float lifeLeft;
    float velocityX;
    float velocityY;
    float fadeRate;

    ScorePopup(int popupVal, float popupX, float popupY, float popupScale)
    {
        x = popupX;
        y = popupY;
        scale = popupScale;
        value.setValue(popupVal);
        alpha = 1.0F;
        lifeLeft = 1.0F;
        // The velocities are the vector from the popup to the popup target. Dividing by 1
        // leaves them unchanged.
        velocityX = (FogSettings.m_popupTargetX - popupX) / 1.0F;
        velocityY = (FogSettings.m_popupTargetY - popupY) / 1.0F;
        fadeRate = 1.0F / 1.0F;
    }

    void draw()
    {
        BitmapFont font = Assets.boldFont;
        float scale = this.scale;

        // The scale is set on the shared font's data and stays set after draw returns.
        font.getData().setScale(scale, scale);

        String valueText = "+" + value.getValue();

        layout.setText(Assets.boldFont, valueText);
        Assets.boldFont.setColor(0.0F, 0.0F, 0.0F, alpha);
        Assets.boldFont.draw(App.spriteBatch, valueText, (x + 2.0F) - (layout.width * 0.5F),
            (y + (layout.height * 0.5F)) - 2.0F);
        Assets.boldFont.setColor(FogSettings.m_baseColor.r, FogSettings.m_baseColor.g, FogSettings.m_baseColor.b, alpha);
        Assets.boldFont.draw(App.spriteBatch, valueText, x - (layout.width * 0.5F),
            y + (layout.height * 0.5F));
    }
}
