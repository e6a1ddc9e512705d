import java.io.IOException;

/**
 * Starts the client inside the current Java process
 * instead of launching a new one.
 */

public final class JavaProcess {

	/**
	 * not instantiated.
	 */
	private JavaProcess() {}
	
	
	/**
	 * java exec like perl exec
	 * @param clasz not used
	 * @param args argument passed on to SpaceClient.main
	 * @return always 1
	 * @throws java.io.IOException
	 * @throws java.lang.InterruptedException
	 */
   public static int exec(Class clasz, String args) throws IOException,
                                  InterruptedException 
   {
	   // The class argument is ignored. SpaceClient.main runs on the calling thread, and 1 is
	   // returned once it returns.
	   String [] args2 = new String[1];
	   args2[0] = args;
	   SpaceClient.main(args2);
	   return 1;
   }


}
