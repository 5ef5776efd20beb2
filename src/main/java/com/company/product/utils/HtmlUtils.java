package com.company.product.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.mail.EmailException;
import org.apache.commons.mail.HtmlEmail;

/**
 * Helpers for the HTML of reports and e-mails.
 */
public final class HtmlUtils {

    private static final Pattern STYLESHEET = Pattern.compile(
            "<link\\b[^>]*\\brel\\s*=\\s*[\"']stylesheet[\"'][^>]*\\bhref\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>|"
                    + "<link\\b[^>]*\\bhref\\s*=\\s*[\"']([^\"']+)[\"'][^>]*\\brel\\s*=\\s*[\"']stylesheet[\"'][^>]*>",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern IMAGE = Pattern.compile("(<img\\b[^>]*\\bsrc\\s*=\\s*[\"'])([^\"']+)([\"'])",
            Pattern.CASE_INSENSITIVE);

    private HtmlUtils() {
    }

    public static String spanRed(String text) {
        return span("#d9534f", text);
    }

    public static String spanYellow(String text) {
        return span("#f0ad4e", text);
    }

    public static String spanGrey(String text) {
        return span("#999999", text);
    }

    private static String span(String color, String text) {
        return "<span style=\"color:" + color + "\">" + text + "</span>";
    }

    /**
     * Replaces each link to a stylesheet of the folder with the stylesheet itself, in a style
     * element, since mail readers don't load linked files. Links to other places stay.
     */
    public static String embedStylesheets(String html, String resourcePath) throws IOException {
        Matcher matcher = STYLESHEET.matcher(html);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String href = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
            File file = localFile(resourcePath, href);
            String replacement = file == null ? matcher.group()
                    : "<style type=\"text/css\">" + new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) + "</style>";
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Attaches each image of the folder that the HTML shows to the e-mail and points the image at
     * the attachment. Images from other places stay.
     */
    public static String embedImages(String html, HtmlEmail email, String resourcePath) throws EmailException {
        Matcher matcher = IMAGE.matcher(html);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            File file = localFile(resourcePath, matcher.group(2));
            String source = file == null ? matcher.group(2) : "cid:" + email.embed(file, file.getName());
            matcher.appendReplacement(result, Matcher.quoteReplacement(matcher.group(1) + source + matcher.group(3)));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private static File localFile(String resourcePath, String reference) {
        if (reference == null || reference.contains("://") || reference.startsWith("cid:") || reference.startsWith("data:")) {
            return null;
        }
        File file = new File(resourcePath, reference);
        return file.isFile() ? file : null;
    }
}
