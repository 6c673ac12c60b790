/**
 * Holds tally arrays and a static counter the constructor resets; sumNonZero adds entries until
 * the first zero, and clampIndex caps values at 15.
 */
public final class Tally {

	int[] valueArray;
	
	int[] levelBuffer;
	
	int[] offsets;
	
	static int counter;
	
	boolean finished = false;
	
	int position = 0;
	
	public Tally(GameMenuScreen p) {
		counter = 0;
	}
	
	static int sumNonZero(int[] arr) {
		int total = 0;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] == 0) break;
			total += arr[i];
		}
		return total;
	}
	
	static int clampIndex(int x) {
		if (x > 15) return 15;
		return x;
	}
}
