/*
 * Gradle plugin that adds IDE generation and clean tasks once the C++ library, unit-test or
 * application plugin is applied. For each finalized binary that BuildMeta.acceptBinary accepts, it
 * reads the extension switches and creates one generate task and one Delete task per enabled IDE,
 * reusing them for later binaries and components. Aggregate generate and clean tasks depend on
 * these. isPublish is set when maven-publish is applied and is passed to generator tasks created
 * afterwards.
 */
package sybelix.gradle.cpp.idegenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.gradle.api.DefaultTask;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.plugins.PluginManager;
import org.gradle.api.tasks.Delete;
import org.gradle.language.cpp.CppApplication;
import org.gradle.language.cpp.CppBinary;
import org.gradle.language.cpp.CppComponent;
import org.gradle.language.cpp.CppLibrary;
import org.gradle.nativeplatform.test.cpp.CppTestSuite;

public class PluginImpl implements Plugin<Project> {
	@Override
	public void apply(Project project) {
		PluginManager manager = project.getPluginManager();
		manager.withPlugin(MavenPublishPlugin, plugin -> {
			isPublish = true;
		});
		// withPlugin runs the action at once if the plugin is already applied, otherwise when it
		// is; a project with several of these plugins configures each component type.
		components.forEach((key, value) -> manager.withPlugin(key, plugin -> configure(project, value)));
	}
	
	private void configure(Project project, Class<? extends CppComponent> type) {
		ConfigExtension config = getConfig(project);
		CppComponent component = project.getExtensions().getByType(type);
		// Runs once per binary after its configuration is final, so extension switches set in the
		// build script are visible here.
		component.getBinaries().whenElementFinalized(binary -> {
			if (!BuildMeta.acceptBinary(binary))
				return;
			
			Collection<Task> generateTasks = new ArrayList<>();
			Collection<Delete> cleanTasks = new ArrayList<>();
			
			if (config.isQtCreator())
				createTask(TaskQtCreator.Name, TaskQtCreator.class, project, component, binary, generateTasks, cleanTasks);
			
			if (config.isEclipse())
				createTask(TaskEclipse.Name, TaskEclipse.class, project, component, binary, generateTasks, cleanTasks);

			if (config.isNetBeans())
				createTask(TaskNetBeans.Name, TaskNetBeans.class, project, component, binary, generateTasks, cleanTasks);
			
			if (config.isKdevelop())
				createTask(TaskKDevelop.Name, TaskKDevelop.class, project, component, binary, generateTasks, cleanTasks);
			
			if (config.isVsCode())
				createVsCodeTask(project, generateTasks, cleanTasks);
			
			// The aggregate task is registered and wired only by the first callback that creates
			// generator tasks; later callbacks leave it unchanged.
			if (!generateTasks.isEmpty()) {
				Task generateTask = project.getTasks().findByName(TaskGenerateAllIde);
				if (generateTask == null) {
					generateTask = project.getTasks().register(TaskGenerateAllIde, DefaultTask.class).get();
					Task theGenerateTask = generateTask;
					generateTasks.forEach(dependency -> theGenerateTask.dependsOn(dependency));
					
					// With autoGenerate, compiling this binary is followed by regenerating all
					// enabled IDE files.
					if (config.isAutoGenerate() && binary.getCompileTask().isPresent())
						binary.getCompileTask().get().finalizedBy(generateTask);
				}
			}
			
			if (!cleanTasks.isEmpty()) {
				Task cleanTask = project.getTasks().findByName(TaskCleanAllIde);
				if (cleanTask == null) {
					cleanTask = project.getTasks().register(TaskCleanAllIde, DefaultTask.class).get();
					Task theCleanTask = cleanTask;
					cleanTasks.forEach(dependency -> theCleanTask.dependsOn(dependency));
					// With autoGenerate, the project's clean task, if present, also removes IDE
					// files.
					if (config.isAutoGenerate()) {
						Task globalCleanTask = project.getTasks().findByName("clean");
						if (globalCleanTask != null)
							globalCleanTask.dependsOn(cleanTask);
					}
				}
			}
		});
	}
	
	private ConfigExtension getConfig(Project project) {
		// Several configure callbacks share one extension, which is created under the name ide on
		// first use.
		ConfigExtension config = project.getExtensions().findByType(ConfigExtension.class);
		if (config == null)
			config = project.getExtensions().create(ConfigurationName, ConfigExtension.class);
		return config;
	}
	
	@SuppressWarnings("unchecked")
	private <T extends AbstractGenerateTask> void createTask(
		String name,
		Class<T> type,
		Project project,
		CppComponent component,
		CppBinary binary,
		Collection<Task> generateTasks,
		Collection<Delete> cleanTasks) {
		
		String generateName = TaskGenerateIdePrefix + name;
		// An existing task with this name is assumed to be of type T.
		T generateTask = (T)project.getTasks().findByName(generateName);
		if (generateTask == null) {
			// Target machine and tool chain come from the first accepted binary, so the seeded
			// macros follow that binary.
			generateTask = project.getTasks().register(generateName, type, project, binary.getTargetPlatform().getTargetMachine(), binary.getToolChain(), isPublish).get();
			generateTasks.add(generateTask);
			
			String cleanTaskName = TaskCleanIdePrefix + name;
			Delete cleanTask = project.getTasks().register(cleanTaskName, Delete.class).get();
			cleanTask.delete(generateTask.getOutputFiles());
			cleanTask.delete(generateTask.getExtraOutputFiles());
			cleanTasks.add(cleanTask);
		}
		// Called once per accepted binary, so a component with several accepted binaries is added
		// more than once.
		generateTask.addComponent(component);
		// Generation waits for each accepted binary's compile task.
		if (binary.getCompileTask().isPresent())
			generateTask.dependsOn(binary.getCompileTask().get());
	}
	
	private void createVsCodeTask(Project project, Collection<Task> generateTasks, Collection<Delete> cleanTasks) {
		// For example, the create task is generateIdeVsCodeCreate, the update task
		// generateIdeVsCode and the clean task cleanIdeVsCode.
		final String createTaskName = TaskGenerateIdePrefix + TaskVsCode + TaskCreateSuffix;
		final String generateTaskName = TaskGenerateIdePrefix + TaskVsCode;
		// Looked up by name only; when found, the create task depends on it and the update task is
		// told to use compile commands.
		final Task compileCommandsTask = project.getTasks().findByName(TaskCompileCommands);
		Task task = project.getTasks().findByName(createTaskName);
		// On later callbacks only the compile commands link is refreshed, since that task may have
		// been registered after the first callback.
		if (task != null) {
			if (compileCommandsTask != null) {
				task.dependsOn(compileCommandsTask);
				TaskVsCodeUpdate generateTask = (TaskVsCodeUpdate)project.getTasks().findByName(generateTaskName);
				if (generateTask != null)
					generateTask.setCompileCommands(true);
			}
			return;
		}
		// One settings object is shared by the create and update tasks.
		VsCodeSettings settings = new VsCodeSettings(project);
		TaskVsCodeCreate createTask = project.getTasks().register(createTaskName, TaskVsCodeCreate.class, settings).get();
		TaskVsCodeUpdate generateTask = project.getTasks().register(generateTaskName, TaskVsCodeUpdate.class, settings).get();
		generateTask.dependsOn(createTask);
		generateTasks.add(generateTask);
		if (compileCommandsTask != null) {
			createTask.dependsOn(compileCommandsTask);
			generateTask.setCompileCommands(true);
		}
		
		String cleanTaskName = TaskCleanIdePrefix + TaskVsCode;
		Delete cleanTask = project.getTasks().register(cleanTaskName, Delete.class).get();
		cleanTask.delete(generateTask.getOutputFiles());
		cleanTasks.add(cleanTask);
	}
	
	private final static String MavenPublishPlugin = "maven-publish";
	/**
	 * Insertion order fixes the order in which plugin callbacks are registered.
	 */
	private final static Map<String, Class<? extends CppComponent>> components = new LinkedHashMap<String, Class<? extends CppComponent>>() {{
		put("cpp-library", CppLibrary.class);
		put("cpp-unit-test", CppTestSuite.class);
		put("cpp-application", CppApplication.class);
	}};
	private final static String ConfigurationName = "ide";
	private final static String IdeSuffix = "Ide";
	private final static String TaskGenerateIdePrefix = "generate" + IdeSuffix;
	/**
	 * The aggregate task is named generateIde; each IDE task appends its Name to this prefix.
	 */
	private final static String TaskGenerateAllIde = TaskGenerateIdePrefix;
	private final static String TaskCompileCommands = "compileCommands";
	private final static String TaskCleanIdePrefix = "clean" + IdeSuffix;
	private final static String TaskCleanAllIde = TaskCleanIdePrefix;
	private final static String TaskVsCode = "VsCode";
	private final static String TaskCreateSuffix = "Create";
	private boolean isPublish;
}
