/*
 * Each test gets a fresh Subversion repository made by svnadmin, with an empty trunk created by
 * svn mkdir, and a payload string holding the plug-in class name, the trunk URL and two more
 * words, in the form the hook methods take. The run helper starts external commands and fails the
 * test on a non-zero exit. The tests call the hooks directly or through FitNesse page saves and
 * removals, then check the repository with svn cat, svn ls or svn status.
 */
package au.gov.brirovan.wiki.cmSystems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import fitnesse.wiki.FileSystemPage;
import fitnesse.wiki.PageData;
import fitnesse.wiki.PathParser;
import fitnesse.wiki.WikiPage;

/**
 * Runs the plug-in against a repository of its own, made by svnadmin 
 * in a temporary folder and reached through its file:// URL.
 */
public class SvnCmSystemTest {

	/**
	 * The rule gives every test empty folders, so fixed names such as wc, repo and wiki can each
	 * be created only once per test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String trunk;

	private String payload;

	@Before
	public void createRepository() throws Exception {
		File repo = tmp.newFolder("repo");
		run(null, "svnadmin", "create", repo.getPath());
		trunk = "file://" + repo.getAbsolutePath() + "/trunk";
		run(null, "svn", "mkdir", trunk, "-m", "trunk");
		// The words are separated by single spaces, and the last word, secret, is the text the
		// logging test checks never reaches standard output.
		payload = SvnCmSystem.class.getName() + " " + trunk + " tester secret";
	}

	private static String run(File dir, String... cmd) throws Exception {
		// Standard error is merged into standard output, so a single read drains both and the
		// child cannot stall on an unread error pipe; a null directory runs the command in this
		// JVM's working directory.
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		String output = new String(readAll(p), StandardCharsets.UTF_8);
		// The command and its output go into the failure message, so svn's own error shows when a
		// step fails.
		assertEquals(String.join(" ", cmd) + "\n" + output, 0, p.waitFor());
		return output;
	}

	private static byte[] readAll(Process p) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = p.getInputStream().read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private File checkout() throws Exception {
		File wc = tmp.newFolder("wc");
		run(null, "svn", "co", trunk, wc.getPath());
		return wc;
	}

	@Test
	public void shellTestPrintsTheWorkingCopyUrl() throws Exception {
		String java = System.getProperty("java.home") + "/bin/java";
		// ShellTest runs in a separate JVM that uses this test's class path and has the working
		// copy as its directory.
		String output = run(checkout(), java, "-cp", System.getProperty("java.class.path"), ShellTest.class.getName());
		// The text is cut from the marker to the end of its line; if the marker is missing,
		// indexOf gives -1 and substring throws, failing the test.
		String line = output.substring(output.indexOf("the url is:")).split("\n")[0];
		assertEquals(trunk, line.substring("the url is:".length()).trim());
	}

	/** A folder in the working copy with files enough that svn add lists more than a pipe holds. */
	private static File manyFiles(File wc, String name) throws IOException {
		File folder = new File(wc, name);
		folder.mkdir();
		for (int i = 0; i < 400; i++) {
			// Each name is the index followed by 200 x characters, for example 0xx…x with 201
			// characters, so 400 empty files make svn add print roughly 80 KB.
			Files.write(new File(folder, i + String.format("%200s", "").replace(' ', 'x')).toPath(), new byte[0]);
		}
		return folder;
	}

	/**
	 * The timeout turns a child process that hangs on a full pipe into a failure.
	 */
	@Test(timeout = 60000)
	public void cmUpdateCommitsANewFile() throws Exception {
		File wc = checkout();
		File file = new File(wc, "content.txt");
		Files.write(file.toPath(), "a new page".getBytes(StandardCharsets.UTF_8));
		SvnCmSystem.cmUpdate(file.getPath(), payload);
		assertEquals("a new page", run(null, "svn", "cat", trunk + "/content.txt"));

		SvnCmSystem.cmUpdate(manyFiles(wc, "big").getPath(), payload);
		SvnCmSystemBak.cmUpdate(manyFiles(wc, "bigBak").getPath(), payload);
		// svn ls prints one entry per line, so 400 lines means every file was committed.
		assertEquals(400, run(null, "svn", "ls", trunk + "/big").split("\n").length);
		assertEquals(400, run(null, "svn", "ls", trunk + "/bigBak").split("\n").length);
	}

	@Test
	public void hooksDoNothingWithoutAPayload() throws Exception {
		File file = tmp.newFile("content.txt");
		for (String none : new String[] {null, ""}) {
			SvnCmSystem.cmEdit(file.getPath(), none);
			SvnCmSystem.cmUpdate(file.getPath(), none);
			SvnCmSystem.cmDelete(file.getPath(), none);
		}
		// No .svn folder in the temporary root shows that no checkout took place.
		assertFalse(new File(tmp.getRoot(), ".svn").exists());
		assertEquals("", run(null, "svn", "ls", trunk));
	}

	/** A suite page holding the CM_SYSTEM line and a child page saved twice, as FitNesse saves them. */
	private WikiPage saveChildTwice(String wiki) throws Exception {
		FileSystemPage root = new FileSystemPage(tmp.newFolder(wiki).getPath(), "RooT");
		// The CM_SYSTEM define on the parent page carries the payload that the page hooks read.
		root.getPageCrawler().addPage(root, PathParser.parse("SuitePage"), "!define CM_SYSTEM {" + payload + "}\n");
		WikiPage child = root.getPageCrawler().addPage(root, PathParser.parse("SuitePage.DatabaseTest"), "first");
		PageData data = child.getData();
		data.setContent("second save");
		child.commit(data);
		return root.getChildPage("SuitePage");
	}

	@Test
	public void cmEditPutsASavedPageUnderSvn() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush makes everything the hook prints reach the log before the check.
		System.setOut(new PrintStream(log, true));
		try {
			saveChildTwice("wiki");
			SvnCmSystemBak.cmEdit(tmp.newFile("content.txt").getPath(), payload);
		} finally {
			System.setOut(out);
		}
		assertFalse(log.toString().contains("secret"));
		File page = new File(tmp.getRoot(), "wiki/RooT/SuitePage/DatabaseTest");
		assertTrue(new File(page, ".svn").isDirectory());
		// The repository must hold the second save, not the first.
		assertEquals("second save", run(null, "svn", "cat", trunk + "/DatabaseTest/content.txt"));
		assertTrue(run(null, "svn", "ls", trunk + "/DatabaseTest").contains("properties.xml"));

		// a second wiki on the same repository checks the page out over its own files
		saveChildTwice("wiki2");
		File page2 = new File(tmp.getRoot(), "wiki2/RooT/SuitePage/DatabaseTest");
		assertTrue(new File(page2, ".svn").isDirectory());
		// Quiet status prints nothing when no file in the working copy is modified, added or
		// deleted.
		assertEquals("", run(page2, "svn", "status", "-q"));
	}

	@Test
	public void cmDeleteRemovesADeletedPageFromSvn() throws Exception {
		WikiPage suite = saveChildTwice("wiki");
		assertTrue(run(null, "svn", "ls", trunk).contains("DatabaseTest/"));
		suite.removeChildPage("DatabaseTest");
		assertFalse(run(null, "svn", "ls", trunk).contains("DatabaseTest"));

		run(null, "svn", "mkdir", trunk + "/OldPage", "-m", "a page");
		// OldPage exists only in the repository, so deleting it must not depend on a local copy.
		SvnCmSystemBak.cmDelete(new File(tmp.getRoot(), "OldPage").getPath(), payload);
		assertFalse(run(null, "svn", "ls", trunk).contains("OldPage"));
	}

}
