/**
 * Holder for the script load GameCanvas makes at boot; the page script itself is read by
 * GameCanvas.loadPages, so there is nothing more to load here.
 */
public final class Script {

	public static void load() {
	}
}
