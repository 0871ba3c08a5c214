import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

/**
 * Display and game are static so the static helpers below can reach them; both are set in the
 * constructor.
 */
public class FallOfQin extends MIDlet{

    public static Display display;
    public static GameView game;
    static {
        System.gc();
    }

    public FallOfQin() {
        display = Display.getDisplay(this);
        game = new GameView(this);
    }

    protected void pauseApp() {
    }

    protected void startApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The current screen is cleared before the MIDlet reports itself destroyed.
        display.setCurrent(null);
        notifyDestroyed();
    }      
    public static void showGame(int mode){
        // Whatever the mode asked for, the game goes back to the title (mode 2).
        game.mode = 2;
        display.setCurrent(game);
    }
    
    /**
     * 根据字体和指定的宽度，计算首行的断行位置（含换行符），整串可容纳时返回0
     * 
     * @param str
     *            字符串
     * @param f
     *            字体
     * @param width
     *            区域宽度
     * @param linebreak
     *            是否回退到可断行的字符处换行
     */
    public static int measureLines(String str, Font f, int width,
        boolean linebreak) {
        // Last is the index of the last character that fits. A newline at i returns i+1, the index
        // just after it; for "ab\ncd" that is 3.
        int last = 0;
        int right = 0;
        for (int i = 0, length = str.length(); i < length; i++) {
            if (str.charAt(i) == '\n') {
                return i == 0 ? last + 1 : last + 2;
            }
            // When the first character alone is too wide this returns 1, so a nonzero result
            // always moves forward at least one character.
            if (width < (right += f.charWidth(str.charAt(i)))) {
                if(linebreak)
                    for (int j = last; j >= 0; --j) {
                        // The break point moves back to a character below '0' (such as a space or
                        // punctuation) or to any non-ASCII character. If none is found, the cut
                        // stays at the width limit.
                        if (str.charAt(j) < '0' || str.charAt(j) >= 128) {
                            last = j;
                            break;
                        }
                    }
                return last + 1;
            }
            last = i;
        }
        return 0;
    }
    
    /**
     * 将以两字节集表示的字符串转换为STRING
     */
    public static String decodeString(byte[] text, int start, int length) {

        StringBuffer buf = new StringBuffer();
        // Each character is two bytes, low byte first. Decoding stops at a 0,0 pair or after
        // length bytes from start.
        for (int end = start + length; start + 1 < end && (text[start] != 0 || text[start + 1] != 0); start += 2) {
            buf.append((char)((text[start] & 0xFF) | (text[start + 1] << 8)));
        }
        return new String(buf);
    }

    public static byte[] encodeString(String text) {
        // This is the same low-byte-first layout that decodeString reads. No 0,0 terminator is
        // written.
        byte[] bytes        =   new byte[text.length() << 1];
        int pointer         =   0;
        
        for(int i = 0, length = text.length(); i < length; ++i){
            bytes[pointer++]    =   (byte) (text.charAt(i) & 0xFF);
            bytes[pointer++]    =   (byte) (text.charAt(i) >> 8);
        }

        return bytes;
    }
    
    /**
     * The soldier type's bonus to a general's attack and defence: cavalry (1) +4 and -4, infantry
     * (2) 0 and +4, archers (3) -4 and 0, and any other type none.
     */
    public static int attackBonus(int soldierType) {
		switch (soldierType) {
		case 3:
			return -4;

		case 1:
			return 4;
		}
		return 0;
	}

	public static int defenceBonus(int soldierType) {
		switch (soldierType) {
		case 2:
			return 4;

		case 1:
			return -4;
		}
		return 0;
	}
}
