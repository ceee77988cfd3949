/*
 * Writes an Eclipse CDT project as two XML files built line by line from fixed templates. The
 * constructor registers .project and .cproject in the output directory as task outputs, and
 * generate writes them in that order. Every template line has the project name put in; in the
 * configuration file, a line holding the include or macro placeholder is replaced by one
 * listOptionValue element per entry. Both configurations run gradle as the builder, with clean as
 * the clean target and assemble (Debug) or assembleRelease (Release) as the incremental target.
 */
package sybelix.gradle.cpp.idegenerator;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;

import org.gradle.api.Project;
import org.gradle.nativeplatform.TargetMachine;
import org.gradle.nativeplatform.toolchain.NativeToolChain;

/**
 * Writes an Eclipse CDT makefile project: a .project file with the C and C++ natures and a
 * .cproject file with a Debug and a Release configuration, both built from the fixed templates
 * below.
 */
class TaskEclipse extends AbstractGenerateTask {

    public static final String Name = "Eclipse";

    private static final String FilenameProject = ".project";
    private static final String FilenameConfig = ".cproject";
    /**
     * Substituted with String.replace, so every occurrence in a line is replaced; the project
     * element near the end of .cproject holds it twice, in its id and in its name.
     */
    private static final String TemplateProjectName = "## project name ##";
    private static final String TemplateInclude = "## include ##";
    private static final String TemplateMacros = "## macros ##";
    /**
     * The nine tabs match the depth of the enclosing option element, and %n ends the line as
     * println does. The %s must already be escaped by xmlAttribute.
     */
    private static final String FmtListOptionValue = "\t\t\t\t\t\t\t\t\t<listOptionValue builtIn=\"false\" value=\"%s\"/>%n";
    /**
     * The only placeholder is the project name in the name element, so the file differs between
     * projects only there.
     */
    private static final String[] TemplateProject = {
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
        "<projectDescription>",
        "\t<name>" + TemplateProjectName + "</name>",
        "\t<comment></comment>",
        "\t<projects>",
        "\t</projects>",
        "\t<buildSpec>",
        "\t\t<buildCommand>",
        "\t\t\t<name>org.eclipse.cdt.managedbuilder.core.genmakebuilder</name>",
        "\t\t\t<triggers>clean,full,incremental,</triggers>",
        "\t\t\t<arguments>",
        "\t\t\t</arguments>",
        "\t\t</buildCommand>",
        "\t\t<buildCommand>",
        "\t\t\t<name>org.eclipse.cdt.managedbuilder.core.ScannerConfigBuilder</name>",
        "\t\t\t<triggers>full,incremental,</triggers>",
        "\t\t\t<arguments>",
        "\t\t\t</arguments>",
        "\t\t</buildCommand>",
        "\t</buildSpec>",
        "\t<natures>",
        "\t\t<nature>org.eclipse.cdt.core.cnature</nature>",
        "\t\t<nature>org.eclipse.cdt.core.ccnature</nature>",
        "\t\t<nature>org.eclipse.cdt.managedbuilder.core.managedBuildNature</nature>",
        "\t\t<nature>org.eclipse.cdt.managedbuilder.core.ScannerConfigNature</nature>",
        "\t</natures>",
        "</projectDescription>",
    };
    /**
     * Each placeholder sits alone on its own line because the whole line is dropped when it is
     * expanded. The include and macro placeholders appear in both configurations.
     */
    private static final String[] TemplateConfig = {
        "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>",
        "<?fileVersion 4.0.0?><cproject storage_type_id=\"org.eclipse.cdt.core.XmlProjectDescriptionStorage\">",
        "\t<storageModule moduleId=\"org.eclipse.cdt.core.settings\">",
        "\t\t<cconfiguration id=\"cdt.managedbuild.toolchain.gnu.base.1\">",
        "\t\t\t<storageModule buildSystemId=\"org.eclipse.cdt.managedbuilder.core.configurationDataProvider\" id=\"cdt.managedbuild.toolchain.gnu.base.1\" moduleId=\"org.eclipse.cdt.core.settings\" name=\"Debug\">",
        "\t\t\t\t<externalSettings/>",
        "\t\t\t\t<extensions>",
        "\t\t\t\t\t<extension id=\"org.eclipse.cdt.core.ELF\" point=\"org.eclipse.cdt.core.BinaryParser\"/>",
        "\t\t\t\t\t<extension id=\"org.eclipse.cdt.core.GCCErrorParser\" point=\"org.eclipse.cdt.core.ErrorParser\"/>",
        "\t\t\t\t</extensions>",
        "\t\t\t</storageModule>",
        "\t\t\t<storageModule moduleId=\"cdtBuildSystem\" version=\"4.0.0\">",
        "\t\t\t\t<configuration artifactName=\"${ProjName}\" buildProperties=\"\" description=\"\" id=\"cdt.managedbuild.toolchain.gnu.base.1\" name=\"Debug\" parent=\"org.eclipse.cdt.build.core.emptycfg\">",
        "\t\t\t\t\t<folderInfo id=\"cdt.managedbuild.toolchain.gnu.base.1.1\" name=\"/\" resourcePath=\"\">",
        "\t\t\t\t\t\t<toolChain id=\"cdt.managedbuild.toolchain.gnu.base.1.2\" name=\"Linux GCC\" superClass=\"cdt.managedbuild.toolchain.gnu.base\">",
        "\t\t\t\t\t\t\t<targetPlatform archList=\"all\" binaryParser=\"org.eclipse.cdt.core.ELF\" id=\"cdt.managedbuild.target.gnu.platform.base.1\" name=\"Debug Platform\" osList=\"linux,hpux,aix,qnx\" superClass=\"cdt.managedbuild.target.gnu.platform.base\"/>",
        "\t\t\t\t\t\t\t<builder arguments=\"\" buildPath=\"${ProjDirPath}\" cleanBuildTarget=\"clean\" command=\"gradle\" enableAutoBuild=\"false\" enableCleanBuild=\"true\" enabledIncrementalBuild=\"true\" id=\"cdt.managedbuild.target.gnu.builder.base.1\" incrementalBuildTarget=\"assemble\" keepEnvironmentInBuildfile=\"false\" managedBuildOn=\"false\" name=\"Gnu Make Builder\" superClass=\"cdt.managedbuild.target.gnu.builder.base\"/>",
        "\t\t\t\t\t\t\t<tool id=\"cdt.managedbuild.tool.gnu.cpp.compiler.base.1\" name=\"GCC C++ Compiler\" superClass=\"cdt.managedbuild.tool.gnu.cpp.compiler.base\">",
        "\t\t\t\t\t\t\t\t<option id=\"gnu.cpp.compiler.option.include.paths.1\" superClass=\"gnu.cpp.compiler.option.include.paths\" valueType=\"includePath\">",
        TemplateInclude,
        "\t\t\t\t\t\t\t\t</option>",
        "\t\t\t\t\t\t\t\t<option id=\"gnu.cpp.compiler.option.preprocessor.def.1\" superClass=\"gnu.cpp.compiler.option.preprocessor.def\" valueType=\"definedSymbols\">",
        TemplateMacros,
        "\t\t\t\t\t\t\t\t</option>",
        "\t\t\t\t\t\t\t</tool>",
        "\t\t\t\t\t\t</toolChain>",
        "\t\t\t\t\t</folderInfo>",
        "\t\t\t\t</configuration>",
        "\t\t\t</storageModule>",
        "\t\t</cconfiguration>",
        "\t\t<cconfiguration id=\"cdt.managedbuild.toolchain.gnu.base.2\">",
        "\t\t\t<storageModule buildSystemId=\"org.eclipse.cdt.managedbuilder.core.configurationDataProvider\" id=\"cdt.managedbuild.toolchain.gnu.base.2\" moduleId=\"org.eclipse.cdt.core.settings\" name=\"Release\">",
        "\t\t\t\t<externalSettings/>",
        "\t\t\t\t<extensions>",
        "\t\t\t\t\t<extension id=\"org.eclipse.cdt.core.ELF\" point=\"org.eclipse.cdt.core.BinaryParser\"/>",
        "\t\t\t\t\t<extension id=\"org.eclipse.cdt.core.GCCErrorParser\" point=\"org.eclipse.cdt.core.ErrorParser\"/>",
        "\t\t\t\t</extensions>",
        "\t\t\t</storageModule>",
        "\t\t\t<storageModule moduleId=\"cdtBuildSystem\" version=\"4.0.0\">",
        "\t\t\t\t<configuration artifactName=\"${ProjName}\" buildProperties=\"\" description=\"\" id=\"cdt.managedbuild.toolchain.gnu.base.2\" name=\"Release\" parent=\"org.eclipse.cdt.build.core.emptycfg\">",
        "\t\t\t\t\t<folderInfo id=\"cdt.managedbuild.toolchain.gnu.base.2.1\" name=\"/\" resourcePath=\"\">",
        "\t\t\t\t\t\t<toolChain id=\"cdt.managedbuild.toolchain.gnu.base.2.2\" name=\"Linux GCC\" superClass=\"cdt.managedbuild.toolchain.gnu.base\">",
        "\t\t\t\t\t\t\t<targetPlatform archList=\"all\" binaryParser=\"org.eclipse.cdt.core.ELF\" id=\"cdt.managedbuild.target.gnu.platform.base.2\" name=\"Release Platform\" osList=\"linux,hpux,aix,qnx\" superClass=\"cdt.managedbuild.target.gnu.platform.base\"/>",
        "\t\t\t\t\t\t\t<builder arguments=\"\" buildPath=\"${ProjDirPath}\" cleanBuildTarget=\"clean\" command=\"gradle\" enableAutoBuild=\"false\" enableCleanBuild=\"true\" enabledIncrementalBuild=\"true\" id=\"cdt.managedbuild.target.gnu.builder.base.2\" incrementalBuildTarget=\"assembleRelease\" keepEnvironmentInBuildfile=\"false\" managedBuildOn=\"false\" name=\"Gnu Make Builder\" superClass=\"cdt.managedbuild.target.gnu.builder.base\"/>",
        "\t\t\t\t\t\t\t<tool id=\"cdt.managedbuild.tool.gnu.cpp.compiler.base.2\" name=\"GCC C++ Compiler\" superClass=\"cdt.managedbuild.tool.gnu.cpp.compiler.base\">",
        "\t\t\t\t\t\t\t\t<option id=\"gnu.cpp.compiler.option.include.paths.2\" superClass=\"gnu.cpp.compiler.option.include.paths\" valueType=\"includePath\">",
        TemplateInclude,
        "\t\t\t\t\t\t\t\t</option>",
        "\t\t\t\t\t\t\t\t<option id=\"gnu.cpp.compiler.option.preprocessor.def.2\" superClass=\"gnu.cpp.compiler.option.preprocessor.def\" valueType=\"definedSymbols\">",
        TemplateMacros,
        "\t\t\t\t\t\t\t\t</option>",
        "\t\t\t\t\t\t\t</tool>",
        "\t\t\t\t\t\t</toolChain>",
        "\t\t\t\t\t</folderInfo>",
        "\t\t\t\t</configuration>",
        "\t\t\t</storageModule>",
        "\t\t</cconfiguration>",
        "\t</storageModule>",
        "\t<storageModule moduleId=\"cdtBuildSystem\" version=\"4.0.0\">",
        "\t\t<project id=\"" + TemplateProjectName + ".null.1\" name=\"" + TemplateProjectName + "\"/>",
        "\t</storageModule>",
        "</cproject>",
    };

    /**
     * The same File objects are registered as outputs in the constructor and written by generate,
     * so the declared and the written files cannot differ.
     */
    private final File fileProject;
    private final File fileConfig;

    @Inject
    public TaskEclipse(Project project, TargetMachine targetMachine, NativeToolChain toolChain, boolean isPublish) {
        super(project, targetMachine, toolChain, isPublish);

        // Each assignment happens inside the add call, so the field is set and registered in one
        // expression. outputDirectory is read only after the super constructor has run.
        getOutputFiles().add(fileProject = new File(outputDirectory, FilenameProject));
        getOutputFiles().add(fileConfig = new File(outputDirectory, FilenameConfig));
    }

    /**
     * Only the configuration file uses the build metadata; the project file depends on the project
     * name alone.
     */
    @Override
    protected void generate(BuildMeta meta) throws IOException {
        // The project file is written first; if it throws IOException, the configuration file is
        // not written.
        generateProject(fileProject);
        generateConfig(meta, fileConfig);
    }

    private void generateProject(File file) throws IOException {
        generateFile(file, writer -> {
            for (var line : TemplateProject) {
                // Lines without the placeholder pass through unchanged.
                writer.println(line.replace(TemplateProjectName, getProjectName()));
            }
        });
    }

    private void generateConfig(BuildMeta meta, File file) throws IOException {
        generateFile(file, writer -> {
            // A line holding the include or macro placeholder is replaced by the generated
            // entries. Project-relative include directories are made absolute against the project
            // directory, and a macro without a value becomes a bare symbol.
            for (var line : TemplateConfig) {
                if (line.contains(TemplateInclude)) {
                    // Each directory is resolved through absolutePath before escaping. An empty
                    // list writes nothing and leaves the option element empty, because the
                    // placeholder line itself is never printed.
                    meta.getIncludeDirs().forEach(it -> writer.format(FmtListOptionValue, xmlAttribute(absolutePath(it).toString())));
                }
                else if (line.contains(TemplateMacros)) {
                    // For example, EXAMPLE mapped to "1" writes value="EXAMPLE=1", and BARE mapped
                    // to null writes value="BARE". Entries come out in the iteration order of the
                    // map that getMacros returns.
                    meta.getMacros().forEach((key, value) -> writer.format(FmtListOptionValue, xmlAttribute(value != null ? key + "=" + value : key)));
                }
                else {
                    // The project name is still replaced here, because the last project element of
                    // the configuration file carries it.
                    writer.println(line.replace(TemplateProjectName, getProjectName()));
                }
            }
        });
    }

    /**
     * Include paths and macros are written as attribute values, so a quoted macro value such as
     * VERSION="1.0" must not end the attribute.
     */
    private static String xmlAttribute(String value) {
        // The ampersand is replaced first; done later, it would turn the &lt; and &quot; just
        // written into &amp;lt; and &amp;quot;. VERSION="1.0" becomes VERSION=&quot;1.0&quot;.
        // Apostrophes and > are left as they are, which is legal inside a double-quoted attribute.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}
