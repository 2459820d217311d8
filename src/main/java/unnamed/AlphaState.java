package unnamed;

/**
 * The alpha that ScreenPainter.fillRectAlpha blends with: 255 is opaque, 0 fully transparent.
 */
public class AlphaState {
	private int alpha = 255;

	public int getAlpha() {
		return alpha;
	}

	public void setAlpha(int alpha) {
		this.alpha = alpha;
	}
}
