package com.company.product.services.util.expert.localization.core.operation;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.expert.localization.core.ExpertLocalizationServiceException;
import com.company.product.utils.Utils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.Getter;

abstract public class AbstractLocalizationFileContentOperation extends AbstractLocalizationOperation {

    /**
     * Strips the JavaScript wrapper so the rest parses as JSON: the Ext.ns(...; line, the
     * Ext.apply(Name, prefix, a closing ); followed only by whitespace or line comments, "..." + "..." joins between
     * split literals, and a comma before a closing brace.
     */
    private static final String JS_REFINED_REGEX = "(Ext\\.ns\\(.*;)|(Ext\\.apply\\(\\w*\\,+)|(\\);(?:\\s|//[^\\n]*)*$)|(\\\"\\s*\\+\\s*\\\")|(,\\s*?(?=}))";
    final static Pattern JS_REFINED_REGEX_COMPILED = Pattern.compile(JS_REFINED_REGEX);

    public static class JavascriptFileContent {
        @Getter
        private List<String> keys;
        @Getter
        private List<String> values;

        public JavascriptFileContent(List<String> keys, List<String> values) {
            this.keys = keys;
            this.values = values;
        }
    }

    protected JavascriptFileContent getJavascriptLocalizationFileContent(File file) throws IOException, ExpertLocalizationServiceException {
        String rawText = org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        try {
            return getJavascriptLocalizationFileContent(rawText);
        }
        catch (Throwable t) {
            // The string overload already wraps parse failures; this layer adds the file path to
            // the message.
            throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.invalid.javascript.text2", file.getPath(), Utils.getDescription(t)));
        }
    }

    protected JavascriptFileContent getJavascriptLocalizationFileContent(String sourceText) throws ExpertLocalizationServiceException{
        try {
            // Clean up text parts that is not JSON compatible
            final Matcher matcher = JS_REFINED_REGEX_COMPILED.matcher(sourceText);
            if (matcher.groupCount() < 3)
                Lang.get("services.expert.localization.invalid.javascript.text");
            // Text after the last match is appended as well, so the object's final brace is kept.
            StringBuffer jsRefinedSb = new StringBuffer();
            while (matcher.find())
                matcher.appendReplacement(jsRefinedSb, "");
            matcher.appendTail(jsRefinedSb);


            // Get the values from JAVASCRIPT file, no interest in the skipped parts as rebuilding the file will happen from ALL Keys (regardless if missing)
            JsonObject object = SerializationUtils.getSharedGsonInstance().fromJson(jsRefinedSb.toString(), JsonObject.class);

            // Visit all elements and get the JSON key-values
            List<String> keys = new ArrayList<>(300);
            List<String> values = new ArrayList<>(300);
            visitAllLevels(object, keys, values, "");

            // Keys and values
            return new JavascriptFileContent(keys, values);

        } catch (Exception e) {
            // Every failure, including unsupported arrays, reaches callers as an
            // ExpertLocalizationServiceException.
            throw new ExpertLocalizationServiceException(e);
        }
    }

    /**
     * Flattens nested objects depth-first into dotted keys, in the object's member order;
     * {"login":{"ok":"OK"}} gives key "login.ok" and value "OK". keys and values stay
     * index-aligned.
     */
    private void visitAllLevels(JsonObject object, List<String> keys, List<String> values, String fullParentKey) {
        // Get each key
        for (String key : object.keySet()) {
            JsonElement item = object.get(key);
            String fullKey = fullParentKey.length() == 0 ? key : fullParentKey + "." + key;
            if (item instanceof JsonObject) {
                visitAllLevels((JsonObject) item, keys, values, fullKey);
            }
            else if (item instanceof JsonArray){
                throw new FeatureNotSupportedException("arrays as values are not supported");
            }
            else {
                // This is the deepest level: store value
                keys.add(fullKey);

                // Regardless of the type, put it as a string
                values.add(item.getAsString());
            }
        }
    }


    /**
     * Keeps everything before the first { after "Ext.apply(Lang" and replaces the rest with the
     * rebuilt JSON followed by );. Anything after the original object is dropped.
     */
    protected void setJavascriptLocalizationFileContent(File file, List<String> keys, List<String> values) throws IOException, ExpertLocalizationServiceException {
        
        String rawText = org.apache.commons.io.FileUtils.readFileToString(file, StandardCharsets.UTF_8);
        int textStart = rawText.indexOf("Ext.apply(Lang");
        int textEnd = rawText.indexOf("});");
        textStart = rawText.indexOf("{", textStart);

        // A brace at position 0, a missing "});" or "});" before the brace rejects the file.
        if (textStart > 0 && textEnd > 0 && textEnd > textStart) {
            String resultingText = rawText.substring(0, textStart);
            String jsonText = SerializationUtils.getSharedGsonInstance().toJson(toJson(keys, values));
            resultingText += jsonText;
            resultingText += ");";
            org.apache.commons.io.FileUtils.writeStringToFile(file, resultingText, StandardCharsets.UTF_8);
        }
        else {
            throw new ExpertLocalizationServiceException(Lang.get("services.expert.localization.invalid.javascript.text"));
        }
    }

    // TODO test what happens when the key is both value item and structure part:
    // login
    //  button1
    //      text
    //      help
    //  button2
    //      text
    //      help

    private JsonElement toJson(List<String> keys, List<String> values) {
        JsonObject result = new JsonObject();
        for (int i = 0; i<keys.size(); i++) {
            String fullPath = keys.get(i);
            String[] properties = fullPath.split("\\.");
            JsonObject element;
            if (properties.length > 1) {
                 element = preCreatePath(result, properties);
            }
            else {
                 element = result;
            }
            String key = properties[properties.length-1];
            element.addProperty(key, values.get(i));
        }
        return result;
    }

    /**
     * Returns the object for all segments but the last, creating any that are missing. If a prefix
     * already holds a plain value, the cast throws ClassCastException.
     */
    private JsonObject preCreatePath(JsonObject result, String[] properties) {
        JsonObject currentElement = result;
        for (int i=0; i<properties.length-1; i++) {
            String key = properties[i];
            JsonObject element = (JsonObject)currentElement.get(key);
            if (element == null) {
                // The receiver is evaluated before the argument, so the new object is added to the
                // parent and then becomes the current element.
                currentElement.add(key, currentElement = new JsonObject());
            }
            else {
                currentElement = element;
            }
        }
        return currentElement;
    }

    /**
     * Update the source with the incoming values that has matching keys (case insensitive)
     */
    protected void mergeJavascriptLocalizationFileContent(JavascriptFileContent sourceContent, JavascriptFileContent incomingContent) {
        List<String> keys = sourceContent.getKeys();
        List<String> incomingContentKeys = incomingContent.getKeys();
        List<String> incomingContentValues = incomingContent.getValues();

        for (int i=0; i<keys.size();i++) {
            // Get source key and value
            String sourceKey = keys.get(i);
            boolean found = false;
            String newValue = null;
            for (int j=0; j<incomingContentKeys.size();j++) {
                String key = incomingContentKeys.get(j);
                if (key.equalsIgnoreCase(sourceKey)) {
                    found = true;
                    newValue = incomingContentValues.get(j);
                    break;
                }
            }
            if (found) {
                sourceContent.getValues().set(i, newValue);
            }
        }
    }
}
