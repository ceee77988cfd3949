/*
 * Gathers what IDE generators need from a project's C++ components: source and header paths
 * relative to the project directory, build scripts, include directories and preprocessor macros.
 * All work happens in the constructor, in a fixed order: given macros, then scripts, then each
 * component's files and binaries. Every accepted value is also fed into a SHA-256 digest, consumed
 * once at the end to form the revision. The sets drop duplicate paths, but the digest is updated
 * for each occurrence, so repeated entries still affect the revision.
 */
package sybelix.gradle.cpp.idegenerator;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.gradle.api.Project;
import org.gradle.api.file.Directory;
import org.gradle.language.cpp.CppBinary;
import org.gradle.language.cpp.CppComponent;
import org.gradle.language.cpp.tasks.CppCompile;

class BuildMeta {
	public BuildMeta(Project project, Collection<CppComponent> components) throws NoSuchAlgorithmException {
		// Starts with no seeded macros.
		this(project, components, null);
	}
	
	public BuildMeta(Project project, Collection<CppComponent> components, Map<String, String> macros) throws NoSuchAlgorithmException {
		this.projectDir = project.getProjectDir().toPath();
		Directory buildDir = project.getLayout().getBuildDirectory().getOrNull();
		// With no build directory, acceptSourceFile accepts every file.
		this.buildDir = buildDir != null ? buildDir.getAsFile().toPath() : null;
		this.hash = MessageDigest.getInstance(HashType);
		if (macros != null)
			processMacros(macros);
		initScripts(project);
		processComponents(components);
		// The 32-byte digest is read as a two's-complement number, so the revision can be
		// negative.
		this.revision = new BigInteger(hash.digest());
	}
	
	public Collection<String> getSources() {
		return sources;
	}
	
	public Collection<String> getHeaders() {
		return headers;
	}
	
	public Collection<String> getScripts() {
		return scripts;
	}
	
	public Collection<File> getIncludeDirs() {
		return includeDirs;
	}
	
	public Map<String, String> getMacros() {
		return macros;
	}
	
	public BigInteger getRevision() {
		return revision;
	}
	
	/**
	 * Rejects binaries with no compile task and optimized binaries.
	 */
	public static boolean acceptBinary(CppBinary binary) {
		return acceptCompileTask(binary.getCompileTask().getOrNull());
	}
	
	private void initScripts(Project project) {
		// relativize is used without a prefix check, so a build file outside the project directory
		// yields a path starting with "..".
		scripts.add(updateHash(projectPathStr(project.getBuildFile())));
		
		// The settings and property files are recorded only if they exist, always after the build
		// file, keeping the digest order fixed.
		File settings = new File(projectDir.toFile(), SettingsFile);
		if (settings.exists())
			scripts.add(updateHash(projectPathStr(settings)));
		
		File props = new File(projectDir.toFile(), PropertyFile);
		if (props.exists())
			scripts.add(updateHash(projectPathStr(props)));
	}
	
	private void processComponents(Collection<CppComponent> components) {
		for (CppComponent component: components)
			processComponent(component);
	}
	
	private void processComponent(CppComponent component) {
		component.getCppSource().forEach(file -> {
			if (acceptSourceFile(file))
				sources.add(updateHash(projectPathStr(file)));
		});
		
		component.getHeaderFiles().forEach(file -> {
			if (acceptSourceFile(file))
				headers.add(updateHash(projectPathStr(file)));
		});
		
		// get() takes the binaries known at this moment.
		component.getBinaries().get().forEach(this::processBinary);
	}
	
	private void processBinary(CppBinary binary) {
		CppCompile compileTask = binary.getCompileTask().getOrNull();
		if (acceptCompileTask(compileTask)) {
			// Project include directories become relative when under the project directory; system
			// includes below keep their path as given.
			compileTask.getIncludes().forEach(dir -> {
				if (acceptIncludeDir(dir))
					includeDirs.add(updateHash(projectPath(dir)));
			});
			
			compileTask.getSystemIncludes().forEach(dir -> {
				if (acceptIncludeDir(dir))
					includeDirs.add(updateHash(dir));
			});
			
			// Compile task macros merge into one map, so a later value for the same key, including
			// a seeded default, replaces the earlier one, while the digest records both.
			processMacros(compileTask.getMacros());
		}
	}
	
	private void processMacros(Map<String, String> macros) {
		macros.forEach((key, value) -> {
			updateHash(key);
			updateHash(value);
			this.macros.put(key, value);
		});
	}
	
	private boolean acceptSourceFile(File file) {
		// With build directory /p/build, /p/build/gen/x.cpp is rejected and /p/src/x.cpp is
		// accepted.
		return this.buildDir == null || !file.toPath().startsWith(this.buildDir);
	}
	
	private static boolean acceptCompileTask(CppCompile compileTask) {
		return compileTask != null && !compileTask.isOptimized();
	}
	
	private static boolean acceptIncludeDir(File file) {
		return file.exists();
	}
	
	private File projectPath(File file) {
		Path path = file.toPath();
		// With project /p, /p/inc becomes inc; /opt/inc is returned unchanged.
		return path.startsWith(this.projectDir) ? this.projectDir.relativize(path).toFile() : file;
	}
	
	private String projectPathStr(File file) {
		return this.projectDir.relativize(file.toPath()).toString();
	}
	
	private String updateHash(String value) {
		// A null value, such as a macro with no value, adds nothing to the digest.
		if (value != null)
			hash.update(value.getBytes(StandardCharsets.UTF_8));
		return value;
	}
	
	private File updateHash(File value) {
		// The digest sees the path as the File holds it, relative or absolute.
		updateHash(value.toString());
		return value;
	}
	
	private final static String HashType = "SHA-256";
	private final static String SettingsFile = "settings.gradle";
	private final static String PropertyFile = "gradle.properties";
	private final Path projectDir;
	private final Path buildDir;
	private final MessageDigest hash;
	private final BigInteger revision;
	private final Collection<String> sources = new LinkedHashSet<>();
	private final Collection<String> headers = new LinkedHashSet<>();
	private final Collection<String> scripts = new LinkedHashSet<>();
	private final Collection<File> includeDirs = new LinkedHashSet<>();
	private final Map<String, String> macros = new LinkedHashMap<>();
}
