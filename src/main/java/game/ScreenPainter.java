package game;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AlphaState;
import unnamed.BufferedCanvas;
import unnamed.IntArrayPool;

// 画面绘制的类
class ScreenPainter extends BufferedCanvas
{
	Graphics bufferGraphics;
	static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// 画面的维度
	// 240 X320
	int[] screenSize;
	private Random random = new Random();
	private AlphaState alpha = new AlphaState();

	final void setScreenSize()
	{
		screenSize = new int[2];
		screenSize[0] = 240;
		screenSize[1] = 320;
	}

	/**
	 * 绘制裁剪后的图片
	 * 
	 * @param image
	 * @param posX means x
	 * @param posY means y
	 * @param width
	 * @param height
	 * @param clipX
	 * @param clipY
	 **/
	final void drawClippedImage(Image image, int posX, int posY, int width, int height, int clipX, int clipY)
	{
		// The source region starts at (clipX, clipY) and has size width x height. It is drawn at
		// (posX, posY), and a left edge takes priority over a top edge.
		if (posX < 0)
		{
			if ((posX + width) <= 0)
			{
				return;
			}
			// Part of the region lies left of the screen, so the clip starts at 0 and loses that
			// part. For example, posX -10 and width 30 give clip width 20.
			bufferGraphics.setClip(0, posY, (width + posX), height);
		}
		else if (posY < 0)
		{
			if ((posY + height) <= 0)
			{
				return;
			}
			bufferGraphics.setClip(posX, 0, width, (height + posY));
		}
		else
		{
			bufferGraphics.setClip(posX, posY, width, height);
		}
		if (image != null)
		{
			// The whole image is shifted so the region's corner lands on posX, posY. With clipX 32
			// and posX 10, the image is drawn at x -22.
			bufferGraphics.drawImage(image, posX - clipX, posY - clipY, Graphics.TOP | Graphics.LEFT);
		}
		// Restores the full-screen clip so later drawing is not cut off. screenSize must already
		// be set by setScreenSize.
		bufferGraphics.setClip(0, 0, screenSize[0], screenSize[1]);
	}

	/*
	 * 绘制图片
	 * 
	 * @param image
	 * @param posX
	 * @param posY
	 */
	final void drawImage(Image image, int posX, int posY)
	{
		if (image != null)
		{
			bufferGraphics.drawImage(image, posX, posY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/*
	 * 画半透明的矩形
	 * 
	 * @param posX
	 * @param posY
	 * @param width
	 * @param height
	 * @param color
	 */
	final void fillRectAlpha(int posX, int posY, int width, int height, int color)
	{
		// Full opacity uses a plain fill and skips the pixel buffer.
		if (alpha.getAlpha() == 255)
		{
			bufferGraphics.setColor(color);
			bufferGraphics.fillRect(posX, posY, width, height);
			return;
		}
		// Nothing is drawn when either size is zero or the product is not positive.
		if (width * height > 0)
		{
			int[] array = IntArrayPool.obtain(width * height);
			for (int i = 0; i < array.length; ++i)
			{
				array[i] = color;
				// Alpha goes in the top byte, and the mask keeps the colour's RGB bits.
				array[i] = (alpha.getAlpha() << 24 | (array[i] & 16777215));
			}
			// drawRGB reads width x height entries, with width as the row length.
			bufferGraphics.drawRGB(array, 0, width, posX, posY, width, height, true);
			IntArrayPool.release(array);
		}
	}

	/*
	 * 画边框
	 * 
	 * @param posX
	 * @param posY
	 * @param width
	 * @param height
	 */
	final void drawRect(int posX, int posY, int width, int height, int color)
	{
		bufferGraphics.setColor(color);
		// drawRect covers width+1 by height+1 pixels, so subtracting 1 outlines exactly width x
		// height.
		bufferGraphics.drawRect(posX, posY, width - 1, height - 1);
	}

	/*
	 * 画文本
	 * 
	 * @param text
	 * @param posX
	 * @param posY
	 * @param color
	 * @param align
	 */
	final void drawString(String text, int posX, int posY, int color, int align)
	{
		bufferGraphics.setColor(color);
		bufferGraphics.setFont(font);
		++posY;
		if (text != null)
		{
			if (align == 0)
			{
				bufferGraphics.drawString(text, posX, posY, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				// posX is the text's centre.
				bufferGraphics.drawString(text, posX, posY, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/*
	 * 画多个字符串
	 * 
	 * @param textArray
	 * @param posX
	 * @param posY
	 * @param color
	 * @param align
	 */
	final void drawStrings(String[] textArray, int posX, int posY, int color, int align)
	{
		if (textArray == null)
		{
			return;
		}
		bufferGraphics.setColor(color);
		++posY;
		bufferGraphics.setFont(font);
		for (int lines = textArray.length, i = 0; i < lines; ++i)
		{
			if (align == 0)
			{
				// Lines are spaced 21 pixels apart.
				bufferGraphics.drawString(textArray[i], posX, posY + i * 21, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				bufferGraphics.drawString(textArray[i], posX, posY + i * 21, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/*
	 * 设置透明度
	 * 
	 * @param alpha
	 */
	final void setAlpha(int alpha)
	{
		this.alpha.setAlpha(alpha);
	}

	// 取两数之差的绝对值
	static int absDiff(int a, int b)
	{
		int abs;
		if (a - b > 0)
		{
			abs = a - b;
		}
		else
		{
			abs = b - a;
		}
		return abs;
	}

	/**
	 * 随机数
	 * 
	 * @param notused 是一个无用的参数
	 * @param end 确定返回值的范围
	 */
	final int randomInt(int notused, int end)
	{
		int value = random.nextInt();
		if (value < 0)
		{
			value = -value;
		}
		// The result is in 0..end inclusive, and notused is ignored. end must not be -1, or this
		// divides by zero.
		return value % (end + 1);
	}

	// 拆分整数n，每一位保存在 array 数组，返回位数
	static int splitDigits(int[] array, int n)
	{
		int digitCount = 10;
		int divisor = 1000000000;
		int found = 0;
		// Counts digits by trying powers of ten from 10^9 down. The count is at least 1, so 0
		// yields one digit.
		while (found == 0 && digitCount > 1)
		{
			if (n / divisor > 0)
			{
				found = 1;
				continue;
			}
			divisor /= 10;
			--digitCount;
		}
		for (int index = 0, remaining = digitCount; remaining > 0; --remaining, ++index)
		{
			// Digits are stored least significant first. For example, 405 gives {5,0,4} and
			// returns 3, so array needs room for up to 10 entries.
			array[index] = n - n / 10 * 10;
			n /= 10;
		}
		return digitCount;
	}
}
