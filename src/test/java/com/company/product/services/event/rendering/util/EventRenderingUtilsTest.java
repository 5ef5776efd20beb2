package com.company.product.services.event.rendering.util;

import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;

import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class EventRenderingUtilsTest {

    private static Event event(String name, String customInfo) {
        return new Event().setName(name).setCustomInfo(customInfo == null ? null : customInfo.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void tokensAreRenderedAndEscapingSparesOnlyTheRenderedMarkup() {
        String text = "Job <x> failed on { type: \"boldText\", text: \"A&B\" }, see { type: \"weblink\", url: \"http://h/?a=1&b=2\", text: \"docs\" }";

        assertEquals("Job <x> failed on <b>A&B</b>, see " + Lang.get("services.event.link.template", "http://h/?a=1&b=2", "docs"),
                EventRenderingUtils.renderEventText(text, null, false));
        assertEquals("Job &lt;x&gt; failed on <b>A&amp;B</b>, see " + Lang.get("services.event.link.template", "http://h/?a=1&amp;b=2", "docs"),
                EventRenderingUtils.renderEventText(text, null, true));
    }

    @Test
    void quotesInATokenTextSurviveAndUnknownTokensStayAsWritten() {
        assertEquals("Item <b>say \"hi\"</b>",
                EventRenderingUtils.renderEventText("Item { type: \"boldText\", text: \"say \"hi\"\" }", null, false));
        assertEquals("Repeated vm1 and vm1",
                EventRenderingUtils.renderEventText("Repeated { type: \"itemlink\", text: \"vm1\" } and { type: \"itemlink\", text: \"vm1\" }", null, false));
        assertEquals("Odd { type: \"nosuch\", text: \"x\" }",
                EventRenderingUtils.renderEventText("Odd { type: \"nosuch\", text: \"x\" }", null, false));
    }

    @Test
    void theMoreLinkOfAnEventListsTheVerdictsOfItsCustomInfo() {
        String format = "%-40.40s| %-40.40s";
        String table = String.format(format, Lang.get("services.event.more.TRANSPORTER"), Lang.get("services.event.more.ADDRESS")) + "\r\n"
                + String.format(format, "transporter-one", "10.0.0.1") + "\r\n"
                + "\r\n" + Lang.get("services.event.more.ICMP") + "\r\n";
        String more = "Failed. { type: \"morelink\", text: \"More\" }";

        assertEquals("Failed. \r\n\r\n" + table + "\r\n\r\n", EventRenderingUtils.renderEventText(more,
                event("JOEX18", "{\"verdicts\":[{\"sName\":\"transporter-one\",\"sIp\":\"10.0.0.1\"}]}"), false));
        assertEquals("Failed. \r\n\r\n" + Lang.get("services.event.more.NO_TRANSPORTERS") + "\r\n\r\n",
                EventRenderingUtils.renderEventText(more, event("joex18", "{\"verdicts\":[]}"), false));
        assertEquals("Failed. \r\n\r\n" + Lang.get("services.event.more.link") + "\r\n\r\n",
                EventRenderingUtils.renderEventText(more, event("joex18", null), false));
    }

    @Test
    void aPrePostActionFailureIsCappedAtItsMaximumLength() {
        String more = "{ type: \"morelink\", text: \"More\" }";
        String longError = StringUtils.repeat('e', 300);

        String rendered = EventRenderingUtils.renderEventText(more,
                event("joex113", "{\"reason\":\"script failed\",\"systemErr\":\"" + longError + "\"}"), false);
        String expected = Lang.get("services.event.more.pre.post.reason", "script failed", StringUtils.repeat('e', 255));
        assertEquals("\r\n\r\n" + expected.substring(0, 252) + "...\r\n\r\n", rendered);

        assertEquals("\r\n\r\n" + Lang.get("services.event.more.no.pre.post.custom.info") + "\r\n\r\n",
                EventRenderingUtils.renderEventText(more, event("joex113", "{}"), false));
    }

    @Test
    void onlyTheFirstAnchorOfAnErrorIsTurnedIntoALink() {
        assertEquals("Failed. " + Lang.get("services.event.link.template.csv.format", "http://kb/1", "see"),
                EventRenderingUtils.convertToHyperLink("Failed. <a href=\"http://kb/1\">see</a> and <a href=\"http://kb/2\">more</a>"));
        assertEquals("Failed plainly.", EventRenderingUtils.convertToHyperLink("Failed plainly."));
    }
}
