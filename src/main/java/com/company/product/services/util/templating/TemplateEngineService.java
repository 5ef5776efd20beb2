package com.company.product.services.util.templating;

import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.springframework.stereotype.Service;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.context.IContext;
import org.thymeleaf.templatemode.TemplateMode;
import org.thymeleaf.templateresolver.FileTemplateResolver;

/**
 * Renders the HTML templates kept under {@link #TEMPLATES_PATH} (a template is named without its
 * folder and its ".html" suffix).
 */
@Service
public class TemplateEngineService {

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
    }

    public void process(String templateName, IContext context, Writer writer) {
        templateEngine.process(templateName, context, writer);
    }

    public String process(String templateName, IContext context) {
        StringWriter writer = new StringWriter();
        process(templateName, context, writer);
        return writer.toString();
    }
}
