import java.applet.Applet;
import java.net.InetAddress;

/**
 * Returns local server name
 * 
 *
 */
public class Server {

	
	/**
	 * Chooses the base URL from the code base host name. A later match overrides an earlier one.
	 * Any failure keeps the default.
	 */
	public static String getName(Applet a) {

		String result = "http://www.learning-site.example/";
		
		try {
			InetAddress host;
			
			host = InetAddress.getByName(a.getCodeBase().getHost());
			
			String hostName = host.getHostName();
			
			if (hostName.indexOf("duckface")>=0) {
				result = "http://www.mirror-site.example/";
			}
			
			if (hostName.indexOf("schoolmouse")>=0) {
				result = "http://www.learning-site-eu.example/";
			}
			
			if (hostName.indexOf("localhost")>=0) {
				result = "http://localhost/";
			}
			
		} catch (Exception e) {
			
		}	
		
		
		return result;			
	}
}
