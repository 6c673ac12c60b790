/*
 * Lets the player edit a six-row profile of three names, birth month, birth year and colour, all
 * kept in static fields so other screens can read them. Up and down keys move the highlighted row,
 * wrapping between the first and last. Left and right keys step the month, year or colour row
 * through a wrapping range. The centre key on a name row hands the display to a native TextBox and
 * clears bit 4 of GameCanvas.runFlags; commandAction copies the typed text back, returns the
 * display to the engine and sets the bit again.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The player's profile (Game stages 0-2): three names typed in the phone's own TextBox, the birth
 * month (birthMonth), the birth year (yearOffset, years after 1900) and the favourite colour (colorIndex).
 * The word games hide the names, the month and the colour among their words; the quiz asks for the
 * colour and the year. Texts 123-130 (labels) and 111-122 (months) come with pack 2.
 */
public final class CalendarScreen implements CommandListener {
	public static String[] itemNames = { "", "", "" };
	private static int birthMonth;
	private static int yearOffset = 90;
	private static int colorIndex;

	/**
	 * Wrap sizes for changeValue: month 0-11, year offset 0-119 (so getBirthYear gives 1900-2019),
	 * colour 0-7 (so getColorCode gives 40-47).
	 */
	private static final int[] valueCounts = { 12, 120, 8 };
	/**
	 * Highlighted row, 0-5; rows 0-2 are names, 3 month, 4 year, 5 colour.
	 */
	private byte row;
	private TextBox textBox;

	public static int getBirthMonth() { return birthMonth; }
	public static void setBirthMonth(int month) { birthMonth = month; }
	public static int getYearOffset() { return yearOffset; }
	public static void setYearOffset(int offset) { yearOffset = offset; }
	public static int getColorIndex() { return colorIndex; }
	public static void setColorIndex(int index) { colorIndex = index; }

	public static String[] names() { return itemNames; }
	public static int firstWordId() { return 111 + birthMonth; }
	public static int secondWordId() { return getColorCode(); }
	public static int getColorCode() { return 40 + colorIndex; }
	public static int getBirthYear() { return 1900 + yearOffset; }

	public final void update(long elapsed) {
	}

	public final void draw(Graphics g) {
		Renderer.selectFontVariant(0, 0, -2);
		GameCanvas.drawText(g, 123, 120, 20, 1);
		for (int i = 0; i < 6; i++) {
			int y = 60 + i * 36;
			Renderer.resetClip(g);
			if (i == row) {
				g.setColor(0xFFFFFF);
				g.drawRect(8, y - 4, 223, 32);
			}
			Renderer.selectFontVariant(0, -1, -2);
			GameCanvas.drawText(g, 124 + i, 14, y, 0);
			Renderer.selectFontVariant(0, 1, -2);
			if (i < 3)
				GameCanvas.drawString(g, itemNames[i], 30, y + 14, 0);
			else if (i == 3)
				GameCanvas.drawText(g, 111 + birthMonth, 30, y + 14, 0);
			else if (i == 4)
				GameCanvas.drawNumber(g, getBirthYear(), 30, y + 14, 0);
			else
				GameCanvas.drawText(g, getColorCode(), 30, y + 14, 0);
		}
		Renderer.selectFontVariant(0, -1, -2);
		GameCanvas.drawText(g, 130, 120, 284, 1);
	}

	public final void handleKey(int key) {
		switch (key) {
		case 4:
		case 131072:
			// Adding 5 before the modulo steps back one row and wraps, so row 0 goes to 5.
			row = (byte) ((row + 5) % 6);
			return;
		case 256:
		case 262144:
			row = (byte) ((row + 1) % 6);
			return;
		case 16:
		case 2048:
			changeValue(-1);
			return;
		case 64:
		case 1024:
			changeValue(1);
			return;
		case 32:
		case 16384:
			if (row < 3) {
				// The box opens with the current name and takes at most 12 characters; its title
				// and OK label both use the row's label text.
				textBox = new TextBox(GameCanvas.getShapeString(124 + row), itemNames[row], 12, TextField.ANY);
				textBox.addCommand(new Command(GameCanvas.getShapeString(124 + row), Command.OK, 1));
				textBox.setCommandListener(this);
				GameCanvas.runFlags &= ~4;
				MHMidlet.display.setCurrent(textBox);
			}
			return;
		case 4096:
			// Leaving needs only the first two names; the third may stay empty.
			if (itemNames[0].length() > 0 && itemNames[1].length() > 0) {
				Game.saveGame(false, false);
				Game.setStage(2);
			}
			return;
		}
	}

	private void changeValue(int step) {
		// Adding the range size before the modulo keeps the result non-negative: month 0 with step
		// -1 gives (0 - 1 + 12) % 12 = 11.
		if (row == 3)
			birthMonth = (birthMonth + step + valueCounts[0]) % valueCounts[0];
		else if (row == 4)
			yearOffset = (yearOffset + step + valueCounts[1]) % valueCounts[1];
		else if (row == 5)
			colorIndex = (colorIndex + step + valueCounts[2]) % valueCounts[2];
	}

	public void commandAction(Command command, Displayable displayable) {
		// The text goes into whichever row opened the box, since nothing here changes row; trim
		// drops leading and trailing spaces.
		itemNames[row] = textBox.getString().trim();
		textBox = null;
		MHMidlet.display.setCurrent(MHMidlet.engine);
		GameCanvas.runFlags |= 4;
	}
}
