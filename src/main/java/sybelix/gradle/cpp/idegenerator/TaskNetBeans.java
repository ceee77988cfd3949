/*
 * Writes a NetBeans C/C++ project, as the two files nbproject/project.xml and
 * nbproject/configurations.xml under the task's output directory, from the build metadata. The
 * constructor fixes both file paths and registers them as outputs, and generate then fills each
 * file from a line template. Project lines only get the project name substituted, while
 * configuration lines that hold a placeholder are replaced by generated XML elements. Every list
 * is sorted before writing, so the same metadata always yields the same file text.
 */
package sybelix.gradle.cpp.idegenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;

import org.gradle.api.Project;
import org.gradle.nativeplatform.TargetMachine;
import org.gradle.nativeplatform.toolchain.NativeToolChain;

class TaskNetBeans extends AbstractGenerateTask {

    public static final String Name = "NetBeans";

    private static final String ProjectDir = "nbproject";
    private static final String FilenameProject = "nbproject/project.xml";
    private static final String FilenameConfig = "nbproject/configurations.xml";
    /**
     * Only the project-name marker is substituted inside a line; each other marker stands alone on
     * its own template line, and that line is replaced by the generated elements rather than
     * printed.
     */
    private static final String TemplateProjectName = "## project name ##";
    private static final String TemplateHeaderFiles = "## header files ##";
    private static final String TemplateSourceFiles = "## source files ##";
    private static final String TemplateScripts = "## scripts ##";
    private static final String TemplateInclude = "## include ##";
    private static final String TemplateMacros = "## macros ##";
    private static final String TemplateSourceItem = "## source items ##";
    /**
     * Each format ends in %n, so every generated element is a complete line and the marker line it
     * replaces needs no separator of its own.
     */
    private static final String FmtConfigItemPath = "      <itemPath>%s</itemPath>%n";
    private static final String FmtConfigPElem = "              <pElem>%s</pElem>%n";
    private static final String FmtConfigElem = "              <Elem>%s=%s</Elem>%n";
    private static final String FmtSourceItem = "      <item path=\"%s\" ex=\"false\" tool=\"1\" flavor2=\"0\">%n      </item>%n";
    /**
     * Used when a macro has a null value, so a key DEBUG mapped to null is written as <Elem>DEBUG=
     * </Elem>.
     */
    private static final String EmptyMacroValue = " ";
    private static final String[] TemplateProject = {
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
        "<project xmlns=\"http://www.netbeans.org/ns/project/1\">",
        "    <type>org.netbeans.modules.cnd.makeproject</type>",
        "    <configuration>",
        "        <data xmlns=\"http://www.netbeans.org/ns/make-project/1\">",
        "            <name>" + TemplateProjectName + "</name>",
        "            <c-extensions/>",
        "            <cpp-extensions>cpp</cpp-extensions>",
        "            <header-extensions>hpp</header-extensions>",
        "            <sourceEncoding>UTF-8</sourceEncoding>",
        "            <make-dep-projects/>",
        "            <sourceRootList/>",
        "            <confList>",
        "                <confElem>",
        "                    <name>Debug</name>",
        "                    <type>0</type>",
        "                </confElem>",
        "                <confElem>",
        "                    <name>Release</name>",
        "                    <type>0</type>",
        "                </confElem>",
        "            </confList>",
        "            <formatting>",
        "                <project-formatting-style>false</project-formatting-style>",
        "            </formatting>",
        "        </data>",
        "    </configuration>",
        "</project>",
    };
    /**
     * The include, macro and source-item markers each appear twice, once in the Debug conf and
     * once in Release, so both configurations get identical lists. The sourceFolderFilter regex
     * keeps the nbproject folder itself out of the source folders.
     */
    private static final String[] TemplateConfig = {
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>",
        "<configurationDescriptor version=\"97\">",
        "  <logicalFolder name=\"root\" displayName=\"root\" projectFiles=\"true\" kind=\"ROOT\">",
        "    <logicalFolder name=\"HeaderFiles\"",
        "                   displayName=\"Header Files\"",
        "                   projectFiles=\"true\">",
        TemplateHeaderFiles,
        "    </logicalFolder>",
        "    <logicalFolder name=\"SourceFiles\"",
        "                   displayName=\"Source Files\"",
        "                   projectFiles=\"true\">",
        TemplateSourceFiles,
        "    </logicalFolder>",
        "    <logicalFolder name=\"ExternalFiles\"",
        "                   displayName=\"External Files\"",
        "                   projectFiles=\"false\"",
        "                   kind=\"IMPORTANT_FILES_FOLDER\">",
        TemplateScripts,
        "    </logicalFolder>",
        "  </logicalFolder>",
        "  <sourceFolderFilter>^(" + ProjectDir + ")$</sourceFolderFilter>",
        "  <projectmakefile></projectmakefile>",
        "  <confs>",
        "    <conf name=\"Debug\" type=\"0\">",
        "      <toolsSet>",
        "        <compilerSet>default</compilerSet>",
        "        <dependencyChecking>false</dependencyChecking>",
        "        <rebuildPropChanged>false</rebuildPropChanged>",
        "      </toolsSet>",
        "      <codeAssistance>",
        "      </codeAssistance>",
        "      <makefileType>",
        "        <makeTool>",
        "          <buildCommandWorkingDir></buildCommandWorkingDir>",
        "          <buildCommand>gradle assemble</buildCommand>",
        "          <cleanCommand>gradle clean</cleanCommand>",
        "          <executablePath></executablePath>",
        "          <ccTool>",
        "            <standard>11</standard>",
        "            <incDir>",
        TemplateInclude,
        "            </incDir>",
        "            <preprocessorList>",
        TemplateMacros,
        "            </preprocessorList>",
        "          </ccTool>",
        "        </makeTool>",
        "        <preBuild>",
        "          <preBuildCommandWorkingDir>.</preBuildCommandWorkingDir>",
        "          <preBuildCommand></preBuildCommand>",
        "        </preBuild>",
        "      </makefileType>",
        TemplateSourceItem,
        "    </conf>",
        "    <conf name=\"Release\" type=\"0\">",
        "      <toolsSet>",
        "        <compilerSet>default</compilerSet>",
        "        <dependencyChecking>false</dependencyChecking>",
        "        <rebuildPropChanged>false</rebuildPropChanged>",
        "      </toolsSet>",
        "      <codeAssistance>",
        "      </codeAssistance>",
        "      <makefileType>",
        "        <makeTool>",
        "          <buildCommandWorkingDir></buildCommandWorkingDir>",
        "          <buildCommand>gradle assembleRelease</buildCommand>",
        "          <cleanCommand>gradle clean</cleanCommand>",
        "          <executablePath></executablePath>",
        "          <ccTool>",
        "            <standard>11</standard>",
        "            <incDir>",
        TemplateInclude,
        "            </incDir>",
        "            <preprocessorList>",
        TemplateMacros,
        "            </preprocessorList>",
        "          </ccTool>",
        "        </makeTool>",
        "        <preBuild>",
        "          <preBuildCommandWorkingDir>.</preBuildCommandWorkingDir>",
        "          <preBuildCommand></preBuildCommand>",
        "        </preBuild>",
        "      </makefileType>",
        TemplateSourceItem,
        "    </conf>",
        "  </confs>",
        "</configurationDescriptor>",
    };

    /**
     * Assigned once in the constructor and read by generate, so the paths written are the same
     * ones registered as task outputs.
     */
    private final File fileProject;
    private final File fileConfig;

    @Inject
    public TaskNetBeans(Project project, TargetMachine targetMachine, NativeToolChain toolChain, boolean isPublish) {
        super(project, targetMachine, toolChain, isPublish);

        // outputDirectory comes from the superclass, so it must already be set by the super call
        // above; the assignment inside add stores the path and registers it in one step.
        getOutputFiles().add(fileProject = new File(outputDirectory, FilenameProject));
        getOutputFiles().add(fileConfig = new File(outputDirectory, FilenameConfig));
        // The whole nbproject directory is listed separately from the two files, as an extra
        // output.
        getExtraOutputFiles().add(new File(outputDirectory, ProjectDir));
    }

    @Override
    protected void generate(BuildMeta meta) throws IOException {
        // The two files do not depend on each other; each is written in full by its own
        // generateFile call.
        generateProject(fileProject);
        generateConfig(meta, fileConfig);
    }

    private void generateProject(File file) throws IOException {
        generateFile(file, writer -> {
            for (var line : TemplateProject) {
                // replace runs on every line, but only the name line contains the marker, so all
                // other lines pass through unchanged.
                writer.println(line.replace(TemplateProjectName, getProjectName()));
            }
        });
    }

    private void generateConfig(BuildMeta meta, File file) throws IOException {
        // Sorted once, outside the writer lambda, because the same source list is written twice:
        // into the Source Files folder and into the item list of each configuration.
        var sources = sortedList(meta.getSources());
        generateFile(file, writer -> {
            for (var line : TemplateConfig) {
                // Each branch emits only generated elements and never the marker line itself; with
                // an empty collection nothing is written, which leaves the enclosing folder or
                // list element empty.
                if (line.contains(TemplateHeaderFiles)) {
                    sortedList(meta.getHeaders()).forEach(it -> writer.format(FmtConfigItemPath, it));
                }
                else if (line.contains(TemplateSourceFiles)) {
                    sources.forEach(it -> writer.format(FmtConfigItemPath, it));
                }
                else if (line.contains(TemplateScripts)) {
                    sortedList(meta.getScripts()).forEach(it -> writer.format(FmtConfigItemPath, it));
                }
                else if (line.contains(TemplateInclude)) {
                    // Include directories are turned into strings before sorting, so they are
                    // ordered by their full path text.
                    sortedList(meta.getIncludeDirs().stream().map(File::toString).toList()).forEach(it -> writer.format(FmtConfigPElem, it));
                }
                else if (line.contains(TemplateMacros)) {
                    // Entries are sorted by key, and forEachOrdered keeps that order in the
                    // output; a null value is written as a single space instead of the text null.
                    meta.getMacros().entrySet().stream().sorted(Map.Entry.comparingByKey()).forEachOrdered(it -> writer.format(FmtConfigElem, it.getKey(), it.getValue() != null ? it.getValue() : EmptyMacroValue));
                }
                else if (line.contains(TemplateSourceItem)) {
                    // This marker occurs in both configurations, so every source gets one item
                    // element under Debug and another under Release.
                    sources.forEach(it -> writer.format(FmtSourceItem, it));
                }
                else {
                    writer.println(line);
                }
            }
        });
    }

    /**
     * Copies the input into a new list before sorting, so the caller's collection is left
     * unchanged. It uses natural String order, which is case-sensitive: b.cpp, a.cpp and A.cpp
     * come out as A.cpp, a.cpp, b.cpp. An empty input gives an empty list.
     */
    private Collection<String> sortedList(Collection<String> list) {
        var sorted = new ArrayList<>(list);
        Collections.sort(sorted);
        return sorted;
    }
}
