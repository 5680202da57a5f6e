package au.gov.brirovan.wiki.cmSystems;

import au.gov.brirovan.wiki.cmSystems.utils.CmdStatus;
import au.gov.brirovan.wiki.cmSystems.utils.StreamGobbler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SvnCmSystem {
	public static final int SVN_PATH = 1;
	public static final int SVN_USER = 2;
	public static final int SVN_PASSWORD = 3;
	
	private static void s(String s) {
		System.out.println(s);
	}
	
	private static String[] mapToStringArray(Map<String,String> map) {

		String[] strings = new String[map.size()];

		int i = 0;
		for (Map.Entry<String,String> e : map.entrySet()) {

			strings[i] = e.getKey() + '=' + e.getValue();
			i++;

		}

		return strings;

	}

	private static void printEnv () {

		s("Printing out system environment....");

		Map<String, String> env = new HashMap<String, String>(System.getenv());

		Set<String> keys = env.keySet();

		for (String key : keys) {

			s(String.format("key: %s, value: %s", key, env.get(key)));

		}

	}
	
	private static CmdStatus runCmd(String cmd) {

		return runCmd(cmd.trim().split("\\s+"));

	}

	private static CmdStatus runCmd(String[] cmdarray) {

		// mask any password before logging the command
		s(String.join(" ", cmdarray).replaceAll("--password \\S+", "--password ****"));

		CmdStatus status = new CmdStatus();

		String output = "";

		try {

			Map<String, String> env = new HashMap<String, String>(System.getenv());

			env.put("Path", env.get("Path") + ";foo");

			String [] envp = mapToStringArray(env);

			Runtime rt = Runtime.getRuntime();

			Process p = rt.exec(cmdarray, envp);

			// read both streams while the process runs, so that a full pipe can't block it
			StreamGobbler out = new StreamGobbler(p.getInputStream());
			StreamGobbler err = new StreamGobbler(p.getErrorStream());

	        // wait for process to exit:
	        p.waitFor();

	        status.setExitValue(p.exitValue());

	        System.out.println("Process exited with code = " + status.getExitValue());

	        InputStream is;

	        if (status.getExitValue() != 0) {

	        	is = err.getStream();

			} else {

				is = out.getStream();

			}

	        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

	        String s = null;

	        while ((s = reader.readLine()) != null) {

	            output += s + "\n";

	        }

	        is.close();

	    } catch (IOException ioe) {

			ioe.printStackTrace();

	    } catch (InterruptedException ie) {

			ie.printStackTrace();

	    }

	    status.setOutput(output);

	    s(status.getOutput());

	    return status;

	}	
	
	private static String svnProjectURL() {

	    CmdStatus status = runCmd("svn info");

	    String [] results = status.getOutput().split("\n");

	    for (String result : results) {

	    	if (result.contains("URL:")) {

	    		return result.substring(4);

			}

		}

		return "";

	}	
	
	private static void versionPage (String workingPath, String testName, String[] svnArgs) {
		runCmd("svn info");
		
		s("Does " + svnArgs[SVN_PATH] + testName + " exist?");
		CmdStatus status = runCmd(new String[] {"svn", "ls", svnArgs[SVN_PATH] + testName});
		
		// older svn clients answer "non-existent in that revision", svn 1.14 "not found"
		if (status.getOutput().contains("non-existent in that revision") || status.getOutput().contains("not found")) {
			runCmd("svn ls svn://svn.vcs.example/apps/dlir-fitnesse/trunk/");
			status = runCmd(new String[] {"svn", "mkdir", svnArgs[SVN_PATH] + testName, "-m", "'testing'"});
		} 
		
		// the page's folder is in svn, made just now or there before: check it out over the page's files
		if (status.getExitValue() == 0) {
			// have to checkout the page (from the svn version control)
			s("Yep, checking the page out from svn: " + svnArgs[SVN_PATH] + testName);
			status = runCmd(new String[] {"svn", "co", "--force",
				svnArgs[SVN_PATH] + testName, workingPath, "--username", svnArgs[SVN_USER], "--password", svnArgs[SVN_PASSWORD]});
			if (status.getExitValue() == 0) {
				s("Yay! it seems to have worked - now hooked up to svn");
			} else {
				s("Oh dear, unable to checkout, but dunno why.");
			}				
		} else {
			s(String.format("Oh dear, unable to create fitnesse test page %s in svn", svnArgs[SVN_PATH] + testName));
		}
	}

	/**
	 * Implements configuration management (CM) update actions on 
	 * a fitnesse file which has been modified/uploaded. This implementation 
	 * employs SVN. When this method is fired, the current fitnesse file has 
	 * been updated. It primarily takes care of the case when an existing 
	 * fitnesse page has been updated and the case when a new test has been 
	 * added (svn add and then updating the svn commit).  
	 * 
	 * @param file the page path of the current fitnesse file - e.g. /DLIRFitNesse/Database.wiki 
	 * @param payload the location for the version control (svn svn://path user password) 
	 */
	public static void cmUpdate(String file, String payload) throws IOException {

		s ("firing cmUpdate...");
		
		File f = new File(file);

		s("Checking whether this page should be under version control...");

		if ((payload == null) || payload.isEmpty()) {
			// no payload indicates do not apply version control
			s("Nope, don't need to.");			
			return;
		} 
		
		// e.g. 	/usr/local/fitnesse/myApp 
		String workingPath = f.getParentFile().toString();
		
		String[] svnArgs = payload.split("\\s+");

		s("workingPath is " + workingPath);
		s("svnArgs[SVN_PATH]" + svnArgs[SVN_PATH]);
		s("svnArgs[SVN_USER]" + svnArgs[SVN_USER]);
		s("svnArgs[SVN_PASSWORD" + svnArgs[SVN_PASSWORD].replaceAll(".", "*"));
				
		CmdStatus status = runCmd(new String[] {"svn", "add", file});
		
		if (status.getExitValue() == 0) {
			s("Yay! added the file to svn");
		} else {
			s("Oh dear, unable to add to svn.");
		}
		
		status = runCmd(new String[] {"svn", "ci", workingPath, "-m", "'testing'"});
		
		if (status.getExitValue() == 0) {
			s("Yay! committed fitNesse new additions and updates to svn");
		} else {
			s("Oh dear, unable to commit the changes.");
		}
		
		return;
		
	}

	/**
	 * Implements configuration management (CM) edit actions on 
	 * a fitnesse file which has been selected for edit. This 
	 * implementation employs SVN.
	 * 
	 * @param file the page path of the current fitnesse file - e.g. /DLIRFitNesse/Database.wiki
	 * @param payload the location for the version control (svn svn://path user password) 
	 */
	public static void cmEdit(String file, String payload) {

		// output path
		String path = runCmd("pwd").getOutput();
		
		s("running fitNesse from " + path + "....");
		
		s ("firing cmEdit...");
		
		File f = new File(file);

        s("file: " + file);
        
        // mask the password, the payload's fourth word, before logging it
        s("payload: " + String.valueOf(payload).replaceFirst("^((\\S+\\s+){3})\\S+", "$1****"));
        
        s("checking " + f.getName());
        
        s("Checking whether this page should be under version control...");
        
        if ((payload == null) || payload.isEmpty())
        {
            // no payload indicates do not apply version control
            s("Nope, don't need to.");
            return;
        } 
        	
        // e.g. /usr/local/fitnesse/myApp/WebServiceExamples
        String workingPath = f.getParentFile().toString();
        
		String testName = "";

		if ((workingPath != null) && (!workingPath.isEmpty())) {
            testName = "/" + f.getParentFile().getName();
        }
        
        String[] svnArgs = payload.split("\\s+");

        s("workingPath is " + workingPath);
        s("testName is " + testName);
        s("svnArgs[SVN_PATH]" + svnArgs[SVN_PATH]);
        s("svnArgs[SVN_USER]" + svnArgs[SVN_USER]);
        s("svnArgs[SVN_PASSWORD]" + svnArgs[SVN_PASSWORD].replaceAll(".", "*"));

        if ((workingPath != null) && (!workingPath.isEmpty())) workingPath = workingPath + '/';
        
        // the file is already check out?
        File svnDir = new File(workingPath + ".svn");

        if (svnDir.exists() && svnDir.isDirectory())
        {
			// .svn dir exists so file must already be checked out
			s("Yep, and page is already checked out from svn, nothing need to be done here.");
		}
		else
		{
			// file/page not yet checked out from version control
			// have to checkout the page (from the svn version control)
			versionPage(workingPath, testName, svnArgs);						
		}
	}
	
	/**
	 * Hook for configuration management (CM) pre delete actions on 
	 * a fitnesse file which has been selected for delete. Currently 
	 * performs no action.
	 */
	public static void cmPreDelete(String file, String payload) throws IOException {
		
	}
	

	/**
	 * Implements configuration management (CM) delete actions on 
	 * a fitnesse page folder which has been deleted by running 
	 * svn rm on the page's folder in the repository that the payload names. 
	 * 
	 * @param file the path of the deleted fitnesse page folder - e.g. /DLIRFitNesse/Database
	 * @param payload the location for the version control (svn svn://path user password) 
	 */
	public static void cmDelete(String file, String payload) throws IOException {
		
		s ("firing cmDelete...");
		
		if ((payload == null) || payload.isEmpty()) {
			// no payload indicates do not apply version control
			s("Nope, don't need to.");
			return;
		} 
		
		String[] svnArgs = payload.split("\\s+");
		
		CmdStatus status = runCmd(new String[] {"svn", "rm", svnArgs[SVN_PATH] + "/" + new File(file).getName(), "-m", "'testing'"});
		
		if (status.getExitValue() == 0) {
			s("Yay! removed the page from svn");
		} else {
			s("Oh dear, unable to remove the page from svn.");
		}

	}
	
}
