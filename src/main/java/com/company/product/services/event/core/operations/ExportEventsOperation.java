/*
 * Writes up to 100,000 events, newest first by their added time, into a CSV file in RFC 4180
 * format. The file is encoded in UTF-8 and starts with a byte order mark, and a localized header
 * row comes first. run opens the file writer and printer, then printHeader and printEvents write
 * through that same printer. Any failure, including a write error raised after iteration, is
 * wrapped in EventServiceException.
 */
package com.company.product.services.event.core.operations;

import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.core.dao.Restriction;
import com.company.product.services.event.core.EventServiceException;
import com.company.product.services.event.core.model.Event;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.DuplicateHeaderMode;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class ExportEventsOperation {

	@Autowired
	protected GenericResolver gr;

	@Autowired
	@Qualifier("AlerterEvent")
	protected Alerter alerter;
	
	/**
	 * 65279 is U+FEFF, the Unicode byte order mark, written as the first character so readers can
	 * recognise the file as UTF-8.
	 */
	private static final char BYTE_ORDER_MARK = 65279;
	private static final int MAX_RESULTS = 100_000;

	
	public void run(File file) throws EventServiceException {
		try {
			CSVFormat format = CSVFormat.RFC4180.builder().setDuplicateHeaderMode(DuplicateHeaderMode.ALLOW_ALL).build();
			// The nested try-with-resources closes the CSV printer before the underlying
			// PrintWriter. Opening the writer creates the file or truncates an existing one.
			try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
				out.write(BYTE_ORDER_MARK);
				try (CSVPrinter printer = new CSVPrinter(out, format)) {
					printHeader(printer);
					printEvents(printer);
				}
			}
		} catch (Throwable t) {
			throw new EventServiceException(t);
		}
	}


	private void printEvents(CSVPrinter printer) {
		// after the first write failure the remaining events are skipped
		boolean[] skipWrite = new boolean[] { false };
		IOException[] writeError = new IOException[1];

		gr.iterateMultipleByAttribute(Event.class, item -> {
			if (skipWrite[0]) {
				return;
			}

			Event event = item;

			Object[] record = new Object[] { 
					event.getId(),
					event.getName(),
					event.getSeverity(),
					event.getType(),
					event.getJobId(),
					event.getJobExecutionId(),
					event.getAdded(), 
					event.getTitle(), 
					event.getDescription() 
			};
			try {
				// The record's columns must stay in the same order as the header in printHeader.
				printer.printRecord(record);
			} catch (IOException e) {
				// The error is logged and rethrown after the iteration, so run fails.
				alerter.error(e);
				writeError[0] = e;
				skipWrite[0] = true;
			}
		}, Restriction.desc("added").max(MAX_RESULTS));
		if (writeError[0] != null) {
			// The first write failure is rethrown unchecked because printEvents declares no
			// checked exceptions. run then wraps it.
			throw new UncheckedIOException(writeError[0]);
		}
	}


	private static void printHeader(CSVPrinter printer) throws IOException {
		Object[] header = new Object[] { 
				Lang.get("services.event.export.id"), 
				Lang.get("services.event.export.name"), 
				Lang.get("services.event.export.severity"), 
				Lang.get("services.event.export.type"), 
				Lang.get("services.event.export.job"),
				Lang.get("services.event.export.job.execution"),
				Lang.get("services.event.export.date"), 
				Lang.get("services.event.export.title"), 
				Lang.get("services.event.export.description") 
		};
		printer.printRecord(header);
	}
	
}
