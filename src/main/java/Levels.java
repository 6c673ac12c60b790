/**
 * Text parameter 3: the number of levels each mini-game has (every best-score table holds 15).
 */
public final class Levels {

	public static int count() {
		return 15;
	}
}
