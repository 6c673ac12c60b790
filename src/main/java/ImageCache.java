/*
 * Lazily loads and caches game images by id, and builds theme variants by overwriting a PNG's
 * palette before decoding it. Ids 36 and 1 are themed: their pixels come from imagePaths and their
 * palette from imageFiles, chosen by themeIndex. Other ids load plainly, and tintImage can load
 * one as a solid-colour silhouette. It also runs a four-option theme chooser: initImages preloads
 * the previews, handleKey moves the cursor or flags fire or cancel, draw renders the chooser, and
 * update applies the choice through reloadImages. Images stay cached until releaseImage drops
 * them.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageCache {

	/**
	 * Committed theme 0-3; the chooser cursor is copied here only on fire.
	 */
	public static int themeIndex = 0;

	/**
	 * Resource names indexed by image id; ids 63 to 70 all name the same source, so each id can
	 * hold its own tinted copy.
	 */
	private static final String[] imagePaths = new String[] { "/a", "/b", "/c", "/d", "/e", "/f", "/g", "/h", "/j", "/k", "/l", "/m", "/n", "/o", "/p", "/q", "/r", "/s", "/t", "/u", "/v", "/w", "/x", "/y", "/z", "/aa", "/ab", "/ac", "/ad", "/ae", "/af", "/ag", "/ah", "/aj", "/ak", "/al", "/am", "/an", "/ao", "/ap", "/aq", "/ar", "/as", "/at", "/au", "/av", "/aw", "/ax", "/ay", "/az", "/ba", "/bb", "/bc", "/bd", "/be", "/bf", "/bg", "/bh", "/bj", "/bk", "/bl", "/bm", "/bn", "/bo", "/bo", "/bo", "/bo", "/bo", "/bo", "/bo", "/bo", "/bp", "/bq", "/br", "/bs", "/bt", "/bu", "/bv", "/bw", "/bx", "/by", "/bz", "/ca", "/cb", "/cc", "/cd", "/ce", "/cf", "/cg", "/ch",	"/cj", "/ck", "/cl", "/cm", "/cn", "/co", "/cp", "/cq", "/cr", "/cs", "/ct", "/cu", "/cv", "/cw", "/cx", "/cy", "/cz", "/da", "/db", "/dc", "/dd", "/de", "/df", "/dg", "/dh", "/dj", "/dk", "/dl", "/dm", "/dn", "/do", "/dp", "/dq", "/dr", "/ds", "/dt", "/du", "/dv", "/dw", "/dx", "/dy", "/dz", "/ea", "/eb", "/ec", "/ed", "/ee", "/ef", "/eg", "/eh", "/ej", "/ek", "/el", "/em", "/en", "/eo", "/ep", "/eq", "/er", "/es", "/et", "/eu", "/ev", "/ew", "/ex" };
	/**
	 * Maps a theme to its column in imageFiles.
	 */
	private static final int[] langIndices = new int[] { 0, 1, 2, 3 };
	/**
	 * Themed image ids; position i selects row i of imageFiles.
	 */
	private static final int[] imageIds = new int[] { 36, 1 };
	/**
	 * Palette files per asset row and theme column; reloadLogo and initImages use row 3 for the
	 * Spanish pack.
	 */
	private static String[][] imageFiles = new String[][] {
			{ "/interface1.act", "/interface4.act", "/interface3.act", "/interface2.act" },
			{ "/logo1.act", "/logo4.act", "/logo3.act", "/logo2.act" },
			{ "/interface_top1.act", "/interface_top4.act", "/interface_top3.act", "/interface_top2.act" },
			{ "/logo_spanish1.act", "/logo_spanish4.act", "/logo_spanish3.act", "/logo_spanish2.act" }
	};

	private static Image[] images = new Image[imagePaths.length];

	/**
	 * Chooser previews for each theme: [0] interface, [1] logo.
	 */
	private static Image[][] sectionImages = new Image[2][4];
	private static Image sectionSkin = null;

    /**
     * Thumbnail layout: theme t is drawn at x = baseX + t * (spacing + 46).
     */
    private static int baseX = 0;
	private static int spacing = 0;
	private static int cursor = 0;
	/**
	 * Set by handleKey and consumed once by update.
	 */
	private static boolean fireRequested = false;
	private static boolean cancelRequested = false;
	
	
	/**
	 * Returns null if either resource is missing or decoding fails, since every exception is
	 * caught. The palette bytes overwrite the image bytes in place, starting just after the chunk
	 * tag, so the buffer length is unchanged.
	 */
	private static Image loadPaletteImage(String srcPath, int fileIndex, int themeIndex) {
		Image paletteImage = null;

		try {
			InputStream imageStream = Runtime.getRuntime().getClass().getResourceAsStream(srcPath);
			byte[] imageBytes = new byte[imageStream.available()];
			imageStream.read(imageBytes);
			imageStream.close();
			InputStream paletteStream = Runtime.getRuntime().getClass().getResourceAsStream(imageFiles[fileIndex][themeIndex]);
			byte[] paletteBytes = new byte[paletteStream.available()];
			paletteStream.read(paletteBytes);
			paletteStream.close();
			int paletteOffset = -1;

			// Locate the "PLTE" chunk so its palette data can be replaced
			for (int i = 0; i < imageBytes.length; i++) {
				if (imageBytes[i] == 80 && imageBytes[i + 1] == 76 && imageBytes[i + 2] == 84 && imageBytes[i + 3] == 69) {
					paletteOffset = i + 4;
					break;
				}
			}

			// Without a PLTE chunk, the image decodes with its own colours.
			if (paletteOffset != -1) { System.arraycopy(paletteBytes, 0, imageBytes, paletteOffset, paletteBytes.length); }

			paletteImage = Image.createImage(imageBytes, 0, imageBytes.length);
		} catch (Exception e) {}

		System.gc();

		return paletteImage;

	}

	/**
	 * An id not found in imageIds leaves fileIndex at -1, which throws inside loadPaletteImage and
	 * so yields null.
	 */
	private static Image loadSectionImage(int id, int themeIndex) {
		String path = imagePaths[id];
		int fileIndex = -1;

		for (int i = 0; i < imageIds.length; i++) {
			if (imageIds[i] == id) {
				fileIndex = i;
				break;
			}
		}

		return loadPaletteImage(path, fileIndex, themeIndex);

	}

	/**
	 * Id 1 is skipped here because reloadLogo chooses between the normal and the Spanish logo.
	 */
	public static void reloadImages() {
		for (int i = 0; i < imageIds.length; i++) {
			if (imageIds[i] != 1) { images[imageIds[i]] = loadSectionImage(imageIds[i], langIndices[themeIndex]); }
		}

		Renderer.buildRecoloredImages();
		reloadLogo();
	}

	/**
	 * Must run before draw, which reads sectionImages and sectionSkin. With spacing 10, the four
	 * thumbnails sit at x 12, 68, 124 and 180.
	 */
	public static void initImages() {
		try {
			for (int themeIndex = 0; themeIndex < 4; themeIndex++) {
				sectionImages[0][themeIndex] = loadSectionImage(36, langIndices[themeIndex]);
				if (!isSpanish()) { sectionImages[1][themeIndex] = loadSectionImage(1, langIndices[themeIndex]); }
				else { sectionImages[1][themeIndex] = loadPaletteImage("/logo_spanish.png", 3, themeIndex); }
			}

			sectionSkin = Image.createImage("/sectionskin.png");
		} catch (Exception e) {}

		spacing = 10;
		baseX = 2 + spacing;
		ensureImage(32);
	}

	public static void draw(Graphics g) {
		Renderer.drawCharacterSelect(g, sectionImages[0][cursor], 1, false);
		Renderer.drawMedals(g, (byte) 0, Game.saveLoaded ? (byte) 4 : (byte) -1);
		// The shift applies to the whole difference, (240 - width) >> 1, which centres the logo;
		// the width comes from the committed images[1], so that image must already be loaded.
		Renderer.drawImageAt(sectionImages[1][cursor], 240 - getImageWidth(1) >> 1, 10, 20, g);
        Renderer.drawResultScreen(g, 14);
		Renderer.drawImageAt(getImage(32), 2, 220, 0, g);	

		for (int themeIndex = 0; themeIndex < 4; themeIndex++) {
			// Each thumbnail is the 46x23 region at (44, 52) of that theme's interface image.
			Renderer.drawImageRegion(g, sectionImages[0][themeIndex], 44, 52, 46, 23, 0, baseX + themeIndex * (spacing + 46), 236, 0);

			if (themeIndex == cursor) { Renderer.drawImageAt(sectionSkin, baseX + themeIndex * (spacing + 46) - 2, 234, 0, g); }
		}
	}

	/**
	 * Returns true when the chooser should close. Fire commits the cursor, rebuilds the themed
	 * images and drops the interface previews, so initImages must run again before draw is used.
	 * Cancel puts the cursor back on the committed theme.
	 */
	public static boolean update() {
		if (fireRequested) {
			fireRequested = false;
			themeIndex = cursor;
			reloadImages();
			for (int themeIndex = 0; themeIndex < 4; themeIndex++) { sectionImages[0][themeIndex] = null; }
			if (Game.saveLoaded) { Game.saveGame(false, false); }
			return true;
		}
		if (cancelRequested) {
			cursor = themeIndex;
			cancelRequested = false;
			return true;
		}
		return false;
	}

	public static void handleKey(int keyCode) {
		switch (keyCode) {
			case 8192:
				// Cancel is accepted only when Game.saveLoaded is set.
				if (Game.saveLoaded) { cancelRequested = true; }
				break;
			case 64:
			case 65536:
				// Wraps around: 3 goes to 0, and the branch below takes 0 to (0 - 1 + 4) % 4 = 3.
				cursor = (cursor + 1) % 4;
				break;
			case 32:
			case 4096:
			case 16384:
				fireRequested = true;
				break;
			case 16:
			case 32768:
				cursor = (cursor - 1 + 4) % 4;
				break;
		}
	}

	public static void reloadLogo() {
		if (!isSpanish()) { images[1] = loadSectionImage(1, langIndices[themeIndex]); } 
		else { images[1] = loadPaletteImage("/logo_spanish.png", 3, langIndices[themeIndex]); }
	}

	/**
	 * Does nothing if the id is already cached; a failed load leaves the slot null, so getImage
	 * can return null.
	 */
	public static void ensureImage(int imageId) {
		if (images[imageId] == null) {
			try {
				boolean isSectionImage = false;

				for (int i = 0; i < imageIds.length; i++) {
					if (imageIds[i] == imageId) {
						isSectionImage = true;
						break;
					}
				}

				if (isSectionImage) {
					try { images[imageId] = loadSectionImage(imageId, langIndices[themeIndex]); } 
					catch (Exception e) {}
				} else { images[imageId] = Image.createImage(imagePaths[imageId]); }
			} catch (IOException e) {}
		}
	}

	public static boolean isSpanish() {
		if (GameCanvas.currentPack == 4) { return true; }
		return false;
	}

	public static void refreshImage(int imageId) {
		ensureImage(imageId);
		Game.updateQuote();
	}

	/**
	 * Tints only on first load: an id that is already cached, such as 69 after refreshImage, is
	 * left unchanged.
	 */
	public static void tintImage(int imageId, int color, int opacity, boolean enabled) {
		int tintColor = color;
		int imageIndex = imageId;

		if (images[imageIndex] == null) {
			try { images[imageIndex] = Image.createImage(imagePaths[imageIndex]); } 
			catch (IOException e) {}

			try {
				int[] rgbData = new int[images[imageIndex].getWidth() * images[imageIndex].getHeight()];
				images[imageIndex].getRGB(rgbData, 0, images[imageIndex].getWidth(), 0, 0, images[imageIndex].getWidth(), images[imageIndex].getHeight());

				// Every pixel that is not fully transparent becomes the opaque tint color
				for (int pixelIndex = 0; pixelIndex < rgbData.length; pixelIndex++) {
					// Half-transparent 0x80123456 with colour 0xFF0000 becomes 0xFFFF0000, so edge
					// alpha is lost.
					if ((rgbData[pixelIndex] & 0xFF000000) != 0) { rgbData[pixelIndex] = 0xFF000000 | tintColor; }
				}

				images[imageIndex] = Image.createRGBImage(rgbData, images[imageIndex].getWidth(), images[imageIndex].getHeight(), true);
			} catch (Exception e) {}
		}

		Game.updateQuote();
	}

	/**
	 * Drops the cached reference so the next getImage loads it again.
	 */
	public static void releaseImage(int imageId) {
		if (images[imageId] != null) { images[imageId] = null; }
	}

	/**
	 * Phase 0 uses ids 20-22 and other phases use 23-25; loadPrimary picks the single image
	 * instead of the pair.
	 */
	public static void loadMenuImages(boolean loadPrimary) {
		boolean firstCharacter = 1 == (Renderer.phase == 0 ? 1 : 0);

		if (firstCharacter) {
			if (loadPrimary) { ensureImage(22); } 
			else {
				ensureImage(20);
				ensureImage(21);
			}
		} else {
			if (loadPrimary) { ensureImage(25); } 
			else {
				ensureImage(23);
				ensureImage(24);
			}
		}
	}

	/**
	 * Returns at once when skip is true, so past that check skip is false and the test holds only
	 * when Renderer.phase != 0. That case releases 20-22 and phase 0 releases 23-25, i.e. the set
	 * loadMenuImages would not load for the current phase.
	 */
	public static void releaseMenuImages(boolean skip, boolean loadPrimary) {
		if (skip) { return; }

		boolean releaseFirstCharacter = skip == (Renderer.phase == 0);

		if (releaseFirstCharacter) {
			if (loadPrimary) { releaseImage(22); } 
			else {
				releaseImage(20);
				releaseImage(21);
			}
		} else {
			if (loadPrimary) { releaseImage(25); } 
			else {
				releaseImage(23);
				releaseImage(24);
			}
		}
	}

	public static Image getImage(int index) {
		ensureImage(index);

		return images[index];
	}

	public static void setImage(int index, Image image) {
		images[index] = image;
	}

	/**
	 * Reads the cache without loading, so the id must already be loaded.
	 */
	public static int getImageWidth(int index) {
		return images[index].getWidth();
	}

	public static int getImageHeight(int index) {
		return images[index].getHeight();
	}


}
