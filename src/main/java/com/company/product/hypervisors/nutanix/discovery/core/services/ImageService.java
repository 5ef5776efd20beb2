/*
 * Lists and creates disk images on a Nutanix cluster, building a fresh API client from the
 * discovery item for each call. createImage posts an image spec and waits for the returned task to
 * name the new image. For a URL import that is enough; for an upload it then PUTs the file to a
 * separate upload address over its own HTTP client and waits for a second task. It finally reads
 * the image back to fill the response. Every failure leaves as a NutanixDiscoveryServiceException,
 * with a localized message where the cause is known.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services;

import com.company.product.hypervisors.nutanix.discovery.core.exception.NutanixDiscoveryServiceException;
import com.company.product.hypervisors.nutanix.discovery.core.model.NutanixDiscoveryItem;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateImageRequest;
import com.company.product.hypervisors.nutanix.discovery.core.services.call.CreateImageResponse;
import com.company.product.hypervisors.nutanix.util.NutanixUtils;
import com.company.product.services.core.dao.GenericResolver;
import com.company.product.services.i18n.Lang;
import com.company.product.services.util.logging.Alerter;

import io.swagger.client.model.CreateDtoAcropolisReturnValueDTOTaskIdDTO;
import io.swagger.client.model.GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt;
import io.swagger.client.model.GetDtoAcropolisImageInfoDTO;
import io.swagger.client.model.GetDtoErgonTaskDTO;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Base64;

import javax.net.ssl.SSLContext;

import nutanix.v2.ApiClient2;

import org.apache.http.HttpHeaders;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * The disk images of a Nutanix cluster: listing them, and creating one either from a local file,
 * which is uploaded, or from a URL, which the cluster fetches itself.
 */
@Service
public class ImageService {

    private static final String DISK_IMAGE = "DISK_IMAGE";
    /**
     * Socket timeout for the upload: 3,600,000 ms is one hour. Large files may take a long time
     * between packets while the cluster stores them.
     */
    private static final int UPLOAD_TIMEOUT = 3_600_000;
    /**
     * Sixty seconds to connect and to obtain a pooled connection.
     */
    private static final int CONNECT_TIMEOUT = 60_000;

    @Autowired
    private GenericResolver gr;

    @Autowired
    @Qualifier("AlerterDiscovery")
    private Alerter alerter;

    public GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt getImages(NutanixDiscoveryItem discoveryItem)
            throws NutanixDiscoveryServiceException {
        try {
            // Each call builds a new client from the item's connection details; nothing is cached
            // between calls.
            ApiClient2 apiClient = NutanixUtils.createApiClient(discoveryItem);
            return apiClient.invokeAPI("GET", "/images", null, null, GetBaseEntityCollectionltgetDtoAcropolisImageInfoDTOgt.class);
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    /**
     * Creates the image and waits until the cluster has it. An upload creates an empty image and
     * sends the file into it; otherwise the cluster imports the disk from the URL.
     */
    public CreateImageResponse createImage(CreateImageRequest request) throws NutanixDiscoveryServiceException {
        try {
            // The request's item is reattached before its host, port and credentials are read,
            // both here and later in upload.
            NutanixDiscoveryItem di = gr.reattach(request.getDiscoveryItem());
            ApiClient2 apiClient = NutanixUtils.createApiClient(di);
            alerter.l7info("nutanix.services.image.create", request.getImageName(), request.isUploadFile());

            ImageCreateSpec spec = new ImageCreateSpec();
            spec.name = request.getImageName();
            spec.annotation = request.getDescription();
            spec.imageType = DISK_IMAGE;
            // The import spec is set only for a URL import. An upload posts a spec with no source,
            // which creates an empty image that the file is later sent into.
            if (!request.isUploadFile()) {
                spec.imageImportSpec = new ImageImportSpec();
                spec.imageImportSpec.storageContainerUuid = request.getStorageContainerUuid();
                spec.imageImportSpec.url = request.getDiskUrl();
                spec.imageImportSpec.checksumType = checksumType(request.getDiskChecksum());
                // The checksum is sent only when its length maps to a known type. Example: a 64
                // character value yields a null type, so neither the type nor the checksum is
                // sent.
                spec.imageImportSpec.checksum = spec.imageImportSpec.checksumType == null ? null : request.getDiskChecksum();
            }
            CreateDtoAcropolisReturnValueDTOTaskIdDTO created = apiClient.invokeAPI("POST", "/images", null, spec,
                    CreateDtoAcropolisReturnValueDTOTaskIdDTO.class);
            // The POST only returns a task. The image uuid is known only after that task finishes,
            // so the upload cannot start earlier.
            String imageUuid = waitForEntity(created, request, apiClient);

            if (request.isUploadFile()) {
                String taskUuid = upload(di, imageUuid, request.getStorageContainerUuid(), request.getImageFile());
                // The upload task is awaited with the same progress listener, so callers see both
                // waits on one listener. Any status other than SUCCEEDED fails the whole creation.
                GetDtoErgonTaskDTO task = NutanixUtils.waitForTask(taskUuid, request.getProgressListener(), apiClient);
                if (task.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED) {
                    throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.image.upload.fail", NutanixUtils.getTaskFailReason(task)));
                }
            }

            // The image is read back after both tasks so the response carries the disk id,
            // container and size the cluster assigned.
            GetDtoAcropolisImageInfoDTO image = apiClient.invokeAPI("GET", "/images/" + encode(imageUuid), null, null,
                    GetDtoAcropolisImageInfoDTO.class);
            alerter.l7info("nutanix.services.image.create.success", request.getImageName(), imageUuid);
            return CreateImageResponse.success()
                    .setImageUuid(imageUuid)
                    .setVmDiskId(image.getVmDiskId())
                    .setStorageContainerUuid(image.getStorageContainerUuid())
                    .setVmDiskSize(image.getVmDiskSize());
        } catch (NutanixDiscoveryServiceException e) {
            throw e;
        } catch (Throwable t) {
            throw new NutanixDiscoveryServiceException(t);
        }
    }

    private String waitForEntity(CreateDtoAcropolisReturnValueDTOTaskIdDTO created, CreateImageRequest request, ApiClient2 apiClient)
            throws Exception {
        // A missing or empty task uuid means the POST gave nothing to wait on, so creation fails
        // at once with the image name.
        if (created == null || created.getTaskUuid() == null || created.getTaskUuid().isEmpty()) {
            throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.image.create.fail", request.getImageName()));
        }
        GetDtoErgonTaskDTO task = NutanixUtils.waitForTask(created.getTaskUuid(), request.getProgressListener(), apiClient);
        // A succeeded task is still rejected unless its first entity carries an id, because that
        // id is the new image's uuid.
        if (task.getProgressStatus() != GetDtoErgonTaskDTO.ProgressStatusEnum.SUCCEEDED
                || task.getEntityList() == null || task.getEntityList().isEmpty()
                || task.getEntityList().get(0).getEntityId() == null) {
            throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.image.create.fail2", request.getImageName(),
                    NutanixUtils.getTaskFailReason(task)));
        }
        return task.getEntityList().get(0).getEntityId();
    }

    /**
     * Sends the file into the image through the cluster's image upload address; returns the task
     * that stores it.
     */
    private String upload(NutanixDiscoveryItem di, String imageUuid, String storageContainerUuid, File file) throws Exception {
        if (file == null) {
            throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.image.upload.no.file", imageUuid));
        }
        // This is a different API path from the client's own. Host and port come from the item,
        // and the port is converted with String.valueOf so MessageFormat does not add digit
        // grouping.
        String url = MessageFormat.format("https://{0}:{1}/api/nutanix/v0.8/images/{2}/upload", di.getHost(),
                String.valueOf(di.getPort()), encode(imageUuid));
        SSLContext sslContext = new SSLContextBuilder().loadTrustMaterial(null, (chain, authType) -> true).build();
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(CONNECT_TIMEOUT)
                .setConnectionRequestTimeout(CONNECT_TIMEOUT)
                .setSocketTimeout(UPLOAD_TIMEOUT)
                .build();
        // try-with-resources closes the response and then the client on every path, including the
        // throws below.
        try (CloseableHttpClient client = HttpClients.custom()
                .setSSLContext(sslContext)
                .setSSLHostnameVerifier(NoopHostnameVerifier.INSTANCE)
                .setDefaultRequestConfig(config)
                .build()) {
            HttpPut put = new HttpPut(url);
            String credentials = di.getUsername() + ":" + di.getPassword();
            put.setHeader(HttpHeaders.AUTHORIZATION, "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            put.setHeader(HttpHeaders.ACCEPT, "application/json");
            // This header tells the upload address which storage container receives the file. The
            // create spec carried no container for uploads.
            put.setHeader("X-Nutanix-Destination-Container", storageContainerUuid);
            put.setEntity(new FileEntity(file, ContentType.APPLICATION_OCTET_STREAM));
            try (CloseableHttpResponse response = client.execute(put)) {
                int status = response.getStatusLine().getStatusCode();
                // The body is read before the status check so a failure message can include what
                // the cluster answered.
                String answer = response.getEntity() == null ? null : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                if (status < 200 || status >= 300) {
                    throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.image.upload.fail", "HTTP " + status + " " + answer));
                }
                // Gson's default mapping matches field names exactly, so the answer must carry its
                // task under the key taskUuid. A body Gson reads as null is rejected below.
                TaskAnswer taskAnswer = new com.google.gson.Gson().fromJson(answer, TaskAnswer.class);
                if (taskAnswer == null || taskAnswer.taskUuid == null) {
                    throw new NutanixDiscoveryServiceException(Lang.get("nutanix.services.image.upload.fail", answer));
                }
                return taskAnswer.taskUuid;
            }
        }
    }

    /**
     * The checksum type Prism knows for a hex checksum of that length; null for none.
     */
    private static String checksumType(String checksum) {
        if (checksum == null) {
            return null;
        }
        // Only the length after trimming decides. Example: 32 characters maps to MD5, 40 to SHA1,
        // and anything else, including an empty string, to none.
        switch (checksum.trim().length()) {
            case 32:
                return "CHECKSUM_MD5";
            case 40:
                return "CHECKSUM_SHA1";
            default:
                return null;
        }
    }

    /**
     * Uuids are URL-encoded before they go into a path.
     */
    private static String encode(String value) throws Exception {
        return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
    }

    /**
     * The body of an image creation, written with snake_case names.
     */
    private static final class ImageCreateSpec {
        String name;
        String annotation;
        String imageType;
        ImageImportSpec imageImportSpec;
    }

    /**
     * Present only for URL imports. It names the container, the source URL and an optional
     * checksum with its type.
     */
    private static final class ImageImportSpec {
        String storageContainerUuid;
        String url;
        String checksumType;
        String checksum;
    }

    /**
     * The answer of the upload address, which names its task in camel case.
     */
    private static final class TaskAnswer {
        String taskUuid;
    }
}
