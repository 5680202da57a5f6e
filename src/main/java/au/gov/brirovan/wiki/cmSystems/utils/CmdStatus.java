package au.gov.brirovan.wiki.cmSystems.utils;

/**
 * The result of a shell command: its exit value and the output 
 * (standard output, or standard error when the command failed).
 */
public class CmdStatus {

	private int exitValue;

	private String output = "";

	public int getExitValue() {
		return exitValue;
	}

	public void setExitValue(int exitValue) {
		this.exitValue = exitValue;
	}

	public String getOutput() {
		return output;
	}

	public void setOutput(String output) {
		this.output = output;
	}

}
