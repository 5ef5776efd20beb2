/*
 * Serves the traps MIB file as a download through the remoting API. It asks SnmpIntegrationService
 * for the file's URL, builds a display name from the product version, and has DownloadUtils create
 * the matching output file and stream. It then copies the URL's bytes into that stream. Any
 * failure on the way closes the stream and is rethrown wrapped in
 * ExpertSnmpIntegrationManagementException.
 */
package com.company.product.services.util.expert.snmp.facade;

import com.company.product.api.services.util.expert.snmp.ExpertSnmpIntegrationManagement;
import com.company.product.api.services.util.expert.snmp.ExpertSnmpIntegrationManagementException;
import com.company.product.direct.server.rpc.annotations.RemotingApiAction;
import com.company.product.direct.server.rpc.annotations.RemotingApiMethod;
import com.company.product.services.multitenancy.util.DownloadUtils;
import com.company.product.services.util.expert.snmp.core.SnmpIntegrationService;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.LocaleUtils;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;
import java.text.MessageFormat;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
@RemotingApiAction(ExpertSnmpIntegrationManagement.class)
public class ExpertSnmpIntegrationFacade implements ExpertSnmpIntegrationManagement {

    @Autowired
    private SnmpIntegrationService snmpIntegrationService;
    
    /**
     * Per its annotations, only master-tenant callers holding PERMISSION_MANAGE_EXPERT_SETTINGS
     * may call this method. It returns nothing, so the copied file is the only output.
     */
    @Override
    @RemotingApiMethod(skipResponseWrite = true, isMasterTenantAllowed = true, isTenantAllowed = false)
    @Secured("PERMISSION_MANAGE_EXPERT_SETTINGS")
    public void downloadTrapsMib() throws ExpertSnmpIntegrationManagementException {
        // Starts as null so the catch block can close it even when the failure happens before the
        // stream exists, since closeQuietly ignores null.
        OutputStream outputStream = null;
        
        try {
            URL sourceUrl = snmpIntegrationService.getTrapsMibFile();
            // If getCompany() returns "Foo", the name becomes "Foo-traps.mib".
            String displayFileName = MessageFormat.format("{0}-traps.mib", VersionService.getProductVersion().getCompany());
            File outputFile = DownloadUtils.getOutputFile(displayFileName, 0, LocaleUtils.getTimestampFormat4(), null);

            // Gets the same display name, 0 and timestamp format as getOutputFile, so the stream
            // writes to the file just chosen under that name.
            outputStream = DownloadUtils.createOutputStream(outputFile, displayFileName, 0, LocaleUtils.getTimestampFormat4(), "services.flr.file.name");
            
            IOUtils.copy(sourceUrl, outputStream);
        } catch (Throwable t) {
            IOUtils.closeQuietly(outputStream);
            
            throw new ExpertSnmpIntegrationManagementException(t);
        }
    }
}
