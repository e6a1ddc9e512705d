/**
 * keeps the running average of the last few frame times,
 * so the game steps by a smoothed delta.
 */
public class MyTimer {

	private final int maxTimes = 8;
	double times[] = new double[maxTimes];
	int count = 0;
	int pos = 0;

	/**
	 * Stores the time of the last frame in ms over the oldest one and returns the average of
	 * those stored, so 10, 20 and 30 give 20.
	 */
	public double updateAverage(double delta) {
		times[pos] = delta;
		pos = (pos + 1) % maxTimes;
		if (count < maxTimes) count++;
		double total = 0;
		for (int k = 0;k < count;k++) {
			total += times[k];
		}
		return total / count;
	}
}
