package game;

final class GameScreen extends ScreenPainter implements Runnable {
	private Thread thread;
	private byte phase2;
	private int chapter;
	private String message;
	private int animTick2;
	private int nextScreen;

	private int spawnCount;

	private int entityCount;

	// 坐标数组,用于部分画面的定位
	private int[] anchor;
	// 屏幕尺寸
	private int[] screenSize2;
	private int[] dataTable;
	private String lastText;

	private int[][] itemTable;

	private int ctr;

	// fade in/out counters
	private int fadeLevel;
	private int fadeStep;
	private int comboUnit;
	private int comboStart;
	private int endingParam;

	/**
	 * Draws a yes/no confirmation box centred on anchor, showing lastText and the count from
	 * dataTable[59]. The option whose index equals spawnCount (0 for 是, 1 for 不是) gets a filled
	 * highlight and a brighter text colour.
	 */
	private void drawChoices() {
		int left = 0;
		int top = 0;
		Object image = null;
		fillRectAlpha(anchor[0] - 60, anchor[1] - 50, 120, 100, 14269571);
		drawRect(anchor[0] - 59, anchor[1] - 49, 118, 98, 4203008);
		drawString(lastText, anchor[0] - 50, anchor[1] - 40, 5318150, 0);
		drawString(new StringBuffer().append(dataTable[59]).append("个").toString(), anchor[0] - 50, anchor[1] - 23, 5318150, 0);
		drawString("接受吗?", anchor[0] - 50, anchor[1] - 6, 5318150, 0);
		// Options are 52 pixels apart, so the highlight for option 1 starts at anchor x + 2.
		for (int i = 0; i < 2; i++) {
			int colorIndex;
			if (i == spawnCount) {
				colorIndex = 16771328;
				fillRectAlpha(anchor[0] - 50 + i * 52, anchor[1] + 14, 48, 23, 7208896);
				fillRectAlpha(anchor[0] - 49 + i * 52, anchor[1] + 15, 46, 21, 3165648);
			} else {
				colorIndex = 8849673;
			}
			String optionText = "是";
			if (i == 1) optionText = "不是";
			drawString(optionText, anchor[0] - 25 + i * 52, anchor[1] + 18, colorIndex, 1);
		}
	}

	/**
	 * Runs one frame of the ending as a state machine on fadeStep: clear the overlay, fade the
	 * text in, hold it, fade it out, then choose the next screen.
	 */
	private void updateAndDraw() {
		int line = 0;
		int k = 0;
		ctr = 0;
		// The black overlay uses alpha 255 - fadeLevel. Alpha is reset to full afterwards so that
		// later drawing is opaque.
		setAlpha(255 - fadeLevel);
		fillRectAlpha(0, 0, screenSize2[0], screenSize2[1], 0);
		setAlpha(255);
		switch (fadeStep) {
		case 0:
			if (fadeLevel > 0) fadeLevel -= 20;
			// Steps of 20 overshoot: from 255 the value goes 235 … 15, -5, which is clamped to 0
			// and moves on to the next step.
			if (fadeLevel < 0) {
				fadeLevel = 0;
				fadeStep = 1;
				comboUnit = 255;
			}
			break;
		case 1:
			if (comboUnit > 0) comboUnit -= 20;
			if (comboUnit < 0) {
				comboUnit = 0;
				fadeStep = 2;
				comboStart = animTick2;
			}
			break;
		case 2:
			// hold for 20 ticks before fading back in
			int elapsed = animTick2 - comboStart;
			if (elapsed < 0) elapsed = 9999 + comboStart;
			// comboUnit stays 0 here, so the text is drawn at full alpha during the hold.
			if (20 <= elapsed) fadeStep = 3;
			break;
		case 3:
			if (comboUnit < 255) comboUnit += 20;
			if (comboUnit > 255) {
				SoundPlayer.stopSound();
				comboUnit = 255;
				fadeStep = 4;
				endingParam = 0;
				// look for the entry with action 29 / 10; 100 marks it as found
				while (k < entityCount) {
					if (itemTable[k][0] == 29 && itemTable[k][1] == 10) {
						endingParam = itemTable[k][4];
						k = 100;
						continue;
					}
					k++;
				}
				// Step 4 means a match was found and endingParam holds its fifth field. Step 5
				// means no match, and endingParam stays 0.
				if (k == 100) {
					fadeStep = 4;
				} else {
					fadeStep = 5;
				}
			}
			break;
		}
		if (fadeStep > 0 && fadeStep < 4) {
			setAlpha(255 - comboUnit);
			drawString("啊~~", anchor[0], anchor[1] - 17, 16777215, 1);
			drawString("结束了吗‥", anchor[0], anchor[1] + 3, 16777215, 1);
			setAlpha(255);
		} else if (fadeStep == 4 || fadeStep == 5) {
			nextScreen = 8;
		}
	}
}
