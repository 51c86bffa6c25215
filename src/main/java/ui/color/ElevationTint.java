/*
 * Tints a color by elevation: it mixes the color toward a base color by an amount that grows with
 * elevation and optionally lays a faint tint on top. The Context constructor reads the settings
 * and display density, and elevationAlpha supplies the amount that blend applies.
 */
package ui.color;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import attrs.ConfigIds;
import colors.IntConfigReader;
import resources.ConfigReader;

/**
 * 根据元素「海拔」对表面色做轻量着色（Material 风格的简化：与主色混合 + 可选叠色）。
 * <p>
 * {@link #applyTint} 在已启用且 {@code color} 去掉透明度后与表面色一致时用 {@link #blend}。
 */
public class ElevationTint {

  /**
   * Math.round(5.1) gives 5, so the overlay uses alpha 5 out of 255.
   */
  private static final int TINT_LAYER_ALPHA = (int) Math.round(0.051 * 100);

  private final boolean enabled;
  private final int baseColor;
  private final int tintColor;
  private final int surfaceColor;
  private final float density;

  /**
   * When configuration is missing, tinting is disabled and all three colors are transparent.
   */
  public ElevationTint(Context context) {
    this(
        ConfigReader.readBoolean(context, ConfigIds.enabledAttr, false),
        IntConfigReader.read(context, ConfigIds.baseColorAttr, Color.TRANSPARENT),
        IntConfigReader.read(context, ConfigIds.tintColorAttr, Color.TRANSPARENT),
        IntConfigReader.read(context, ConfigIds.surfaceColorAttr, Color.TRANSPARENT),
        context.getResources().getDisplayMetrics().density);
  }

  public ElevationTint(
      boolean enabled, int baseColor, int tintColor, int surfaceColor, float density) {
    this.enabled = enabled;
    this.baseColor = baseColor;
    this.tintColor = tintColor;
    this.surfaceColor = surfaceColor;
    this.density = density;
  }

  /** 按海拔返回叠色比例（0~1）：先按 {@code density} 换算，再取对数曲线。 */
  public float elevationAlpha(float elevationDp) {
    if (density <= 0f || elevationDp <= 0f) {
      return 0f;
    }
    // Example: density 2 and elevation 4 give t 2, log1p(2) ≈ 1.099 and pct ≈ 6.94, so the result
    // is about 0.069. Any positive elevation gives more than 0.02.
    float t = elevationDp / density;
    float ramp = (float) Math.log1p(t);
    float pct = 2f + 4.5f * ramp;
    return Math.min(pct / 100f, 1f);
  }

  /**
   * 按海拔把 {@code color} 与基色混合，有叠色时再叠加一层；保留原透明度。
   */
  public int blend(int color, float elevation) {
    float factor = elevationAlpha(elevation);
    int alpha = Color.alpha(color);
    // The alpha is removed before mixing and restored at the end, so translucent input keeps its
    // transparency.
    int baseRgb = ColorUtils.setAlphaComponent(color, 255);
    int blended = IntConfigReader.blend(baseRgb, baseColor, factor);
    if (factor > 0f && tintColor != Color.TRANSPARENT) {
      int tintWithAlpha = ColorUtils.setAlphaComponent(tintColor, TINT_LAYER_ALPHA);
      blended = IntConfigReader.overlay(blended, tintWithAlpha);
    }
    return ColorUtils.setAlphaComponent(blended, alpha);
  }

  /** 仅处理与表面色一致的颜色。 */
  public int applyTint(int color, float elevationDp) {
    if (!enabled) {
      return color;
    }
    if (!isSurfaceColor(color)) {
      return color;
    }
    return blend(color, elevationDp);
  }

  private boolean isSurfaceColor(int color) {
    // Only the input's alpha is forced to 255 and surfaceColor is compared as stored, so a surface
    // color with alpha below 255 never matches. Example: surface 0xFFFFFFFF matches input
    // 0x80FFFFFF.
    int rgb = ColorUtils.setAlphaComponent(color, 255);
    return rgb == surfaceColor;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
