/*
 * Renders a template into an HTML report file and, when PDF output is asked for, converts that
 * HTML into a PDF beside it. write checks the source data, then generateReport resolves the target
 * folder and calls createHtmlReportFile to process the template into a UTF-8 file. For PDF output,
 * generateReport passes that file to convertToPdf, which parses it as XML with a builder from
 * createDocumentBuilder and lays it out with the Flying Saucer renderer. Each step deletes the
 * files it made if anything fails and rethrows the failure wrapped in ReportingServiceException.
 */
package com.company.product.services.reporting.core.writer;

import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.i18n.Lang;
import com.company.product.services.reporting.core.ReportingConstants;
import com.company.product.services.reporting.core.ReportingServiceException;
import com.company.product.services.reporting.core.dto.ReportPdfHtmlSourceDataDto;
import com.company.product.services.reporting.core.dto.SourceDataDto;
import com.company.product.services.reporting.core.writer.dto.GeneratedReport;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.templating.TemplateEngineService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.CommonUtils;
import com.company.product.utils.clazz.ClassUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.thymeleaf.context.IContext;
import org.xhtmlrenderer.pdf.ITextFontResolver;
import org.xhtmlrenderer.pdf.ITextRenderer;
import org.xml.sax.InputSource;

@Component
public class PdfHtmlReportWriter implements ReportWriter {
    @Autowired
    protected StorageFolderService storageFolderService;
    @Autowired
    protected TemplateEngineService templateEngineService;

    @Override
    public boolean supports(ReportingConstants.OUTPUT_TYPE outputType) {
        return Objects.equals(outputType, ReportingConstants.OUTPUT_TYPE.PDF) ||
                Objects.equals(outputType, ReportingConstants.OUTPUT_TYPE.HTML);
    }

    @Override
    public GeneratedReport write(String targetPath, String fileName, ReportingConstants.OUTPUT_TYPE outputType, SourceDataDto data) throws ReportingServiceException {
        if (!(data instanceof ReportPdfHtmlSourceDataDto)) {
            throw new FeatureNotSupportedException("unsupported source data type: " + ClassUtils.getSimpleName(data));
        }

        return generateReport(((ReportPdfHtmlSourceDataDto)data).getContext(), ((ReportPdfHtmlSourceDataDto)data).getTemplateName(), targetPath, fileName, outputType);
    }

    @Override
    public void delete(String targetPath, String fileName) {
    }

    /**
     * The HTML file is always produced because the PDF is rendered from it; for PDF output both
     * files are kept and returned.
     */
    private GeneratedReport generateReport(IContext context, String templateName, String targetPath, String fileName, ReportingConstants.OUTPUT_TYPE resultType) throws ReportingServiceException {
        File targetHtml = null, targetPdf = null;

        try {
            File targetDir = storageFolderService.getFolder(targetPath);
            targetHtml = createHtmlReportFile(targetDir, templateName, fileName, context);

            // Any result type other than PDF, HTML included, stops after the HTML step.
            if (ReportingConstants.OUTPUT_TYPE.PDF.equals(resultType)) {
                targetPdf = convertToPdf(targetDir, fileName, targetHtml);
            }

            // The result map holds the HTML entry alone, or PDF and HTML entries when a PDF was
            // made.
            return new GeneratedReport(targetPdf == null ?
                    CollectionUtils.map(ReportingConstants.OUTPUT_TYPE.HTML, targetHtml) :
                    CollectionUtils.map(ReportingConstants.OUTPUT_TYPE.PDF, targetPdf, ReportingConstants.OUTPUT_TYPE.HTML, targetHtml));
        } catch (Throwable t) {
            // Catching Throwable removes partial output on any failure, errors included;
            // deleteQuietly ignores a null file, so a file that was never created is skipped.
            // Failures already wrapped by the helpers get wrapped once more.
            FileUtils.deleteQuietly(targetHtml);
            FileUtils.deleteQuietly(targetPdf);
            throw new ReportingServiceException(t);
        }
    }

    private File convertToPdf(File targetDir, String fileName, File htmlReport) throws ReportingServiceException {
        File targetPdf = null;

        try {
            targetPdf = CommonUtils.createUniqueFile(targetDir, fileName, ".pdf");
            // A null from createUniqueFile stops the conversion with the localized "already
            // exists" message.
            if (targetPdf == null) {
                throw new ReportingServiceException(Lang.get("service.reporting.already.exists"));
            }

            ITextRenderer renderer = new ITextRenderer();
            ITextFontResolver resolver = renderer.getFontResolver();

            // The font is optional: when the classpath resource is missing, the renderer runs with
            // its default fonts. When present, it is registered with Identity-H encoding and
            // embedded in the PDF.
            URL targetFontUrl = getClass().getClassLoader().getResource("fonts/DroidSansFallbackFull-H-01.ttf");
            if (targetFontUrl != null) {
                resolver.addFont(targetFontUrl.toExternalForm(), "Identity-H", true);
            }

            try (InputStream fis = Files.newInputStream(htmlReport.toPath())) {
                // Read as UTF-8 to match the encoding createHtmlReportFile wrote with.
                try (Reader reader = new InputStreamReader(fis, StandardCharsets.UTF_8)) {
                    try (OutputStream os = Files.newOutputStream(targetPdf.toPath())) {
                        // The HTML must be well-formed XML here, since it goes through a DOM
                        // parser and not an HTML parser.
                        DocumentBuilder builder = createDocumentBuilder();
                        // Relative links in the report, such as images or stylesheets, resolve
                        // against this folder, which is taken relative to the process working
                        // directory.
                        renderer.setDocument(builder.parse(new InputSource(reader)), new File("tomcat/webapp/default/templates/").toURI().toURL().toExternalForm());
                        // layout must run before createPDF, which writes the laid-out pages to the
                        // stream.
                        renderer.layout();
                        renderer.createPDF(os);
                    }
                }
            }

            return targetPdf;
        } catch (Throwable t) {
            // Only the PDF is removed here; generateReport removes the HTML.
            FileUtils.deleteQuietly(targetPdf);
            throw new ReportingServiceException(t);
        }
    }

    /**
     * Builds a non-validating, namespace-unaware parser so the report is read without looking up
     * its DTD.
     */
    private DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory fac = DocumentBuilderFactory.newInstance();
        fac.setNamespaceAware(false);
        fac.setValidating(false);
        // These feature names are parser-specific; an implementation that does not know one throws
        // ParserConfigurationException, which ends the conversion.
        fac.setFeature("http://xml.org/sax/features/namespaces", false);
        fac.setFeature("http://xml.org/sax/features/validation", false);
        fac.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
        fac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // no external entities may be resolved while parsing the report
        fac.setFeature("http://xml.org/sax/features/external-general-entities", false);
        fac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        return fac.newDocumentBuilder();
    }

    private File createHtmlReportFile(File targetDir, String templateName, String fileName, IContext context) throws ReportingServiceException {
        File targetHtml = null;

        try {
            
            targetHtml = CommonUtils.createUniqueFile(targetDir, fileName, ".html");
            // Same null handling as for the PDF file, with the same message.
            if (targetHtml == null) {
                throw new ReportingServiceException(Lang.get("service.reporting.already.exists"));
            }

            // Closing the writer flushes the rendered template, so the file is complete when
            // convertToPdf reads it.
            try (FileOutputStream fos = new FileOutputStream(targetHtml)) {
                try (OutputStreamWriter osw = new OutputStreamWriter(fos, StandardCharsets.UTF_8)) {
                    templateEngineService.process(templateName, context, osw);
                }
            }

            return targetHtml;
        } catch (Throwable t) {
            // Deletes the partly written file so a failed template leaves no HTML behind.
            FileUtils.deleteQuietly(targetHtml);
            throw new ReportingServiceException(t);
        }
    }
}
