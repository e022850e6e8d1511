/*
 * Checks the build by copying the example project into a fresh temporary folder for each build and
 * running build.xml's default target through Ant's API with chosen user properties. It then
 * inspects the jar, the compiled classes and the rewritten jad. Failure cases compare the message
 * of the BuildException that Ant raises. The root field supplies the "root" property, and one test
 * repoints it to show a missing path.
 */
package talmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.jar.JarFile;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs example/build.xml through Ant, as the ant command does, on a copy of example/.
public class MakeTalmenexTaskTest
{
	/**
	 * TemporaryFolder gives each test its own folder and deletes it afterwards, so every copy
	 * starts from the same files.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * JUnit makes a new instance for each test, so reassigning this in one test leaves the others
	 * untouched.
	 */
	private String root = new File("").getAbsolutePath();

	private File copyExample() throws IOException {
		// The copy sits under a folder whose name has a space, so every build also runs on a path
		// containing one.
		File dir = new File(this.tmp.newFolder(), "with space");
		String[] names = {"build.xml", "src/hello/Hello.java", "res/hello.png", 
			"bin/MANIFEST.MF", "bin/hello.jad"};
		for (int i = 0; i < names.length; i++) {
			File to = new File(dir, names[i]);
			to.getParentFile().mkdirs();
			Files.copy(new File("example", names[i]).toPath(), to.toPath());
		}
		return dir;
	}

	// A null value leaves the property to build.xml.
	private void build(File dir, String packagenames, String apid) {
		Project project = new Project();
		// init loads Ant's built-in task definitions, which must be present before build.xml is
		// parsed.
		project.init();
		// Surefire's "basedir" system property would otherwise stand for build.xml's folder.
		project.setBasedir(dir.getAbsolutePath());
		// User properties take precedence over values that build.xml itself sets.
		project.setUserProperty("root", this.root);
		if (packagenames != null) {
			project.setUserProperty("packagenames", packagenames);
		}
		if (apid != null) {
			project.setUserProperty("apid", apid);
		}
		ProjectHelper.configureProject(project, new File(dir, "build.xml"));
		project.executeTarget(project.getDefaultTarget());
	}

	private String read(File dir, String name) throws IOException {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
	}

	private void write(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
	}

	@Test
	public void buildsTheMidletSuite() throws Exception {
		File dir = this.copyExample();
		String jad = this.read(dir, "bin/hello.jad");
		this.build(dir, null, null);

		File jar = new File(dir, "bin/hello.jar");
		try (JarFile jf = new JarFile(jar)) {
			assertNotNull(jf.getEntry("hello/Hello.class"));
			assertNotNull(jf.getEntry("hello.png"));
			assertEquals("Hello", jf.getManifest().getMainAttributes().getValue("MIDlet-Name"));
		}
		// The jad must come back unchanged except its "MIDlet-Jar-Size: 0" line, which now holds
		// the jar's byte length; for example, a 1234-byte jar gives "MIDlet-Jar-Size: 1234".
		assertEquals(jad.replace("MIDlet-Jar-Size: 0", "MIDlet-Jar-Size: " + jar.length()), 
			this.read(dir, "bin/hello.jad"));
	}

	/**
	 * Returns the BuildException message; when the build succeeds, fail throws, so the final
	 * return only satisfies the compiler.
	 */
	private String failure(File dir, String apid) {
		try {
			this.build(dir, null, apid);
		} catch (BuildException e) {
			return e.getMessage();
		}
		fail("built " + dir);
		return null;
	}

	@Test
	public void emptyAttributeFailedStepMissingJadOrPathFailTheBuild() throws Exception {
		// An empty apid is rejected with "Parameter Error", unlike null, which leaves build.xml's
		// value.
		assertEquals("Parameter Error", this.failure(this.copyExample(), ""));

		File dir = this.copyExample();
		this.write(dir, "src/hello/Bad.java", "package hello; class Bad { int i = ; }");
		assertEquals("javac failed", this.failure(dir, null));
		// A failed compile must stop the build before any jar is written.
		assertFalse(new File(dir, "bin/hello.jar").exists());

		dir = this.copyExample();
		File jad = new File(dir, "bin/hello.jad");
		jad.delete();
		assertEquals("cannot update " + jad, this.failure(dir, null));

		// With root pointing nowhere, the build reports the missing stubs folder under it.
		this.root = "/nowhere";
		assertEquals("path not found:/nowhere/stubs/j2me", this.failure(this.copyExample(), null));
	}

	@Test
	public void packagenamesNameThePackagesOrElseSrcItself() throws Exception {
		// The first value, padded with spaces around the comma, must name both packages; the empty
		// one makes the build compile src itself, where only Top.class appears in classes.
		String[] packagenames = {" hello , other ", ""};
		for (int i = 0; i < packagenames.length; i++) {
			File dir = this.copyExample();
			this.write(dir, "src/other/Other.java", "package other; public class Other {}");
			this.write(dir, "src/Top.java", "public class Top {}");
			this.build(dir, packagenames[i], null);

			boolean named = packagenames[i].length() > 0;
			assertEquals(named, new File(dir, "classes/hello/Hello.class").exists());
			assertEquals(named, new File(dir, "classes/other/Other.class").exists());
			assertEquals(!named, new File(dir, "classes/Top.class").exists());
		}
	}

	@Test
	public void jadRewriteWithCrlfAndWithTheSizeLineLast() throws Exception {
		// Each pair holds the jad before and after, with %d for the jar size. In CRLF input, only
		// the rewritten size line ends in a bare \n, and a size line with no final newline gains
		// one.
		String[][] cases = {
			{"A: 1\r\nMIDlet-Jar-Size: 0\r\nB: 2\r\n", "A: 1\r\nMIDlet-Jar-Size: %d\nB: 2\r\n"}, 
			{"A: 1\nMIDlet-Jar-Size: 0", "A: 1\nMIDlet-Jar-Size: %d\n"}};
		for (int i = 0; i < cases.length; i++) {
			File dir = this.copyExample();
			this.write(dir, "bin/hello.jad", cases[i][0]);
			this.build(dir, null, null);
			long size = new File(dir, "bin/hello.jar").length();
			assertTrue(size > 0);
			assertEquals(String.format(cases[i][1], size), this.read(dir, "bin/hello.jad"));
			// The rewrite must leave no hello.jad_ file behind.
			assertFalse(new File(dir, "bin/hello.jad_").exists());
		}
	}
}
