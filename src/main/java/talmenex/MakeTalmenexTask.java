/*
 * An Ant task that builds a MIDlet. It compiles the sources of the listed packages into
 * tmpclasses, preverifies them into classes, then packs classes and res into bin/<apid>.jar using
 * bin/MANIFEST.MF. Last, it rewrites the MIDlet-Jar-Size line of bin/<apid>.jad to the jar's
 * length in bytes. Ant fills the attributes through the setters before calling execute. Each
 * external tool runs as a child process and must exit with zero before the next one starts.
 */
package talmenex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class MakeTalmenexTask extends Task
{
	/**
	 * updateJad matches the exact bytes of this prefix, trailing space included, encoded in the
	 * platform default charset.
	 */
	final String STR_MIDLET_SIZE = "MIDlet-Jar-Size: "; 
	/**
	 * getSrcNames uses only its first character when turning package dots into directory
	 * separators.
	 */
	final String STR_F_SEP = System.getProperty("file.separator");
	private String j2mehome;
	private String vapplib;
	private String basedir;
	private String packagenames;
	private String apid;
	
	public void setJ2mehome(String aJ2mehome) {
		this.j2mehome = aJ2mehome;
	}
	public void setVapplib(String aVapplib) {
		this.vapplib = aVapplib;
	}
	public void setBasedir(String aBasedir) {
		this.basedir = aBasedir;
	}
	public void setPackagenames(String aPackagenames) {
		this.packagenames = aPackagenames;
	}
	public void setApid(String anApid) {
		this.apid = anApid;
	}
	/**
	 * Each getter stores an empty string in place of an unset attribute, so execute can reject it
	 * with a single length check.
	 */
	public String getJ2mehome() {
		if (this.j2mehome == null) {
			this.setJ2mehome(new String());
		} 
		return this.j2mehome;
	}
	public String getVapplib() {
		if (this.vapplib == null) {
			this.setVapplib(new String());
		} 
		return this.vapplib;
	}
	public String getBasedir() {
		if (this.basedir == null) {
			this.setBasedir(new String());
		} 
		return this.basedir;
	}
	public String getPackagenames() {
		if (this.packagenames == null) {
			this.setPackagenames(new String());
		} 
		return this.packagenames;
	}
	public String getApid() {
		if (this.apid == null) {
			this.setApid(new String());
		} 
		return this.apid;
	}
	
	public void execute() throws BuildException {
		String j2mehome = this.getJ2mehome();
		String vapplib = this.getVapplib();
		String basedir = this.getBasedir();
		String apid = this.getApid();
		String packagenames = this.getPackagenames();

		// parameter check
		if (j2mehome.length() == 0 || vapplib.length() == 0 || 
		    basedir.length() == 0 || apid.length() == 0) {
				// packagenames is optional; when it is empty, getSrcNames compiles only the files
				// directly inside src.
				throw new BuildException("Parameter Error");
		}
		
		// make path
		String path_base = this.getPath(basedir);
		// getPath throws if basedir does not exist. Below, only tmpclasses and classes are
		// created; bin, res and src are not.
		String tmpclassdir = path_base + STR_F_SEP + "tmpclasses";
		String classdir = path_base + STR_F_SEP + "classes";
		String bindir = path_base + STR_F_SEP + "bin";
		String resdir = path_base + STR_F_SEP + "res";
		String srcdir = path_base + STR_F_SEP + "src";
		String path_manifest = bindir + STR_F_SEP + "MANIFEST.MF";
		String jarname = apid + ".jar";
		String jadname = apid + ".jad";
		String path_jar = bindir + STR_F_SEP + jarname;
		String path_jad = bindir + STR_F_SEP + jadname;
		String cmd_path = this.getPath(j2mehome);
		// The preverify tool is expected in the bin directory under j2mehome.
		String path_preverify = cmd_path + STR_F_SEP + "bin" + STR_F_SEP + "preverify";
		// vapplib is used as the boot class path and also as the first class path entry, ahead of
		// tmpclasses.
		String path_lib = this.getPath(vapplib);
		// classpath(javac option)  separator depend on OS
		String path_cp = path_lib + System.getProperty("path.separator") + tmpclassdir; 

		// make command
		// argument lists, so that a path with spaces stays one argument
		List<String> cmd_javac = new ArrayList<String>(Arrays.asList("javac", 
			               "-source", "1.8", "-target", "1.8", 
			               "-bootclasspath", path_lib, 
			               "-d", tmpclassdir, 
			               "-classpath", path_cp));
		// Every source file is passed as its own argument after the options.
		cmd_javac.addAll(this.getSrcNames(srcdir, packagenames));
		String[] cmd_preverify = {path_preverify, 
			               "-classpath", path_cp, 
			               "-d", classdir, 
			               tmpclassdir};
		// In "cmf" the m comes before the f, so the manifest path must come before the jar path.
		// Each -C makes the entries relative to classdir and resdir.
		String[] cmd_jar = {"jar", "cmf", path_manifest, path_jar, "-C", 
			          classdir, ".", "-C", resdir, "."};
		try {
			// create directories
			File dir = null;

			dir = new File(tmpclassdir);
			if (!dir.exists() || !dir.isDirectory()) {
				System.out.println("mkdir " + tmpclassdir);
				// mkdir creates only the last directory, which works because path_base is known to
				// exist.
				dir.mkdir();
			}
			dir = null;

			dir = new File(classdir);
			if (!dir.exists() || !dir.isDirectory()) {
				System.out.println("mkdir " + classdir);
				dir.mkdir();
			}
			dir = null;

			Process ps = null;

			// Each step must finish before the next: preverify reads tmpclasses, jar packs classes
			// and res, and the jad size is taken from the finished jar.
			// A step that fails ends the task. Their output goes to this JVM's own, so no pipe
			// fills up or is left open.
			ps = new ProcessBuilder(cmd_javac).inheritIO().start();
			// waitFor blocks until the child exits, so exitValue never runs while the child is
			// still alive.
			ps.waitFor();
			if (ps.exitValue() != 0) {
				throw new BuildException("javac failed");
			}
			System.out.println("exec javac");

			ps = new ProcessBuilder(cmd_preverify).inheritIO().start();
			ps.waitFor();
			if (ps.exitValue() != 0) {
				throw new BuildException("preverify failed");
			}
			System.out.println("exec preverify");

			ps = new ProcessBuilder(cmd_jar).inheritIO().start();
			ps.waitFor();
			if (ps.exitValue() != 0) {
				throw new BuildException("jar failed");
			}
			System.out.println("exec jar");
			
			// update jad
			this.updateJad(path_jad, path_jar);
			System.out.println("update jad");
		}
		catch(Exception e) {
			e.printStackTrace();
			// Any failure, including a BuildException from a failed step, is re-thrown as a new
			// BuildException that carries only the message.
			throw new BuildException(e.getMessage());
		}
	}

	/**
	 * Returns the absolute form of the path, or throws if the file or directory does not exist.
	 */
	private String getPath(String pathname) {
		File f = new File(pathname);
		if (!f.exists()) {
			System.out.println("path not found:" + pathname);
			throw new BuildException("path not found:" + pathname);
		}
		return f.getAbsolutePath();
	}

	/**
	 * Compares the pattern's bytes to the data starting at pos. For example, "Ab" matches at pos 1
	 * of "xAbc", while a pattern longer than the bytes left returns false without reading them.
	 */
	private boolean isMatch(byte[] bytes, int pos, String pattern) {
		boolean isMatch = false;
		byte[] b_ptn = pattern.getBytes();
		if (b_ptn.length > bytes.length - pos) {
			return isMatch;
		}

		int i = 0, j = pos;
		for (; i < b_ptn.length; i++) {
			if (b_ptn[i] != bytes[j++]) {
				break;
			}
		}

		if (i == b_ptn.length) {
			isMatch = true;
		}

		return isMatch;
	}

	/**
	 * Returns the offset of the first '\n' counted from pos. For "ab\ncd" with pos 0 this is 2.
	 */
	private int getLength(byte[] bytes, int pos) {
		// without a line feed the line runs to the end of the data
		int len = bytes.length - pos - 1;
		for (int i = 0; i < bytes.length - pos; i++) {
			if (bytes[i + pos] == '\n') {
				len = i;
				break;
			}
		}
		return len;
	}

	// update jarsize of jad
	private void updateJad(String jadname, String jarname) {
		boolean isSuccess = false;
		String jadname_old = jadname + "_";
		File f_jar = new File(jarname);
		File f_new = new File(jadname);
		File f_old = new File(jadname_old);

		// If no jad exists, opening f_old below throws and the task ends with "cannot update".
		f_new.renameTo(f_old);
		DataInputStream in = null;
		DataOutputStream out = null;

		try {
			in = new DataInputStream(new FileInputStream(f_old));
			out = new DataOutputStream(new FileOutputStream(f_new));

			// available() is taken as the whole file size, so the file is read in one call.
			byte[] b_in = new byte[in.available()];
			in.read(b_in);
			for (int i = 0; i < b_in.length; i++) {
				if (this.isMatch(b_in, i, STR_MIDLET_SIZE)) {
					int len = getLength(b_in, i);
					byte[] b_buf = (STR_MIDLET_SIZE + 
							        f_jar.length() + "\n").getBytes();
					out.write(b_buf);
					// For a line "MIDlet-Jar-Size: 1234\n", len is 21, so i lands on the '\n' and
					// the loop's i++ steps past it. The replacement line already ends with its own
					// '\n'.
					i += len;
				} else {
					out.write(b_in[i]);
				}
			}
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
			try {
				out.flush();
				out.close();
			} catch (Exception ex) {
			}
		}

		// On failure the backup file is left beside the jad.
		if (isSuccess) {
			f_old.delete();
		} else {
			throw new BuildException("cannot update " + jadname);
		}
	}

	private List<String> getSrcNames(String aSrcdir, String aPackagenames) {
		char c_sep = this.STR_F_SEP.charAt(0);
		List<String> names = new ArrayList<String>();
		String[] array = aPackagenames.split(",");
		String pkg_dir = null;
		for (int i = 0; i < array.length; i++) {
			pkg_dir = array[i].trim().replace('.', c_sep);
			if (pkg_dir.length() > 0) {
				names.addAll(this.getJavaNames(aSrcdir + this.STR_F_SEP + pkg_dir));
			}
		}
		if (names.isEmpty()) {
			names.addAll(this.getJavaNames(aSrcdir));
		}

		return names;
	}

	// No shell runs to expand "*.java", so each file is named.
	private List<String> getJavaNames(String aDir) {
		List<String> names = new ArrayList<String>();
		// listFiles returns null for a missing directory, and the loop condition turns that case
		// into an empty list.
		File[] files = new File(aDir).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().endsWith(".java")) {
				names.add(files[i].getPath());
			}
		}
		return names;
	}
}
