/*
 * Base Gradle task for writing IDE project files from a project's C++ components. Subclasses
 * implement generate, which receives a BuildMeta built from the components registered through
 * addComponent and the compiler macros seeded at construction. Components must be added before
 * Gradle reads the task inputs or runs it, because getRevision and perform each build a fresh
 * BuildMeta from the same component list and macro map. The revision is a digest over paths,
 * include directories and macros, so any change to them makes the task out of date.
 */
package sybelix.gradle.cpp.idegenerator;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.gradle.api.Action;
import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.file.Directory;
import org.gradle.api.tasks.CacheableTask;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Internal;
import org.gradle.api.tasks.OutputFiles;
import org.gradle.api.tasks.TaskAction;
import org.gradle.language.cpp.CppComponent;
import org.gradle.language.cpp.CppLibrary;
import org.gradle.nativeplatform.TargetMachine;
import org.gradle.nativeplatform.toolchain.NativeToolChain;
import org.gradle.nativeplatform.toolchain.internal.gcc.GccToolChain;
import org.gradle.nativeplatform.toolchain.internal.msvcpp.VisualCppToolChain;

@CacheableTask
abstract class AbstractGenerateTask extends DefaultTask {
	protected AbstractGenerateTask(Project project, TargetMachine targetMachine, NativeToolChain toolChain, boolean isPublish) {
		// getOrNull yields null when no build directory is configured, so construction fails early
		// instead of leaving buildDirectory null.
		Directory buildDir = project.getLayout().getBuildDirectory().getOrNull();
		if (buildDir == null)
			throw new IllegalStateException("Build directory is unavailable");
		
		this.project = project;
		this.isPublish = isPublish;
		this.targetMachine = targetMachine;
		this.toolChain = toolChain;
		this.buildDirectory = buildDir.getAsFile();
		// Generated files and simplified paths are relative to the project directory.
		this.outputDirectory = project.getProjectDir();
		// Must run after toolChain and targetMachine are assigned, since initMacros reads both.
		initMacros();
	}
	
	@Input
	public String getProjectName() {
		return project.getName();
	}
	
	@Input
	public boolean isLibrary() {
		return isLibrary;
	}
	
	@Input
	public boolean isPublish() {
		return isPublish;
	}
	
	/**
	 * Recomputed each time Gradle reads the inputs; a change in any source, header, script,
	 * include directory or macro changes this number.
	 */
	@Input
	public BigInteger getRevision() throws NoSuchAlgorithmException {
		BuildMeta meta = new BuildMeta(project, components, macros);
		return meta.getRevision();
	}
		
	@OutputFiles
	public Collection<File> getOutputFiles() {
		return outputFiles;
	}
	
	@Internal
	public Collection<File> getExtraOutputFiles() {
		return extraOutputFiles;
	}

	@TaskAction
	public void perform() throws IOException, NoSuchAlgorithmException {
		// Built again at execution time, so it reflects the components added up to now.
		BuildMeta meta = new BuildMeta(project, components, macros);
		generate(meta);
	}
	
	public void addComponent(CppComponent component) {
		// One library among the components marks the whole task as a library; the flag is never
		// reset.
		if (component instanceof CppLibrary)
			isLibrary = true;
		components.add(component);
	}
	
	protected abstract void generate(BuildMeta meta) throws IOException;
	
	protected void generateFile(File file, Action<PrintWriter> action) throws IOException {
		// The file is created or truncated, and try-with-resources closes and flushes it even if
		// the action throws.
		try (PrintWriter writer = new PrintWriter(file)) {
			action.execute(writer);
		}
	}
	
	/**
	 * The reverse of simplifyPath: a relative path is resolved against the output directory, and an
	 * absolute one is returned unchanged.
	 */
	protected File absolutePath(File file) {
		return file.isAbsolute() ? file : new File(outputDirectory, file.getPath());
	}
	
	/**
	 * Only paths under the output directory are shortened, compared by whole name elements: with
	 * output /p, /p/src/a.cpp becomes src/a.cpp while /usr/include stays absolute.
	 */
	protected String simplifyPath(File file) {
		Path path = file.toPath();
		Path basePath = this.outputDirectory.toPath();
		if (path.startsWith(basePath))
			path = basePath.relativize(path);
		return path.toString();
	}
	
	private void initMacros() {
		// Baseline C++17 value; compiler-specific macros are added after it.
		macros.put("__cplusplus", "201703L");
		if (toolChain instanceof GccToolChain) {
			macros.put("__GNUC__", "6");
		} else if (toolChain instanceof VisualCppToolChain) {
			macros.put("_MSC_VER", "1900");
			// Only the x86 and x86-64 architecture names get a Windows macro; any other
			// architecture gets none.
			if (targetMachine.getArchitecture().getName().equals("x86")) {
				macros.put("_WIN32", "1");
			} else if (targetMachine.getArchitecture().getName().equals("x86-64")) {
				macros.put("_WIN64", "1");
			}
		}
	}
	
	public final static String Name = "generate";
	
	protected final Project project;
	protected final TargetMachine targetMachine;
	protected final NativeToolChain toolChain;
	protected final File outputDirectory;
	protected final File buildDirectory;
	private final boolean isPublish;
	private final Collection<CppComponent> components = new ArrayList<>();
	/**
	 * Insertion order matters, since BuildMeta hashes macros in iteration order and a stable order
	 * keeps the revision stable.
	 */
	private final Map<String, String> macros = new LinkedHashMap<>();
	private final Collection<File> outputFiles = new ArrayList<>();
	private final Collection<File> extraOutputFiles = new ArrayList<>();
	private boolean isLibrary = false;
}
