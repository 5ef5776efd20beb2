/*
 * Checks how the localization operations read, write and merge a JavaScript bundle that applies a
 * nested object literal to Lang. Reading flattens nested keys into dotted keys, paired by position
 * with their texts. Writing replaces the object in a file while keeping the text before it.
 * Merging copies incoming texts onto keys the source already has.
 * GetLocalizationFileContentOperation is used only for the methods it inherits from its abstract
 * parent.
 */
package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class AbstractLocalizationFileContentOperationTest {

    /**
     * The bundle has a string joined with +, trailing commas and a number value, and the reader
     * must accept all of them.
     */
    private static final String BUNDLE = "Ext.ns(\"Lang\");\n"
            + "Ext.apply(Lang, {\n"
            + "    \"login\": {\n"
            + "        \"title\": \"Sign \" + \"in\",\n"
            + "        \"button\": { \"ok\": \"OK\", },\n"
            + "    },\n"
            + "    \"version\": 3,\n"
            + "});\n";

    private final AbstractLocalizationFileContentOperation operation = new GetLocalizationFileContentOperation();

    @Test
    void aJavascriptBundleIsReadAsDottedKeysAndTheirTexts() throws ExpertLocalizationServiceException {
        AbstractLocalizationFileContentOperation.JavascriptFileContent content = operation.getJavascriptLocalizationFileContent(BUNDLE);

        // Keys come out in file order with nested names joined by dots: login, then button, then
        // ok gives login.button.ok.
        assertEquals(Arrays.asList("login.title", "login.button.ok", "version"), content.getKeys());
        // The concatenation comes out as Sign in, and the number comes out as the string 3.
        assertEquals(Arrays.asList("Sign in", "OK", "3"), content.getValues());

        // A value holding an array makes the whole read fail with
        // ExpertLocalizationServiceException.
        assertThrows(ExpertLocalizationServiceException.class,
                () -> operation.getJavascriptLocalizationFileContent("Ext.apply(Lang, { \"list\": [\"a\"] });"));
    }

    @Test
    void aBundleEndingInBlankLinesIsReadWhole() throws ExpertLocalizationServiceException {
        // Two extra trailing newlines must not change the keys or values that are read.
        AbstractLocalizationFileContentOperation.JavascriptFileContent content = operation.getJavascriptLocalizationFileContent(BUNDLE + "\n\n");

        assertEquals(Arrays.asList("login.title", "login.button.ok", "version"), content.getKeys());
        assertEquals(Arrays.asList("Sign in", "OK", "3"), content.getValues());
    }

    @Test
    void writtenTextsKeepTheFileHeaderAndReadBackTheSame(@TempDir File folder) throws Exception {
        File file = new File(folder, "lang.js");
        FileUtils.writeStringToFile(file, BUNDLE, StandardCharsets.UTF_8);

        // New texts are matched to keys by position.
        operation.setJavascriptLocalizationFileContent(file, Arrays.asList("login.title", "login.button.ok", "version"),
                Arrays.asList("Anmelden", "Gut", "4"));

        String written = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        // Everything before the first brace, the namespace line and the apply call, must survive
        // the rewrite unchanged.
        assertEquals("Ext.ns(\"Lang\");\nExt.apply(Lang, ", written.substring(0, written.indexOf('{')));
        // Reading the written file back gives the new texts under the same keys, in the same
        // order.
        AbstractLocalizationFileContentOperation.JavascriptFileContent content = operation.getJavascriptLocalizationFileContent(file);
        assertEquals(Arrays.asList("login.title", "login.button.ok", "version"), content.getKeys());
        assertEquals(Arrays.asList("Anmelden", "Gut", "4"), content.getValues());

        File broken = new File(folder, "broken.js");
        FileUtils.writeStringToFile(broken, "var Lang = {};", StandardCharsets.UTF_8);
        // A file without the expected apply call is refused rather than written.
        assertThrows(ExpertLocalizationServiceException.class,
                () -> operation.setJavascriptLocalizationFileContent(broken, Arrays.asList("a"), Arrays.asList("b")));
    }

    @Test
    void aMergeTakesIncomingTextsForKnownKeysInAnyCaseAndIgnoresTheRest() {
        // The source gets ArrayLists because the merge changes it in place; the incoming lists
        // stay fixed-size.
        AbstractLocalizationFileContentOperation.JavascriptFileContent source = new AbstractLocalizationFileContentOperation.JavascriptFileContent(
                new ArrayList<>(Arrays.asList("login.title", "login.ok")), new ArrayList<>(Arrays.asList("Sign in", "OK")));
        AbstractLocalizationFileContentOperation.JavascriptFileContent incoming = new AbstractLocalizationFileContentOperation.JavascriptFileContent(
                Arrays.asList("LOGIN.TITLE", "login.extra"), Arrays.asList("Anmelden", "Mehr"));

        // LOGIN.TITLE matches login.title with case ignored, so its text replaces Sign in;
        // login.extra has no match and is dropped.
        operation.mergeJavascriptLocalizationFileContent(source, incoming);

        // Source keys keep their own spelling and order and gain no entries, and login.ok keeps
        // OK.
        assertEquals(Arrays.asList("login.title", "login.ok"), source.getKeys());
        assertEquals(Arrays.asList("Anmelden", "OK"), source.getValues());
    }
}
