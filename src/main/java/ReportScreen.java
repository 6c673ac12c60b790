/**
 * Holds tally arrays and a static counter the constructor resets; total adds entries until
 * the first zero, and level caps values at 15.
 */
public final class ReportScreen {

	int[] valuesB;
	
	int[] valuesA;
	
	int[] labelIds;
	
	static int state;
	
	boolean detailMode = false;
	
	int textWidth = 0;
	
	public ReportScreen(GameMenuScreen p) {
		state = 0;
	}
	
	static int total(int[] arr) {
		int total = 0;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == 0) break;
			total += arr[i];
		}
		return total;
	}
	
	static int level(int x) {
		if (x > 15) return 15;
		return x;
	}
}
