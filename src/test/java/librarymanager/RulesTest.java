/*
 * Checks the helpers that pull and push depend on: literal chunk and string replacement in files,
 * the split of HTML into markup and scripts, the rewrite of ${name} tokens into getter calls, and
 * that a rendered library config parses back through Json.
 */
package librarymanager;

import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.JsonNode;
import com.qubitdigital.FSUtils;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import librarymanager.data.Library;
import librarymanager.data.Parameter;
import librarymanager.utils.Json;
import librarymanager.utils.Utils;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules that pull and push rest on. */
class RulesTest {

    @Test
    void chunksAndReplacementsAreLiteral(@TempDir File dir) throws Exception {
        File file = new File(dir, "Tag.js");
        // Chunk " old " lies between the two markers; both later b's are targets of the
        // replace-all call.
        FileUtils.writeStringToFile(file, "a /*~X*/ old /*~X*/ b b", StandardCharsets.UTF_8);
        assertEquals(" old ", FSUtils.readChunkOfFile(file, "/*~X*/"));
        // $1, $0 and backslashes must come out as written, not as regex group references or
        // escapes.
        FSUtils.replaceChunkWithString("/*~X*/", "x = \"$1\\n\";", file);
        FSUtils.replaceStringInFile("b", "$0\\", file, false);
        assertEquals("a /*~X*/x = \"$1\\n\";/*~X*/ $0\\ $0\\", FileUtils.readFileToString(file, StandardCharsets.UTF_8));
        // A marker that is missing, or appears only once, raises IOException.
        assertThrows(IOException.class, () -> FSUtils.readChunkOfFile(file, "/*~Y*/"));
    }

    @Test
    void htmlSplitsIntoMarkupScriptUrlsAndScripts() {
        // The src is single-quoted and the second tag is in capitals; the inline body is trimmed
        // and given a trailing new line.
        List<String[]> parts = Utils.filterScriptsFromHTML("<p>a</p><script src='u.js'></script><SCRIPT type=\"x\">\n f(); \n</SCRIPT><b>");
        assertEquals("<p>a</p>|html u.js|script-url f();\n|script <b>|html",
                String.join(" ", parts.stream().map(p -> p[0] + "|" + p[1]).toList()));
    }

    @Test
    void tokensBecomeGetters() {
        // A token filling its own double or single quotes loses them, while ${c} inside a longer
        // string keeps the outer quotes.
        assertEquals("var a = get(\"acct\"); var b = get(\"b\"); var c = \"x get(\"c\")\";",
                Utils.replaceTokenWithGetter("var a = \"${acct}\"; var b = '${b}'; var c = \"x ${c}\";", "get(#)"));
    }

    @Test
    void renderedConfigReadsBack() throws Exception {
        Library library = new Library();
        library.description = "tab\there\rcr \"quoted\"\nline";
        Parameter p = new Parameter();
        p.canHaveDefaultValue = true;
        library.parameters = List.of(p);
        // The config is rendered without surrounding braces, so they are added before parsing;
        // tab, carriage return, quotes and new line must all survive, and no raw carriage return
        // may appear in the output.
        String config = SourcesProcessor.renderConfigForLibrary(library);
        assertFalse(config.contains("\r"));
        JsonNode node = Json.parse("{" + config + "}");
        assertEquals(library.description, node.get("description").asText());
        assertTrue(node.get("parameters").get(0).get("canHaveDefaultValue").asBoolean());
    }
}
