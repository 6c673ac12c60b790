/**
 * Text parameter 6 is element 0 of colors().
 */
public final class Theme {

	private static int[] colors = { 0 };

	public static int[] colors() {
		return colors;
	}
}
