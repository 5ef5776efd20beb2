/*
 * Overrides two hooks of AbstractUpdaterService with Windows values: the command line that
 * launches the updater file, and the name of the null device.
 */
package com.company.product.services.autoupdate.core.updater;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Runs the Windows installer detached from this service with {@code cmd /c start}.
 */
@Service("WindowsUpdaterService")
public class WindowsUpdaterService extends AbstractUpdaterService {

    @Override
    protected List<String> command(File updaterFile) {
        // The empty quoted argument fills the window-title slot of start, so the updater path is
        // not read as a title; /b starts the process without opening a new window.
        return Arrays.asList("cmd", "/c", "start", "\"\"", "/b", updaterFile.getAbsolutePath()); //no_translate
    }

    @Override
    protected File nullDevice() {
        return new File("NUL"); //no_translate
    }
}
