/*
 * Expands the tokens embedded in event message text into display text, and builds the plain-text
 * tables shown behind an event's "more" link. renderEventText finds brace-delimited tokens that
 * carry a quoted type. It parses most of them as JSON with the shared Gson instance into small
 * holder classes, then substitutes localized link templates, dates, bold text or a more-link
 * table. When HTML escaping is requested, each substitution is first parked behind a numbered
 * placeholder. The whole text is then escaped and the placeholders are restored, so generated
 * markup is not escaped twice. The more-link table is chosen either by the event's stored name
 * with its JSON custom info, or by the class of a live alarm object.
 */
package com.company.product.services.event.rendering.util;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.model.Hierarchical;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.event.mining.dto.DigestEvent;
import com.company.product.services.event.rendering.descriptor.ConditionDescriptor;
import com.company.product.services.i18n.Lang;
import com.company.product.services.job.run.processing.action.job.runSiteRecoveryActions.call.RunSiteRecoveryActionResponse;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AbstractSiteRecoveryMoreLinkEvent;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr10;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr13;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr14;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr4;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr5;
import com.company.product.services.job.run.processing.action.siteRecoveryAction.events.AlarmSr7;
import com.company.product.services.job.run.processing.service.script.events.AbstractJobActionFailureEvent;
import com.company.product.services.job.run.processing.service.script.events.JobActionFailureSkippedAlarm;
import com.company.product.services.job.run.processing.service.script.events.JobPostActionFailedAlarm;
import com.company.product.services.job.run.processing.service.script.events.JobPreActionFailedAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.call.TransporterDetectionResponse.Verdict;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToHostConnectionAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToHostConnectionsAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransporterToTransporterConnectionAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableAlarm;
import com.company.product.services.job.run.processing.service.transporterDetection.events.NoTransportersAvailableForVmAlarm;
import com.company.product.services.scanserver.core.call.ScanDiskResponse;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.LocaleUtils;
import com.company.product.utils.RenderingUtils;
import com.company.product.utils.serialization.SerializationUtils;
import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Holds only static helpers; its state is limited to the constants below.
 */
public class EventRenderingUtils {

    /**
     * Built from the product's serializer settings and reused for every token parse and
     * custom-info parse in this class.
     */
    private static final Gson gson = SerializationUtils.createGsonSerializer().create();

    /**
     * Limits pre/post action failure text: the system error output is cut to this many characters
     * before formatting, and the formatted message is ellipsized to the same length.
     */
    private static final int MAX_PRE_POST_ACTION_REASON_LENGTH = 255;

    /**
     * Placeholder prefix for escaped rendering: the replacement for the n-th substituted token is
     * stored as this value followed by n, e.g. the third one as this value plus "2". Being only
     * letters and digits, it passes through HTML escaping unchanged and can be found again
     * afterwards.
     */
    private static final String REPLACEMENT_TOKEN = "2C90509E79F55B030179F55B03A80000";
    
    /**
     * Literal marker that convertToHyperLink checks for; this check is case-sensitive even though
     * the pattern below ignores case.
     */
    private static final String A_TAG_HTML = "<a href";
    
    /**
     * Case-insensitive anchor pattern: group 1 is the href value between the quotes, and group 2
     * is the link text, matched lazily up to the first closing tag.
     */
    private static final String HTML_A_TAG_PATTERN = "(?i)<a href=\"([^>]+)\">(.+?)</a>";

    /**
     * With escapeHtml true, all literal text and token values come out HTML-escaped, and only the
     * markup generated from templates or bold tokens stays raw.
     */
    public static String renderEventText(final String text, final Object eventObject, final boolean escapeHtml) {
        return replaceEventTokens(text, eventObject, escapeHtml);
    }

    /**
     * Each recognized token is substituted in place. Unknown token types leave the token text
     * untouched, and it is escaped with the rest of the text when escapeHtml is set.
     */
    private static String replaceEventTokens(String text, final Object eventObject, final boolean escapeHtml) {

        // Matches tokens such as { type: "boldtext", text: "x" }: group 1 captures the type value.
        // After that value there must be at least one character other than '}', then a closing
        // quote, optional spaces and '}'. A value that itself contains '}' therefore ends the
        // match early.
        final Pattern tokenPattern = Pattern.compile("\\{\\s*?type:\\s*?\"(.+?)\"[^\\}]+\"\\s*?\\}");
        // The matcher keeps reading the original string, so reassigning text in the loop does not
        // change which tokens are found, and m.group() still returns the token as it was written.
        final Matcher m = tokenPattern.matcher(text);

        // List to hold replacements
        final List<String> replacementList = escapeHtml ? new ArrayList<>() : null;
        // Counter to hold index of replacement
        int counter = 0;

        // Tokens are handled in the order they appear; replacement stays null for any type not
        // listed below.
        while (m.find()) {
            final String type = m.group(1);
            String replacement = null;
            // Type names are compared ignoring case against the EVENT_TOKEN values.
            if (CommonConstants.EVENT_TOKEN.HELPLINK.getValue().equalsIgnoreCase(type)) {
                replacement = Lang.get("services.event.help.link");
            } else if (CommonConstants.EVENT_TOKEN.WEBLINK.getValue().equalsIgnoreCase(type)) {
                // The token is made JSON-safe before parsing, so that backslashes and quotes
                // inside its text value do not break the parse.
                final WebLink webLink = gson.fromJson(escapeJson(m.group()), WebLink.class);
                // URL and text are escaped one by one here, because this result is put back only
                // after the whole text has been escaped.
                replacement = Lang.get("services.event.link.template",
                        escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(webLink.getUrl()) : webLink.getUrl(),
                        escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(webLink.getText()) : webLink.getText());
            } else if (CommonConstants.EVENT_TOKEN.HELPCENTER.getValue().equalsIgnoreCase(type)) {
                final HelpCenterLink helpCenterLink = gson.fromJson(escapeJson(m.group()), HelpCenterLink.class);
                // The help center base URL and the token's relative URL are joined with no
                // separator, so the token value must carry any slash that is needed.
                final String url = VersionService.getProductVersion().getHelpCenterUrl() + helpCenterLink.getUrl();
                replacement = Lang.get("services.event.link.template",
                        escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(url) : url,
                        escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(helpCenterLink.getText()) : helpCenterLink.getText());
            } else if (CommonConstants.EVENT_TOKEN.KNOWLEDGEBASE.getValue().equalsIgnoreCase(type)) {
                final KnowledgeBaseLink knowledgeBaseLink = gson.fromJson(escapeJson(m.group()), KnowledgeBaseLink.class);
                // Built the same way as the help center link, but on the knowledge base base URL.
                final String url = VersionService.getProductVersion().getKnowledgeBaseUrl() + knowledgeBaseLink.getUrl();
                replacement = Lang.get("services.event.link.template",
                        escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(url) : url,
                        escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(knowledgeBaseLink.getText()) : knowledgeBaseLink.getText());
            } else if (CommonConstants.EVENT_TOKEN.MORELINK.getValue().equalsIgnoreCase(type)) {
                // The table is framed by blank lines (two CRLF pairs on each side) so that it
                // starts and ends on lines of its own. The renderers escape the individual fields
                // themselves.
                replacement = "\r\n\r\n" + renderMoreLink(eventObject, escapeHtml) + "\r\n\r\n";
            } else if (CommonConstants.EVENT_TOKEN.RELDAYS.getValue().equalsIgnoreCase(type)) {
                final RelDays relDays = gson.fromJson(escapeJson(m.group()), RelDays.class);
                // The token text must be epoch milliseconds as a decimal string; anything else
                // makes Long.valueOf throw a NumberFormatException.
                replacement = com.company.product.utils.RenderingUtils.dateStrShortRelated(new DateTime(Long.valueOf(relDays.getText())));
            } else if (CommonConstants.EVENT_TOKEN.ITEMLINK.getValue().equalsIgnoreCase(type)) {
                final ItemLink itemLink = gson.fromJson(escapeJson(m.group()), ItemLink.class);
                // An item link is reduced to its text alone; no link markup is produced.
                replacement = escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(itemLink.getText()) : itemLink.getText();
            } else if (CommonConstants.EVENT_TOKEN.ACTIONLINK.getValue().equalsIgnoreCase(type)) {
                final ActionLink actionLink = gson.fromJson(escapeJson(m.group()), ActionLink.class);
                // An action link is rendered as its text only, just like an item link.
                replacement = escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(actionLink.getText()) : actionLink.getText();
            } else if (CommonConstants.EVENT_TOKEN.TIMESTAMP.getValue().equalsIgnoreCase(type)) {
                final Timestamp timestamp = gson.fromJson(escapeJson(m.group()), Timestamp.class);

                // The timestamp text goes straight to the Joda DateTime constructor. The format
                // name is resolved by getTimestampFormatByName, which throws for names it does not
                // know.
                replacement = RenderingUtils.prettyDate(new DateTime(timestamp.getText()), getTimestampFormatByName(timestamp.getFormat()));
            } else if (CommonConstants.EVENT_TOKEN.BOLDTEXT.getValue().equalsIgnoreCase(type)) {
                final BoldText boldText = gson.fromJson(escapeJson(m.group()), BoldText.class);
                // The tags go around the text; since this replacement is restored after whole-text
                // escaping, the tags stay as real markup, and only the inner text is escaped.
                replacement = escapeHtml ? ("<b>" + com.company.product.services.i18n.RenderingUtils.escapeHtml(boldText.getText()) + "</b>") : ("<b>" + boldText.getText() + "</b>");
            }
            if (replacement != null) {
                if (escapeHtml) {
                    // Replace the token with an indexed placeholder, restored after escaping
                    text = text.replace(m.group(), REPLACEMENT_TOKEN + counter++);
                    replacementList.add(replacement);
                } else {
                    // Without escaping, the rendered value replaces the token directly.
                    text = text.replace(m.group(), replacement);
                }
            }
        }
        // Escaping runs only after every recognized token has become a placeholder, so the escaped
        // text contains only the original literal text.
        if (escapeHtml) {
            // Escaping the whole text
            text = com.company.product.services.i18n.RenderingUtils.escapeHtml(text);
            // Replace the rendered replacement
            for (int i = 0; i < counter; i++) {
                // Placeholders are restored in index order, from 0 to counter minus 1, each with
                // the replacement stored at that index.
                String replacement = replacementList.get(i);
                text = text.replace(REPLACEMENT_TOKEN + i, replacement);
            }
        }
        return text;
    }
    
    /**
     * Keeps the text before the first anchor and appends the first anchor, rewritten into the
     * localized CSV link format with the URL and then the text. Anything after that anchor is
     * dropped. A null message throws at contains.
     */
    public static String convertToHyperLink(String errorMessage) {
        if (!errorMessage.contains(A_TAG_HTML)) {
            return errorMessage;
        }    
        // split takes a regex, but the marker has no special characters, so this is the prefix
        // before the first anchor; it is empty when the message starts with one.
        final String error = errorMessage.split(A_TAG_HTML)[0];
        final Pattern p = Pattern.compile(HTML_A_TAG_PATTERN);
        final Matcher m = p.matcher(errorMessage);
        String hyperLink = null;
        if (m.find()) {
            final String url = m.group(1);
            final String text = m.group(2);
            // The URL is passed as the template's first argument and the link text as its second.
            hyperLink = Lang.get("services.event.link.template.csv.format", url, text);
        }
        // If the marker is present but the pattern does not match, e.g. when the href uses single
        // quotes, the message is returned unchanged.
        return hyperLink == null ? errorMessage : error.concat(hyperLink);
    }

    /**
     * Backslashes are doubled before any quote escaping. Reversed, the backslashes added in front
     * of quotes would be doubled too. Example: a\b becomes a\\b, which the JSON parser reads back
     * as a\b.
     */
    private static String escapeJson(String text) {

        if (StringUtils.isEmpty(text)) {
            return text;
        }

        text = text.replace("\\", "\\\\");
        return escapeTextDoubleQuotes(text);
    }

    /**
     * Only a text value written exactly as , text: "..." " } is recognized. Example: , text: "say
     * "hi"" } gives the content say "hi", which is rewritten to say \"hi\" so the JSON stays
     * well-formed.
     */
    private static String escapeTextDoubleQuotes(String text) {

        // Check whether the string has text
        final String startText = ", text: \"";
        final String endText = "\" }";
        if (text.contains(startText)) {

            // This span is only searched when startText is present; the array is null when no
            // end marker follows it.
            final String[] contents = StringUtils.substringsBetween(text, startText, endText);
            // Only the first span between the markers is used.
            final String content = contents == null ? null : contents[0];

            if (!StringUtils.isEmpty(content) && content.contains("\"")) {
                // String.replace rewrites every occurrence of the content in the token, not only
                // the one inside the text value.
                return text.replace(content, content.replace("\"", "\\\""));
            }
        }
        return text;
    }

    /**
     * Stored Event and DigestEvent records carry a name and the raw custom info bytes, which are
     * decoded as UTF-8 and dispatched by name. Any other object is treated as a live alarm and
     * dispatched by its class.
     */
    private static String renderMoreLink(final Object eventObject, final boolean escapeHtml) {

        String text;

        if (eventObject instanceof Event) {
            final Event event = (Event) eventObject;
            final String customInfo = event.getCustomInfo() == null ? null : new String(event.getCustomInfo(), StandardCharsets.UTF_8);
            text = renderMoreLinkForEvent(event.getName(), customInfo, escapeHtml);
        } else if (eventObject instanceof DigestEvent) {
            final DigestEvent event = (DigestEvent) eventObject;
            final String name = event.getName();
            final String customInfo = event.getCustomInfo() == null ? null : new String(event.getCustomInfo(), StandardCharsets.UTF_8);
            text = renderMoreLinkForEvent(name, customInfo, escapeHtml);
        } else {
            text = renderMoreLinkForEventObject(eventObject, escapeHtml);
        }

        // The More link default text is returned when nothing could be rendered
        // from the custom info.
        return text == null ? Lang.get("services.event.more.link") : text;
    }

    /**
     * Returns null when the class is not recognized, or when a site recovery alarm has no custom
     * info; renderMoreLink then falls back to the default more-link text.
     */
    private static String renderMoreLinkForEventObject(final Object event, final boolean escapeHtml) {

        String text = null;

        if (event instanceof NoTransportersAvailableAlarm) {
            final List<Verdict> verdicts = ((NoTransportersAvailableAlarm) event).getVerdicts();
            text = renderTransporterListVerdicts(verdicts, escapeHtml);
        } else if (event instanceof NoTransporterToHostConnectionsAlarm) {
            final List<Verdict> verdicts = ((NoTransporterToHostConnectionsAlarm) event).getVerdicts();
            text = renderHostListVerdicts(verdicts, escapeHtml);
        } else if (event instanceof NoTransporterToHostConnectionAlarm) {
            final List<Verdict> verdicts = ((NoTransporterToHostConnectionAlarm) event).getVerdicts();
            text = renderHostListVerdicts(verdicts, escapeHtml);
        } else if (event instanceof NoTransporterToTransporterConnectionAlarm) {
            final List<Verdict> verdicts = ((NoTransporterToTransporterConnectionAlarm) event).getVerdicts();
            text = renderTransporterToTransporterVerdicts(verdicts, escapeHtml);
        } else if (event instanceof NoTransportersAvailableForVmAlarm) {
            final List<Verdict> verdicts = ((NoTransportersAvailableForVmAlarm) event).getVerdicts();
            text = renderTransporterListVerdicts(verdicts, escapeHtml);
        } else if (event instanceof JobActionFailureSkippedAlarm || event instanceof JobPreActionFailedAlarm || event instanceof JobPostActionFailedAlarm) {
            // The cast requires all three alarm classes to be AbstractJobActionFailureEvent
            // subclasses; otherwise it would throw a ClassCastException.
            text = renderPrePostActionFailure(((AbstractJobActionFailureEvent) event).getCustomInfoHolder(), escapeHtml);
        } else if (event instanceof AlarmSr4 || event instanceof AlarmSr5 || event instanceof AlarmSr7
                || event instanceof AlarmSr10 || event instanceof AlarmSr13 || event instanceof AlarmSr14) {

            // The site recovery custom info is stored as bytes, so it is decoded as UTF-8 and then
            // parsed as JSON into the shared Custom holder.
            final String customInfo = ((AbstractSiteRecoveryMoreLinkEvent) event).getCustomInfo() == null
                    ? null
                    : new String(((AbstractSiteRecoveryMoreLinkEvent) event).getCustomInfo(), StandardCharsets.UTF_8);

            if (customInfo != null) {
                final AbstractSiteRecoveryMoreLinkEvent.Custom custom = gson.fromJson(customInfo, AbstractSiteRecoveryMoreLinkEvent.Custom.class);

                text = renderSiteRecoveryVerdicts(custom.getType(), custom.getVerdicts(), escapeHtml);
            }
        }

        return text;
    }

    /**
     * Each event name here maps to the same renderer its live alarm class uses in
     * renderMoreLinkForEventObject. Names are compared ignoring case. A null customInfo or an
     * unlisted name yields null.
     */
    private static String renderMoreLinkForEvent(final String name, final String customInfo, final boolean escapeHtml) {

        String text = null;

        if (customInfo != null) {

            if ("joex18".equalsIgnoreCase(name)) {
                final NoTransportersAvailableAlarm.Custom custom = gson.fromJson(customInfo, NoTransportersAvailableAlarm.Custom.class);
                text = renderTransporterListVerdicts(custom.getVerdicts(), escapeHtml);
            } else if ("joex19".equalsIgnoreCase(name)) {
                final NoTransporterToHostConnectionsAlarm.Custom custom = gson
                        .fromJson(customInfo, NoTransporterToHostConnectionsAlarm.Custom.class);
                text = renderHostListVerdicts(custom.getVerdicts(), escapeHtml);
            } else if ("joex22".equalsIgnoreCase(name)) {
                final NoTransporterToHostConnectionAlarm.Custom custom = gson.fromJson(customInfo, NoTransporterToHostConnectionAlarm.Custom.class);
                text = renderHostListVerdicts(custom.getVerdicts(), escapeHtml);
            } else if ("joex23".equalsIgnoreCase(name)) {
                final NoTransporterToTransporterConnectionAlarm.Custom custom = gson
                        .fromJson(customInfo, NoTransporterToTransporterConnectionAlarm.Custom.class);
                text = renderTransporterToTransporterVerdicts(custom.getVerdicts(), escapeHtml);
            } else if ("joex24".equalsIgnoreCase(name)) {
                final NoTransportersAvailableForVmAlarm.Custom custom = gson.fromJson(customInfo, NoTransportersAvailableForVmAlarm.Custom.class);
                text = renderTransporterListVerdicts(custom.getVerdicts(), escapeHtml);
            } else if ("joex111".equalsIgnoreCase(name) || "joex113".equalsIgnoreCase(name) || "joex115".equalsIgnoreCase(name)) {
                final AbstractJobActionFailureEvent.Custom custom = gson.fromJson(customInfo, AbstractJobActionFailureEvent.Custom.class);
                text = renderPrePostActionFailure(custom, escapeHtml);
            } else if ("error348".equalsIgnoreCase(name) || "error354".equalsIgnoreCase(name) || "mal02".equalsIgnoreCase(name)) {
                // Three names share the scan log renderer; if the custom info is the JSON literal
                // null, Gson returns null, and that case is handled there.
                final ScanDiskResponse.ScanLog scanLog = gson.fromJson(customInfo, ScanDiskResponse.ScanLog.class);
                text = renderScanLogCustom(scanLog, escapeHtml);
            } else if ("error365".equalsIgnoreCase(name)) {
                // The custom info for this name is a single JSON string, which is wrapped in a
                // one-element list to reuse the list renderer.
                final List<String> backupObjects = Collections.singletonList(gson.fromJson(customInfo, String.class));
                text = renderBackupObjectList(backupObjects, escapeHtml);
            } else if ("sr4".equalsIgnoreCase(name) || "sr5".equalsIgnoreCase(name) || "sr7".equalsIgnoreCase(name) || "sr10".equalsIgnoreCase(name)
                    || "sr13".equalsIgnoreCase(name) || "sr14".equalsIgnoreCase(name)) {
                final AbstractSiteRecoveryMoreLinkEvent.Custom custom = gson.fromJson(customInfo, AbstractSiteRecoveryMoreLinkEvent.Custom.class);
                text = renderSiteRecoveryVerdicts(custom.getType(), custom.getVerdicts(), escapeHtml);
            }
        }
        return text;
    }

    /**
     * The default message is used when there is no custom info, or when both reason and system
     * error are null; the && binds before the ||.
     */
    private static String renderPrePostActionFailure(final AbstractJobActionFailureEvent.Custom customInfo, final boolean escapeHtml) {

        if (customInfo == null || customInfo.getReason() == null && customInfo.getSystemErr() == null) {
            return Lang.get("services.event.more.no.pre.post.custom.info");
        }
        // The system error output is cut to 255 characters before escaping; StringUtils.left
        // leaves null as null.
        final String log = StringUtils.left(customInfo.getSystemErr(), MAX_PRE_POST_ACTION_REASON_LENGTH);
        final String result = Lang.get("services.event.more.pre.post.reason",
                RenderingUtils.prettyEmpty(escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(customInfo.getReason()) : customInfo.getReason()),
                RenderingUtils.prettyEmpty(escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(log) : log));

        // Escaping can lengthen the text, so the final message is capped at 255 characters again
        // after formatting.
        return RenderingUtils.ellipsis(result, MAX_PRE_POST_ACTION_REASON_LENGTH);
    }

    /**
     * Lists the target-side (t) host name and address of each verdict. Each column is padded and
     * cut to 40 characters by %-40.40s, so a 45-character name shows only its first 40. Rows end
     * in CRLF, and an ICMP note follows a blank line. Addresses are not escaped.
     */
    private static String renderHostListVerdicts(final List<Verdict> verdicts, final boolean escapeHtml) {

        if (verdicts == null || verdicts.isEmpty()) {
            return Lang.get("services.event.more.NO_TRANSPORTERS");
        }

        // The initial capacity of 30 is only a sizing hint; the builder grows as needed.
        final StringBuilder result = new StringBuilder(30);
        final String format = "%-40.40s| %-40.40s";
        String row = String.format(format, Lang.get("services.event.more.HOST"), Lang.get("services.event.more.ADDRESS"));
        result.append(row).append("\r\n");
        for (final Verdict verdict : verdicts) {
            row = String.format(format, escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(verdict.gettName()) : verdict.gettName(), verdict.gettIp());
            result.append(row).append("\r\n");
        }
        result.append("\r\n").append(Lang.get("services.event.more.ICMP")).append("\r\n");
        return result.toString();
    }

    /**
     * Four columns of 20 characters each: source (s) transporter name and address, then target (t)
     * transporter name and address. Only the two names are escaped.
     */
    private static String renderTransporterToTransporterVerdicts(List<Verdict> verdicts, boolean escapeHtml) {

        if (verdicts == null || verdicts.isEmpty()) {
            return Lang.get("services.event.more.NO_TRANSPORTERS");
        }

        final StringBuilder result = new StringBuilder(30);
        final String format = "%-20.20s| %-20.20s| %-20.20s| %-20.20s";
        String row = String.format(format,
                Lang.get("services.event.more.S_TRANSPORTER"),
                Lang.get("services.event.more.ADDRESSES"),
                Lang.get("services.event.more.T_TRANSPORTER"),
                Lang.get("services.event.more.ADDRESSES"));
        result.append(row).append("\r\n");
        for (final Verdict verdict : verdicts) {
            row = String.format(format,
                    escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(verdict.getsName()) : verdict.getsName(),
                    verdict.getsIp(),
                    escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(verdict.gettName()) : verdict.gettName(),
                    verdict.gettIp());
            result.append(row).append("\r\n");
        }
        result.append("\r\n").append(Lang.get("services.event.more.ICMP")).append("\r\n");
        return result.toString();
    }

    /**
     * Uses the source-side (s) name and address of each verdict, in the same 40-character
     * two-column layout as the host table.
     */
    private static String renderTransporterListVerdicts(final List<Verdict> verdicts, final boolean escapeHtml) {

        if (verdicts == null || verdicts.isEmpty()) {
            return Lang.get("services.event.more.NO_TRANSPORTERS");
        }

        final StringBuilder result = new StringBuilder(30);
        final String format = "%-40.40s| %-40.40s";
        String row = String.format(format, Lang.get("services.event.more.TRANSPORTER"), Lang.get("services.event.more.ADDRESS"));

        result.append(row).append("\r\n");
        for (final Verdict verdict : verdicts) {
            row = String.format(format, escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(verdict.getsName()) : verdict.getsName(), verdict.getsIp());
            result.append(row).append("\r\n");
        }
        result.append("\r\n").append(Lang.get("services.event.more.ICMP")).append("\r\n");
        return result.toString();
    }

    /**
     * The first header cell is the custom type string itself, neither localized nor escaped. Names
     * and reasons are escaped, and unlike the transporter tables, no ICMP note is appended.
     */
    private static String renderSiteRecoveryVerdicts(final String type,
                                                     final List<RunSiteRecoveryActionResponse.Verdict> verdicts, final boolean escapeHtml) {

        if (verdicts == null || verdicts.isEmpty()) {
            return Lang.get("services.event.more.empty");
        }
        final StringBuilder result = new StringBuilder(30);
        final String format = "%-40.40s| %-40.40s";
        String row = String.format(format, type, Lang.get("services.event.more.error"));
        result.append(row).append("\r\n");
        for (final RunSiteRecoveryActionResponse.Verdict verdict : verdicts) {
            row = String.format(format, escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(verdict.getName()) : verdict.getName(), escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(verdict.getReason()) : verdict.getReason());
            result.append(row).append("\r\n");
        }
        return result.toString();
    }

    /**
     * A single padded column headed by the localized backup object label, with one row per name.
     */
    private static String renderBackupObjectList(final List<String> backupObjectNames, final boolean escapeHtml) {

        if (backupObjectNames == null || backupObjectNames.isEmpty()) {
            return Lang.get("services.event.more.NO_BACKUP_OBJECTS");
        }

        final StringBuilder result = new StringBuilder(30);
        final String format = "%-40.40s";
        String row = String.format(format, Lang.get("services.event.more.BACKUP_OBJECT"));
        result.append(row).append("\r\n");
        for (final String backupObjectName : backupObjectNames) {
            row = String.format(format, escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(backupObjectName) : backupObjectName);
            result.append(row).append("\r\n");
        }
        return result.toString();
    }

    /**
     * Unlike the other renderers, this one separates its lines with <br/> even when escapeHtml is
     * false. The value column is padded but never truncated, because the format has no precision.
     */
    private static String renderScanLogCustom(final ScanDiskResponse.ScanLog scanLog, final boolean escapeHtml) {
        if (scanLog == null) {
            return Lang.get("services.event.more.empty");
        }

        final StringBuilder result = new StringBuilder(30);
        final String format = "%s: %-40s";

        final String scanServerName = scanLog.getScanServerName();
        final String avName = scanLog.getAntivirusName();
        final String scanLogPath = scanLog.getScanLogPath();
        // The infected file list must be non-null, since its size is read even when the log path
        // is shown instead.
        final int numberOfInfectedFiles = scanLog.getInfectedFiles().size();

        result.append("<br/>");
        String scanServerInfo = String.format(format, Lang.get("services.event.more.scanserver"), escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(scanServerName) : scanServerName);
        result.append(scanServerInfo).append("<br/>");
        String antivirusInfo = String.format(format, Lang.get("services.event.more.antivirus"), escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(avName) : avName);
        result.append(antivirusInfo).append("<br/>");
        // The third line shows the scan log path when one is set, and otherwise the infected file
        // count; e.g. a null path and three infected files give the infected-files label and 3.
        String otherInfo = String.format(format, scanLogPath != null ? Lang.get("services.event.more.scan.log.path") : Lang.get("services.event.more.infected.files"), scanLogPath != null ? (escapeHtml ? com.company.product.services.i18n.RenderingUtils.escapeHtml(scanLogPath) : scanLogPath) : numberOfInfectedFiles);
        result.append(otherInfo).append("<br/>");

        return result.toString();
    }

    /**
     * Delegates to ConditionDescriptor to render the title.
     */
    public static String getConditionTitle(final Hierarchical.CONDITION condition) {
        return ConditionDescriptor.render(condition);
    }
    
    /**
     * Maps a DATE_FORMAT constant name to the locale's timestamp pattern. valueOf is
     * case-sensitive, throws IllegalArgumentException for unknown names and a NullPointerException
     * for null.
     */
    private static String getTimestampFormatByName(final String format) {
        final CommonConstants.DATE_FORMAT dateFormat = CommonConstants.DATE_FORMAT.valueOf(format);
        switch (dateFormat) {
        case FORMAT1:
            return LocaleUtils.getTimestampFormat1();
        case FORMAT2:
            return LocaleUtils.getTimestampFormat2();
        case FORMAT3:
            return LocaleUtils.getTimestampFormat3();
        case FORMAT4:
            return LocaleUtils.getTimestampFormat4();
        case FORMAT5:
            return LocaleUtils.getTimestampFormat5();
        case FORMAT6:
            return LocaleUtils.getTimestampFormat6();
        case FORMAT7:
            return LocaleUtils.getTimestampFormat7();
        case FORMAT8:
            return LocaleUtils.getTimestampFormat8();
        case FORMAT9:
            return LocaleUtils.getTimestampFormat9();    
        case FORMAT10:
            return LocaleUtils.getTimestampFormat10();
        case FORMAT11:
            return LocaleUtils.getTimestampFormat11();    
        default:
            // Reached only for a DATE_FORMAT constant that has no case above.
            throw new RuntimeException(format + " date format is not supported");
        }
        
    }
}
