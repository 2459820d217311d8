/*
 * Entry point of the MIDlet. It builds the game canvas when constructed, hands control to a
 * Launcher on the first startApp, and shows the canvas full screen at 240 by 320 when showGame is
 * called. It also wraps text by pixel width for a font and can open a web page, then exit.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

import unnamed.KeyCodeMap;

// MIDlet可以理解为一个“小程序”，它就是java为手机程序做的一个简单框架。
public class main extends MIDlet
{
    private GameScreen canvas;
    /**
     * Keeps a second startApp, as after a resume, from launching the game again.
     */
    private boolean launchPending;
    public static final String[] productInfo =
    { "游戏名称", "黑暗灵魂之歌", "", "发行商", "示例发行商", "", "开发商", "示例开发商", "", "客服信息", "电话:000-0000000", "手机:10000000000", "邮箱:support@mail.example",  };

    public main()
    {
        canvas = new GameScreen(this);
        launchPending = true;
    }
    
    // 初始化游戏，启动游戏界面调用
    public void startApp() {
        if (launchPending) {
            KeyCodeMap.reset(0);
            new Launcher(this, canvas);
            launchPending = false;
        }
    }
    
    // 真正显示游戏界面
    public final void showGame() {
        canvas.prepare();
        Display display = Display.getDisplay(this);
        canvas.setFullScreenMode( true);
        canvas.resize(240, 320);
        canvas.activate();
        display.setCurrent(canvas);
    }
    
    // 退出游戏
    public final void exitGame() {
        destroyApp(false);
        notifyDestroyed();
    }
    
    //程序被销毁的时候被调用
    public void destroyApp(boolean unconditional) {
    }
    
    //程序被暂停的时候被调用
    public void pauseApp() {
    }
    
    // 封装具体换行函数
    public static String[] wrapText(Font font, String text, int width) {
        Vector lines = splitLines(font, text, width);
        String[] strings = new String[lines.size()];
        lines.copyInto(strings);
        return strings;
    }
    
    // 得到具体每一行的分行规则
    private static Vector splitLines(Font font, String text, int width) {
        Vector lines = new Vector();
        int lineWidth = 0;
        int lineStart = 0;
        char[] charArray = text.toCharArray();
        for (int i = 0; i < charArray.length; ++i) {
            lineWidth += font.charWidth(charArray[i]);
            // A line breaks once the characters before i already reach width, so a line can run
            // one character past it. With width 10 and 6-pixel characters, the break comes at i 2
            // and gives a 12-pixel line. A newline begins the next line.
            if (lineWidth >= width + font.charWidth(charArray[i]) || charArray[i] == '\n') {
                lines.addElement(text.substring(lineStart, i));
                lineWidth = font.charWidth(charArray[i]);
                lineStart = i;
            }
        }
        // The tail is always added, so empty text gives one empty line.
        lines.addElement(text.substring(lineStart, text.length()));
        return lines;
    }
    
    // 打开网站的函数
    public final void openWebsite() {
        // If the request throws, the game keeps running.
        try {
            this.platformRequest("http://games.example/go/more");
            this.exitGame();
        }
        catch (Exception ex) {
        }
    }
}
