/*
 * Runs external commands and prints their results to standard output. runCmd starts each command
 * with a copy of the environment in which Path has ";foo" appended. It waits for the command to
 * exit, then stores the exit code and some text in a CmdStatus: the error-stream text when the
 * exit code is nonzero, otherwise the standard-output text. svnProjectURL picks the URL line out
 * of the "svn info" text, and main calls it, prints the environment, then issues two svn commands.
 */
package au.gov.brirovan.wiki.cmSystems;

import au.gov.brirovan.wiki.cmSystems.utils.CmdStatus;
import au.gov.brirovan.wiki.cmSystems.utils.StreamGobbler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ShellTest {

	public static void s(String s) {
		System.out.println(s);

	}

	public static String[] mapToStringArray(Map<String,String> map) {

		String[] strings = new String[map.size()];

		int i = 0;
		for (Map.Entry<String,String> e : map.entrySet()) {

			// Each entry becomes a KEY=value string, the form Runtime.exec takes for its
			// environment; e.g. Path=/bin;foo.
			strings[i] = e.getKey() + '=' + e.getValue();
			i++;

		}

		return strings;

	}

	public static CmdStatus runCmd(String cmd) {

		s(cmd);

		CmdStatus status = new CmdStatus();

		String output = "";

		try {

			Map<String, String> env = new HashMap<String, String>(System.getenv());

			// If there is no Path key, the value becomes the text "null;foo".
			env.put("Path", env.get("Path") + ";foo");

			String [] envp = mapToStringArray(env);

			Runtime rt = Runtime.getRuntime();

			// This form of exec splits cmd at whitespace, so quote marks, as in main's 'testing',
			// reach the program as literal characters.
			Process p = rt.exec(cmd, envp);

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

	            // Every line gets "\n", so the output ends with a newline; it stays empty if
	            // starting, waiting or reading throws.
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

	private static void printEnv () {

		s("Printing out system environment....");

		Map<String, String> env = new HashMap<String, String>(System.getenv());

		Set<String> keys = env.keySet();

		for (String key : keys) {

			s(String.format("key: %s, value: %s", key, env.get(key)));

		}

	}

	public static void main(String[] args) {

		s("the url is: " + svnProjectURL());

		printEnv();

		runCmd("svn ls svn://svn.vcs.example/apps/dlir-fitnesse/trunk/");

		runCmd("svn mkdir svn://svn.vcs.example/apps/cyclone/trunk/abde -m 'testing'");

	}

}
