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
	Graphics graphics2;
	static Font font = Font.getFont(0, 0, 8);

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
			graphics2.setClip(0, posY, (width + posX), height);
		}
		else if (posY < 0)
		{
			if ((posY + height) <= 0)
			{
				return;
			}
			graphics2.setClip(posX, 0, width, (height + posY));
		}
		else
		{
			graphics2.setClip(posX, posY, width, height);
		}
		if (image != null)
		{
			// The whole image is shifted so the region's corner lands on posX, posY. With clipX 32
			// and posX 10, the image is drawn at x -22. Anchor 20 is TOP|LEFT.
			graphics2.drawImage(image, posX - clipX, posY - clipY, 20);
		}
		// Restores the full-screen clip so later drawing is not cut off. screenSize must already
		// be set by setScreenSize.
		graphics2.setClip(0, 0, screenSize[0], screenSize[1]);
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
			graphics2.drawImage(image, posX, posY, 20);
		}
	}

	/*
	 * 画半透明的矩形
	 * 
	 * @param posX
	 * @param posY
	 * @param points
	 * @param lines
	 * @param color
	 */
	final void fillRectAlpha(int posX, int posY, int points, int lines, int color)
	{
		// Full opacity uses a plain fill and skips the pixel buffer.
		if (alpha.getAlpha() == 255)
		{
			graphics2.setColor(color);
			graphics2.fillRect(posX, posY, points, lines);
			return;
		}
		int n3 = points;
		int n4 = lines;
		// Nothing is drawn when either size is zero or the product is not positive.
		if (n3 * n4 > 0)
		{
			int[] array = IntArrayPool.obtain(n3 * n4);
			for (int i = 0; i < array.length; ++i)
			{
				array[i] = color;
				// Alpha goes in the top byte, and the mask keeps the colour's RGB bits.
				array[i] = (alpha.getAlpha() << 24 | (array[i] & 16777215));
			}
			// drawRGB reads points x lines entries, with points as the row length.
			graphics2.drawRGB(array, 0, n3, posX, posY, n3, n4, true);
			IntArrayPool.release(array);
		}
	}

	/*
	 * 画边框
	 * 
	 * @param posX
	 * @param posY
	 * @param length
	 * @param height
	 */
	final void drawRect(int posX, int posY, int length, int height, int color)
	{
		graphics2.setColor(color);
		// drawRect covers width+1 by height+1 pixels, so subtracting 1 outlines exactly length x
		// height.
		graphics2.drawRect(posX, posY, length - 1, height - 1);
	}

	/*
	 * 画文本
	 * 
	 * @param text
	 * @param posX
	 * @param posY
	 * @param colors
	 * @param align
	 */
	final void drawString(String text, int posX, int posY, int colors, int align)
	{
		graphics2.setColor(colors);
		graphics2.setFont(font);
		++posY;
		if (text != null)
		{
			if (align == 0)
			{
				graphics2.drawString(text, posX, posY, 20);
			}
			else
			{
				// Anchor 17 is TOP|HCENTER, so posX is the text's centre.
				graphics2.drawString(text, posX, posY, 17);
			}
		}
	}

	/*
	 * 画多个字符串
	 * 
	 * @param textArray
	 * @param posX
	 * @param posY
	 * @param colors
	 * @param align
	 */
	final void drawStrings(String[] textArray, int posX, int posY, int colors, int align)
	{
		if (textArray == null)
		{
			return;
		}
		graphics2.setColor(colors);
		++posY;
		graphics2.setFont(font);
		for (int n5 = textArray.length, i = 0; i < n5; ++i)
		{
			if (align == 0)
			{
				// Lines are spaced 21 pixels apart.
				graphics2.drawString(textArray[i], posX, posY + i * 21, 20);
			}
			else
			{
				graphics2.drawString(textArray[i], posX, posY + i * 21, 17);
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
	static int absDiff(int n, int n2)
	{
		int abs = 0;
		if (n - n2 > 0)
		{
			abs = n - n2;
		}
		else
		{
			abs = n2 - n;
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
		int n3 = random.nextInt();
		if (n3 < 0)
		{
			n3 = -n3;
		}
		// The result is in 0..end inclusive, and notused is ignored. end must not be -1, or this
		// divides by zero.
		int n4 = n3 % (end + 1);
		return n4;
	}

	// 拆分整数n，每一位保存在 array 数组，返回位数
	static int splitDigits(int[] array, int n)
	{
		int n3 = 10;
		int n4 = 1000000000;
		int n5 = 0;
		// Counts digits by trying powers of ten from 10^9 down. The count is at least 1, so 0
		// yields one digit.
		while (n5 == 0 && n3 > 1)
		{
			if (n / n4 > 0)
			{
				n5 = 1;
				continue;
			}
			n4 /= 10;
			--n3;
		}
		for (int n6 = 0, n7 = n3; n7 > 0; --n7, ++n6)
		{
			// Digits are stored least significant first. For example, 405 gives {5,0,4} and
			// returns 3, so array needs room for up to 10 entries.
			array[n6] = n - n / 10 * 10;
			n /= 10;
		}
		return n3;
	}
}
