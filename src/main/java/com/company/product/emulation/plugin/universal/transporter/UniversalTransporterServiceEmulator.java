/*
 * Answers every transporter-service call locally with fixed or randomly chosen data instead of
 * contacting a real host. probeTransporter enables every capability flag it sets, looks up a BIOS
 * id for the probed host with a fallback, waits, and returns a newly generated root certificate.
 * Log and metadata collection write one line of text into the caller's stream and then close it.
 * probeHosts reports each host as available with a random fitness, collectHostInfo serializes a
 * random hardware description, and the command, indexing and upload calls only print to standard
 * output.
 */
package com.company.product.emulation.plugin.universal.transporter;

import com.company.product.api.plugin.factory.services.LogService;
import com.company.product.api.plugin.factory.services.localization.LocalizationService;
import com.company.product.api.plugin.factory.services.metadata.ProductMetadataService;
import com.company.product.api.plugin.features.flr.call.FlrCopyFileFromTransporterToVmAgentRequest;
import com.company.product.api.plugin.features.flr.model.FlrFile;
import com.company.product.api.plugin.features.flr.model.FlrFolder;
import com.company.product.api.plugin.features.indexing.call.IndexFilesRequest;
import com.company.product.api.plugin.features.transporter.TransporterService;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectFileLevelInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectHostInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoRequest;
import com.company.product.api.plugin.features.transporter.call.CollectNasInfoResponse;
import com.company.product.api.plugin.features.transporter.call.CollectTransporterFilesRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandRequest;
import com.company.product.api.plugin.features.transporter.call.ExecuteCommandResponse;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterRequest;
import com.company.product.api.plugin.features.transporter.call.ProbeTransporterResponse;
import com.company.product.api.plugin.features.transporter.call.UploadFileRequest;
import com.company.product.api.plugin.features.transporter.model.AvailabilityInfo;
import com.company.product.api.plugin.features.transporter.model.CapabilityInfo;
import com.company.product.api.plugin.features.transporter.model.ProbeHostsResponse;
import com.company.product.api.plugin.features.transporter.model.ProbeHostsResponseImpl;
import com.company.product.api.plugin.features.transporter.model.TransporterHostInfo;
import com.company.product.api.plugin.misc.GenericException;
import com.company.product.api.plugin.misc.HostInfo;
import com.company.product.services.util.version.VersionService;
import com.company.product.utils.CollectionUtils;
import com.company.product.utils.Utils;
import com.company.product.utils.certificate.CertificateUtils;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.security.auth.x500.X500PrivateCredential;

/**
 * No mutable state is shared between calls: each method builds its answer from its arguments, the
 * static map and fresh random values, so the calls may come in any order.
 */
public class UniversalTransporterServiceEmulator implements TransporterService {
    private final LogService ls;
    private final ProductMetadataService pms;
    private final LocalizationService locs;

    /**
     * Keyed by the exact host string from the request, so a host given in any other form, such as
     * a name instead of the listed form, misses and gets the default at the fallback below.
     */
    private final static Map<String, String> IP_TO_BIOS_UUID_MAP = CollectionUtils.map(
            "172.16.208.1", "4207-2370-8688-5935-9045-8584-86",
            "172.16.208.2", "1374-7622-2428-8662-8073-1319-68",
            "172.16.208.3", "1597-1389-2139-1218-6077-7862-21",
            "172.16.208.5", "423b2800-9a47-7fcd-c52b-814535f0b989"
    );

    public UniversalTransporterServiceEmulator(final LogService ls,
                                               final ProductMetadataService pms,
                                               final LocalizationService locs) {
        this.ls = ls;
        this.pms = pms;
        this.locs = locs;
    }


    @Override
    public ProbeTransporterResponse probeTransporter(ProbeTransporterRequest request) throws GenericException {
        CapabilityInfo capabilityInfo = new CapabilityInfo();
        capabilityInfo
                .setOs("Linux")
                .setVmwarevSphereSupport(true)
                .setVmwarevSpherePre55Support(true)
                .setMsHypervSupport(true)
                .setNutanixSupport(true)
                .setAwsEc2Support(true)
                .setRepositoryManagementSupport(true)
                .setCifsShareSupport(true)
                .setNfsShareSupport(true)
                .setRepositoryEncryptionSupport(true)
                .setAwsS3Support(true)
                .setWindowsGuestsRecoverySupport(true)
                .setLinuxGuestsRecoverySupport(true)
                .setFlashVmBootSupport(true)
                .setSaaSRepositorySupport(true)
                .setOlrSupport(true);

        // request.getTransporter() must be non-null, since its host is read here and again when
        // building the response.
        String biosUuid = IP_TO_BIOS_UUID_MAP.get(request.getTransporter().getHost());
        // Covers both a host missing from the map and an empty mapped value.
        if(null == biosUuid || biosUuid.isEmpty()) {
            biosUuid = "2C90509E575659080157565908F40000";
        }

        // Every probe pays this delay before answering, so callers that probe several transporters
        // one after another wait once per call.
        Utils.sleepPeacefully(1000);

        final X500PrivateCredential creds;
        try {
            // A new credential is generated on each call, so two probes of the same host return
            // different certificates; the checked GeneralSecurityException is wrapped because the
            // interface only declares GenericException.
            creds = CertificateUtils.createRootCredential("CN=tr", "CN=Vendor", "alias");
        } catch (GeneralSecurityException e) {
            throw new GenericException(e);
        }

        // The first argument is the host string followed by a fixed suffix, so host "h1" yields
        // "h1UUID8A9E…"; the version comes from VersionService and the certificate from the
        // credential created above.
        return new ProbeTransporterResponse(request.getTransporter().getHost() + "UUID8A9E9EF13DA1CCB5013DA28E163F0002",
                true,
                null,
                biosUuid,
                VersionService.getProductVersion().getVersion(),
                "8A9E9EF13DA1CCB5013DA28EA08D0003",
                capabilityInfo,
                creds.getCertificate(),
                null);
    }

    @Override
    public void collectTransporterLogs(CollectTransporterFilesRequest request) throws GenericException {
        // Try-with-resources closes the caller's stream once the text is written, so the caller
        // cannot append to it afterwards; any failure, including I/O errors or a missing
        // transporter host, surfaces as GenericException.
        try (final OutputStream stream = request.getStream()) {
            // For a host named "tr1" the stream receives the UTF-8 bytes of "Logs for transporter
            // tr1".
            final String logMessage = "Logs for transporter " + request.getTransporterHost().getName();
            stream.write(logMessage.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new GenericException(e);
        }
    }

    @Override
    public void collectTransporterRepositoryMetadata(CollectTransporterFilesRequest request) throws GenericException {
        // Same write-and-close pattern as collectTransporterLogs, differing only in the text
        // written.
        try (final OutputStream stream = request.getStream()) {
            final String metadataMessage = "Repository metadata for transporter " + request.getTransporterHost().getName();
            stream.write(metadataMessage.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new GenericException(e);
        }
    }

    @Override
    public ProbeHostsResponse probeHosts(final TransporterHostInfo engine, final List<HostInfo> hosts) throws GenericException {
        // Keyed by host string, so duplicate hosts in the list keep only the last entry; an empty
        // list still produces a successful response with an empty map.
        final Map<String, AvailabilityInfo> map = new HashMap<>();
        for (final HostInfo host : hosts) {
            // Each anonymous AvailabilityInfo captures its own loop host, so getAddress and
            // toString report that entry's host.
            map.put(host.getHost(), new AvailabilityInfo() {
                // Drawn once when the entry is created and then fixed: Math.random() lies in [0,
                // 1), so fitness lies in [1, 11); a draw of 0.5 gives 6.0.
                private final Float fitness = 1 + (float) Math.random() * 10;

                @Override
                public boolean isAvailable() {
                    return true;
                }

                @Override
                public String getAddress() {
                    return host.getHost();
                }

                @Override
                public Float getFitness() {
                    return fitness;
                }

                @Override
                public String toString() {
                    // With host "h1" and fitness 6.0 this prints "h1 => 6.0".
                    return host.getHost() + " => " + fitness;
                }
            });
        }

        return new ProbeHostsResponseImpl(true, map);
    }


    @Override
    public ExecuteCommandResponse executeFileIndexing(IndexFilesRequest request) {
        // Prints to standard output rather than through LogService and always reports success with
        // 0, whatever the request holds.
        System.out.println("EMULATOR: executing command on transporter: " + request.toString());
        return ExecuteCommandResponse.success(0);
    }

    @Override
    public ExecuteCommandResponse executeCommand(ExecuteCommandRequest request) throws GenericException {
        // Same as executeFileIndexing: no command runs, and the result is always success with 0.
        System.out.println("EMULATOR: executing command on transporter: " + request.toString());
        return ExecuteCommandResponse.success(0);
    }

    @Override
    public void uploadFile(UploadFileRequest uploadRequest) throws GenericException {
        // No file content is read or sent; only the target path is printed.
        System.out.println("EMULATOR: Upload file: " + uploadRequest.getPath());
    }

    @Override
    public void runPendingTransporterRequest(final TransporterHostInfo transporterHostInfo, final String request) throws GenericException {

    }

    @Override
    public String collectHostInfo(TransporterHostInfo transporter) throws GenericException {
        // A fresh unseeded Random on each call, so repeated calls for the same transporter return
        // different descriptions.
        Random generator = new Random();
        String[] osNames = {"Microsoft Windows", "Ubuntu", "Redhat", "Centos", "Debian", "MacOs"};
        String[] osVersion = {"7", "8", "10", "14.04", "16.04"};
        String[] biosGuids = {"KLZ8711D.86A", "PGQ8710H.86A", "MCH8710H.86A", "RLH8710H.86A", "SIX7910J.86A", "KCH7710H.86A", "BAP6710H.86A", "SOX5820J.86A"};
        Long[] memorySizes = {128L, 512L, 1024L, 2048L, 3072L, 4096L, 8192L, 16384L};
        String[] diskName = {"C", "D", "E", "H"};
        Long[] diskSize = {128L, 512L, 1024L, 2048L, 3072L, 4096L, 8192L, 16384L};
        String[] cpuModels = {"Core", "Pentium", "AMD"};
        String[] macAddress = {"44-45-53-54-4F-53", "E0-D5-5E-06-F0-C4", "40-9B-CD-8C-F1-64"};
        String[] ipAddress = {"192.168.1.2", "192.168.1.3", "192.168.1.4"};
        String[] nicName = {"Media disconnected", "Wifi", "Linksys"};

        // The OS name is fixed while version, BIOS id and memory size are each picked
        // independently; nextInt(length) yields an index from 0 to length - 1, so every pick stays
        // inside its array.
        CollectHostInfoResponse response = new CollectHostInfoResponse()
                .setAvailable(true)
                .setOsName("Microsoft Windows")
                .setOsVersion(osVersion[generator.nextInt(osVersion.length)])
                .setBiosId(biosGuids[generator.nextInt(biosGuids.length)])
                .setMemorySize(memorySizes[generator.nextInt(memorySizes.length)]);

        // Exactly one disk is reported, with a random name and size but a fixed basic type and GPT
        // boot record.
        CollectHostInfoResponse.Disk disk = new CollectHostInfoResponse.Disk()
                .setName(diskName[generator.nextInt(diskName.length)])
                .setSize(diskSize[generator.nextInt(diskSize.length)])
                .setType(CollectHostInfoResponse.Disk.TYPE.BASIC)
                .setBootRecordType("GPT");

        response.setDisks(Collections.singletonList(disk));

        // nextInt(16) gives a core count from 0 to 15 inclusive, so a CPU with zero cores can be
        // reported.
        CollectHostInfoResponse.Cpu cpu = new CollectHostInfoResponse.Cpu()
                .setArchitecture("x86_64")
                .setCoreCount(generator.nextInt(16))
                .setName(cpuModels[generator.nextInt(cpuModels.length)])
                .setUuid(UUID.randomUUID().toString());

        response.setCpus(Collections.singletonList(cpu));

        // Mac, IP and name are chosen independently, so they can combine in any way, and the UUID
        // is new on each call.
        CollectHostInfoResponse.Nic nic = new CollectHostInfoResponse.Nic()
                .setMac(macAddress[generator.nextInt(macAddress.length)])
                .setIp(ipAddress[generator.nextInt(ipAddress.length)])
                .setName(nicName[generator.nextInt(nicName.length)])
                .setUuid(UUID.randomUUID().toString());

        response.setNics(Collections.singletonList(nic));

        // The caller receives the response's toString form rather than the object, so the text
        // format is whatever CollectHostInfoResponse.toString produces.
        return response.toString();
    }

    @Override
    public CollectNasInfoResponse collectNasInfo(CollectNasInfoRequest collectNasInfoRequest) throws GenericException {
        List<FlrFolder> folders = new ArrayList<>();

        // Only a request without a target folder gets the two sample folders (500000 and 100000)
        // and a capacity of 1000000; any non-null target gets an empty folder list and capacity 0,
        // both with result OK.
        if (collectNasInfoRequest.getTargetFolder() == null) {
            FlrFolder folder1 = new FlrFolder("test folder 1", 500000L, 1643897516L, new FlrFile[0]);
            FlrFolder folder2 = new FlrFolder("test folder 2", 100000L, 1643897516L, new FlrFile[0]);
            folders.add(folder1);
            folders.add(folder2);
            return new CollectNasInfoResponse(CollectNasInfoResponse.RESULT.OK).setCapacity(1000000L).setFolders(folders);
        }

        return new CollectNasInfoResponse(CollectNasInfoResponse.RESULT.OK).setCapacity(0L).setFolders(folders);
    }

    @Override
    public void transferFileFromTransporterToVmAgent(FlrCopyFileFromTransporterToVmAgentRequest request) throws GenericException {

    }

    @Override
    public CollectFileLevelInfoResponse collectFileLevelInfo(TransporterHostInfo th, CollectFileLevelInfoRequest request) throws GenericException {
        return null;
    }
}
