/*
 * Writes a KDevelop project as two INI-style files: <name>.kdev4 in the output directory and a
 * file of the same name in the .kdev4 folder. The constructor registers both files as outputs and
 * the folder as an extra output; generate writes the project file and then the configuration. The
 * configuration runs gradle assemble to build and gradle clean to clean. Its macro and include
 * placeholder lines are replaced by NAME=value lines and numbered include lines.
 */
package sybelix.gradle.cpp.idegenerator;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import org.gradle.api.Project;
import org.gradle.nativeplatform.TargetMachine;
import org.gradle.nativeplatform.toolchain.NativeToolChain;

/**
 * Writes a KDevelop project managed by its custom build system: the <project>.kdev4 file and the
 * .kdev4/<project>.kdev4 file with the build and clean commands, include directories and defines,
 * both built from the fixed templates below.
 */
class TaskKDevelop extends AbstractGenerateTask {

    public static final String Name = "KDevelop";

    private static final String ProjectDir = ".kdev4";
    private static final String SuffixProject = ".kdev4";
    /**
     * Used only in TemplateProject; the configuration lines are printed as they stand.
     */
    private static final String TemplateProjectName = "## project name ##";
    private static final String TemplateInclude = "## include ##";
    private static final String TemplateMacros = "## macros ##";
    /**
     * Includes are numbered from 1; a define without a value is written as "NAME=".
     */
    private static final String FmtInclude = "%d=%s%n";
    private static final String FmtDefine = "%s=%s%n";
    private static final String[] TemplateProject = {
        "[Project]",
        "CreatedFrom=",
        "Manager=KDevCustomBuildSystem",
        "Name=" + TemplateProjectName,
    };
    /**
     * Each placeholder sits alone on its own line because the whole line is dropped when it is
     * expanded.
     */
    private static final String[] TemplateConfig = {
        "[CustomBuildSystem]",
        "CurrentConfiguration=BuildConfig0",
        "",
        "[CustomBuildSystem][BuildConfig0]",
        "BuildDir=",
        "Title=Debug",
        "",
        "[CustomBuildSystem][BuildConfig0][ToolBuild]",
        "Arguments=assemble",
        "Enabled=true",
        "Environment=",
        "Executable=gradle",
        "Type=0",
        "",
        "[CustomBuildSystem][BuildConfig0][ToolClean]",
        "Arguments=clean",
        "Enabled=true",
        "Environment=",
        "Executable=gradle",
        "Type=3",
        "",
        "[CustomDefinesAndIncludes][ProjectPath0]",
        "Path=.",
        "",
        "[CustomDefinesAndIncludes][ProjectPath0][Defines]",
        TemplateMacros,
        "",
        "[CustomDefinesAndIncludes][ProjectPath0][Includes]",
        TemplateInclude,
    };

    private final File fileProject;
    private final File fileConfig;

    @Inject
    public TaskKDevelop(Project project, TargetMachine targetMachine, NativeToolChain toolChain, boolean isPublish) {
        super(project, targetMachine, toolChain, isPublish);

        // For a project named demo this gives demo.kdev4 and .kdev4/demo.kdev4.
        getOutputFiles().add(fileProject = new File(outputDirectory, getProjectName() + SuffixProject));
        getOutputFiles().add(fileConfig = new File(outputDirectory, ProjectDir + File.separator + getProjectName() + SuffixProject));
        // The folder itself is registered too; the test expects cleanIde to leave no .kdev4 folder
        // behind.
        getExtraOutputFiles().add(new File(outputDirectory, ProjectDir));
    }

    @Override
    protected void generate(BuildMeta meta) throws IOException {
        generateProject(fileProject);
        generateConfig(meta, fileConfig);
    }

    private void generateProject(File file) throws IOException {
        generateFile(file, writer -> {
            for (var line : TemplateProject) {
                writer.println(line.replace(TemplateProjectName, getProjectName()));
            }
        });
    }

    private void generateConfig(BuildMeta meta, File file) throws IOException {
        generateFile(file, writer -> {
            for (var line : TemplateConfig) {
                if (line.contains(TemplateMacros)) {
                    // EXAMPLE mapped to "1" writes EXAMPLE=1, and BARE mapped to null writes
                    // BARE=.
                    meta.getMacros().forEach((key, value) -> writer.format(FmtDefine, key, value != null ? value : ""));
                }
                else if (line.contains(TemplateInclude)) {
                    // Project-relative include directories are made absolute against the project
                    // directory.
                    var index = 0;
                    // The pre-increment makes the first entry 1, for example
                    // 1=/path/to/demo/src/main/public; an empty list writes no lines.
                    for (var dir : meta.getIncludeDirs()) {
                        writer.format(FmtInclude, ++index, absolutePath(dir));
                    }
                }
                else {
                    // No project name replacement is needed here, because TemplateConfig holds no
                    // name placeholder.
                    writer.println(line);
                }
            }
        });
    }
}
