/*
 * Wraps one Thymeleaf engine that reads HTML template files in UTF-8 and resolves #{key} messages
 * through Lang. Both process overloads hand the template name, without folder or suffix, to the
 * same engine. The string form only collects what the writer form writes. Caching is off, so each
 * call reads the template file again and edits show at once.
 */
package com.company.product.services.util.templating;

import com.company.product.services.i18n.Lang;

import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Service;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.IContext;
import org.thymeleaf.context.ITemplateContext;
import org.thymeleaf.messageresolver.AbstractMessageResolver;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.FileTemplateResolver;

/**
 * Renders the HTML templates kept under {@link #TEMPLATES_PATH} (a template is named without its
 * folder and its ".html" suffix). A template's messages ({@code #{key}}) are the product's messages.
 */
@Service
public class TemplateEngineService {

    /**
     * This path is relative to the working directory.
     */
    public static final String TEMPLATES_PATH = "tomcat/webapp/default/templates/";
    public static final String TEMPLATE_SUFFIX = ".html";

    private final TemplateEngine templateEngine;

    public TemplateEngineService() {
        FileTemplateResolver resolver = new FileTemplateResolver();
        resolver.setPrefix(TEMPLATES_PATH);
        resolver.setSuffix(TEMPLATE_SUFFIX);
        resolver.setTemplateMode(TemplateMode.HTML);
        resolver.setCharacterEncoding(StandardCharsets.UTF_8.name());
        resolver.setCacheable(false);
        templateEngine = new TemplateEngine();
        templateEngine.setTemplateResolver(resolver);
        templateEngine.setMessageResolver(new AbstractMessageResolver() {
            @Override
            public String resolveMessage(ITemplateContext context, Class<?> origin, String key, Object[] messageParameters) {
                // Null parameters become an empty array before the Lang lookup.
                return Lang.get(key, messageParameters == null ? new Object[0] : messageParameters);
            }

            @Override
            public String createAbsentMessageRepresentation(ITemplateContext context, Class<?> origin, String key, Object[] messageParameters) {
                // Used when resolveMessage gives null, so the bare key appears in the page.
                return key;
            }
        });
    }

    public void process(String templateName, IContext context, Writer writer) {
        templateEngine.process(templateName, context, writer);
    }

    /**
     * Renders into memory and returns the whole output as one string.
     */
    public String process(String templateName, IContext context) {
        StringWriter writer = new StringWriter();
        process(templateName, context, writer);
        return writer.toString();
    }
}
