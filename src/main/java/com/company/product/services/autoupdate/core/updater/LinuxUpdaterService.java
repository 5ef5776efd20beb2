/*
 * Supplies the Linux command line: setsid starts sh in a new session, and /dev/null is the
 * installer's input.
 */
package com.company.product.services.autoupdate.core.updater;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Runs the Linux installer with the shell, in a session of its own so that stopping the service
 * does not stop it.
 */
@Service("LinuxUpdaterService")
public class LinuxUpdaterService extends AbstractUpdaterService {

    @Override
    protected List<String> command(File updaterFile) {
        return Arrays.asList("setsid", "sh", updaterFile.getAbsolutePath()); //no_translate
    }

    @Override
    protected File nullDevice() {
        return new File("/dev/null"); //no_translate
    }
}
