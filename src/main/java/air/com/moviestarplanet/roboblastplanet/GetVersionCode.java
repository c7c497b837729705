/*
 * Prints the build's version name to standard output when run.
 */
package air.com.moviestarplanet.roboblastplanet;

public class GetVersionCode {

	public static void main(String[] args) {
		System.out.println(BuildConfig.VERSION_NAME);

	}

}
