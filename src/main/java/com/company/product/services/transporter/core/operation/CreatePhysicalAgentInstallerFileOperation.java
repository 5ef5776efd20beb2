/*
 * Builds the installable transporter package for a physical host. For Windows, `run` fetches the
 * 7z transporter archive and its dependency files from package storage and unpacks both into a
 * fresh temp folder. It then writes install and uninstall batch and PowerShell scripts, a registry
 * file and an icon, and repacks everything into one 7z archive. Both PowerShell scripts share one
 * header, built once by filling the header template from the package options. For Linux, `run`
 * returns the stored installer file unchanged. Every failure leaves `run` wrapped in
 * TransporterServiceException.
 */
package com.company.product.services.transporter.core.operation;

import com.company.product.constants.CommonConstants;
import com.company.product.services.core.exceptions.FeatureNotSupportedException;
import com.company.product.services.deploy.core.model.Dependency;
import com.company.product.services.deploy.core.model.WindowsTransporterPackageOptions;
import com.company.product.services.i18n.LangRemoteDeploy;
import com.company.product.services.settings.core.SettingsService;
import com.company.product.services.transporter.core.exception.TransporterServiceException;
import com.company.product.services.transporter.storage.PackageStorageConstants;
import com.company.product.services.transporter.storage.PackageStorageService;
import com.company.product.services.transporter.storage.call.GetPackageRequest;
import com.company.product.services.transporter.storage.call.GetPackageResponse;
import com.company.product.services.util.storage.core.StorageFolderService;
import com.company.product.services.util.version.VersionService;
import com.company.product.services.util.version.model.ProductVersion;
import com.company.product.utils.FileUtils;
import com.company.product.utils.StreamUtils;
import com.company.product.utils.sevenZip.SevenZipUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class CreatePhysicalAgentInstallerFileOperation {

  @Autowired
  private StorageFolderService storageFolderService;
  @Autowired
  private PackageStorageService packageStorageService;
  @Autowired
  @Qualifier("SettingsService")
  private SettingsService settingsService;

  /**
   * Classpath prefix shared by every template and icon resource name below.
   */
  private static final String RESOURCE_BASE_FOLDER = "scripting/transporter/";

  private static final String INSTALL_BAT = "install.bat";
  private static final String INSTALL_SCRIPT = "install.ps1";
  private static final String REGISTRY_FILE = "install.reg";
  private static final String UNINSTALL_BAT = "uninstall.bat";
  private static final String UNINSTALL_SCRIPT = "uninstall.ps1";
  private static final String ICON_FILE = "icon.ico";
  private static final String TRANSPORTER_SERVICE = "bhsvc";
  private static final String TRANSPORTER_SERVICE_BINARY = "bhsvc.exe";
  private static final String TAR_GZIP_SUFFIX = ".7z";
  /**
   * Each resource constant is its file name prefixed with RESOURCE_BASE_FOLDER, so "install.bat"
   * resolves to "scripting/transporter/install.bat".
   */
  private static final String INSTALL_BAT_RESOURCE = "{}install.bat".replace("{}", RESOURCE_BASE_FOLDER);
  private static final String INSTALL_SCRIPT_RESOURCE = "{}install.ps1".replace("{}", RESOURCE_BASE_FOLDER);
  private static final String INSTALL_REGISTRY_RESOURCE = "{}install.reg".replace("{}", RESOURCE_BASE_FOLDER);
  private static final String UNINSTALL_BAT_RESOURCE = "{}uninstall.bat".replace("{}", RESOURCE_BASE_FOLDER);
  private static final String UNINSTALL_SCRIPT_RESOURCE = "{}uninstall.ps1".replace("{}", RESOURCE_BASE_FOLDER);
  private static final String SCRIPT_HEADER = "{}header.ps1".replace("{}", RESOURCE_BASE_FOLDER);
  private static final String ICON_FILE_RESOURCE = "{}icon.ico".replace("{}", RESOURCE_BASE_FOLDER);
  private static final int CODE_SPACE = 32;
  private static final int CODE_DELETE = 127;
  private static final String DEFAULT_SUCCESS_CODE = "0";

  /**
   * Base name of the archive that run produces; TAR_GZIP_SUFFIX is appended to it.
   */
  private static final String PHYSICAL_INSTALLATION_FILE = "transporter-physical-windows-package";

  /**
   * Returns a 7z archive built in a new temp subfolder when createWindowsInstaller is true,
   * otherwise the Linux installer straight from package storage. Neither branch deletes anything,
   * so the returned file and its folder are left for the caller.
   */
  public File run(boolean createWindowsInstaller) throws TransporterServiceException {
    try {
      if (createWindowsInstaller) {
        File tempFolder = storageFolderService.getFolder("temp");
        // A random UUID subfolder keeps concurrent runs from writing into the same working
        // directory.
        String tmpPath = UUID.randomUUID().toString();
        Files.createDirectories(Paths.get(tempFolder.getPath() + "/" + tmpPath));
        File tmpFolder = new File(tempFolder.getPath() + "/" + tmpPath);


        GetPackageRequest packageRequest = new GetPackageRequest();
        ProductVersion productVersion = VersionService.getProductVersion();
        packageRequest.setPackageOs(PackageStorageConstants.PACKAGE_OS.PHYSICAL_WINDOWS)
            .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
            .setPackageForm(PackageStorageConstants.PACKAGE_FORM.ARCHIVE_7Z)
            .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
            .setDownload(false);
        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);
        // The storage response's dependencies are rebuilt as deploy-model Dependency objects
        // carrying file, success codes and optional flag. The same list feeds the file copy below
        // and the header's success codes and optional flag.
        List<Dependency> dependencies = packageResponse.getDependencies().stream()
            .map(it -> new Dependency(it.getFile(), it.getSuccessOn(), it.isOptional())).collect(Collectors.toList());

        // Read from settings, defaulting to false; the value reaches the scripts only as the last
        // header argument.
        boolean skipVcRedist = this.settingsService.getBooleanValue("system.transporter.agent.injection.skip.vc.redist", false);
        WindowsTransporterPackageOptions options = new WindowsTransporterPackageOptions();
        options.setPackageFile(packageResponse.getPackageFile())
            .setDependencies(dependencies)
            .setPort(CommonConstants.DEFAULT_TRANSPORTER_PORT)
            .setProductName(productVersion.getProductName())
            .setCompanyFull(productVersion.getCompanyFull());

        options.setDataPortRangeStart(CommonConstants.DEFAULT_TRANSPORTER_RANGE_START)
            .setDataPortRangeEnd(CommonConstants.DEFAULT_TRANSPORTER_RANGE_END)
            .setCompany(productVersion.getCompany())
            .setWebsiteUrl(productVersion.getWebsiteUrl())
            .setSupportEmail(productVersion.getSupportEmail())
            .setProductUuid(productVersion.getProductUuid())
            .setProductInstallTypeUuid("2C90508235F2BB710135F2BCA6EA0001")
            .setVersion(productVersion.getVersion())
            .setSkipVcRedist(skipVcRedist);

        // The header is built with update set to false, and the same text is prepended to both the
        // install and the uninstall script.
        String scriptHeader = this.createScriptHeader(options, false);

        // The package archive's contents become the top level of tmpFolder; the generated scripts,
        // registry file and icon are later written beside them.
        SevenZipUtils.extract(options.getPackageFile(), tmpFolder, null);

        // Dependency files are copied flat into tmpFolder under their own file names, next to the
        // extracted package contents.
        for (Dependency dependency : dependencies) {
          FileUtils.copyFileWithNioAndOldIo(dependency.getFile(), new File(tmpFolder.getPath() + "/" + dependency.getFile().getName()));
        }

        this.createInstallationScript(scriptHeader, tmpFolder.getPath(), options);
        this.createUninstallationScript(scriptHeader, tmpFolder.getPath(), options);
        this.createIconFile(tmpFolder.getPath());

        // listFiles() is evaluated before compress runs, so the new archive is not among its own
        // inputs; it holds every top-level entry of tmpFolder, subfolders included.
        SevenZipUtils.compress(tmpFolder.getPath() +"/" + PHYSICAL_INSTALLATION_FILE + TAR_GZIP_SUFFIX, tmpFolder.listFiles());

        return new File(tmpFolder.getPath() +"/" + PHYSICAL_INSTALLATION_FILE + TAR_GZIP_SUFFIX);

      } else {


        // The Linux branch needs no temp folder or scripts; it asks storage for the x86_64
        // installer form and returns its file.
        GetPackageRequest packageRequest = new GetPackageRequest();
        packageRequest.setPackageOs(PackageStorageConstants.PACKAGE_OS.PHYSICAL_LINUX)
            .setPackageType(PackageStorageConstants.PACKAGE_TYPE.TRANSPORTER)
            .setPackageForm(PackageStorageConstants.PACKAGE_FORM.INSTALLER)
            .setPackageArchitecture(PackageStorageConstants.PACKAGE_ARCHITECTURE.x86_64)
            .setDownload(false);
        GetPackageResponse packageResponse = packageStorageService.getPackage(packageRequest);


        return packageResponse.getPackageFile();
      }
    } catch (Throwable t) {
      throw new TransporterServiceException(t);
    }
  }

  /**
   * Fills the shared PowerShell header template by position. The 23 arguments map to {0} through
   * {22} in the order listed, so inserting or reordering one shifts every later placeholder. As
   * with any MessageFormat pattern, literal quotes and braces in the template must be escaped.
   */
  private String createScriptHeader(WindowsTransporterPackageOptions packageOptions, boolean update) throws Exception {
    String headerTemplate = StreamUtils.readResourceAsString(SCRIPT_HEADER);
    String productName = packageOptions.getProductName();
    String productUuid = packageOptions.getProductUuid();
    String support = packageOptions.getSupportEmail();
    String website = packageOptions.getWebsiteUrl();
    String version = packageOptions.getVersion();
    String company = packageOptions.getCompanyFull();
    String installLocation = MessageFormat.format("C:\\Program Files\\{0}", productName);
    String transporterInstallLocation = installLocation + "\\" + "transporter";
    String port = Integer.toString(packageOptions.getPort());
    // The ########## number pattern stops locale grouping; with example port 9000 and range
    // 10000-10100 the result is "9000","10000-10100" rather than "9,000","10,000-10,100".
    String firewallPortRange = MessageFormat.format(
        "\"{0,number,##########}\",\"{1,number,##########}-{2,number,##########}\"", packageOptions.getPort(),
        packageOptions.getDataPortRangeStart(), packageOptions.getDataPortRangeEnd()
    );
    String serviceDescription = LangRemoteDeploy.get("service.package.windows.transporter.service.description", new Object[]{productName});
    String transporterServiceDisplayName = MessageFormat.format("{0} Transporter", productName);
    String dependencySuccessCodes = this.collectDependencySuccessCodes(packageOptions);
    boolean optionalDependency = this.isOptionalDependency(packageOptions);
    return MessageFormat.format(headerTemplate, productName, productUuid, support, website, version, company, installLocation, transporterInstallLocation, REGISTRY_FILE, UNINSTALL_SCRIPT, toJavaPrefsName(productUuid), toJavaPrefsName("InstallerHive"), port, firewallPortRange, TRANSPORTER_SERVICE, transporterServiceDisplayName, TRANSPORTER_SERVICE_BINARY, serviceDescription, ICON_FILE, String.valueOf(update), String.valueOf(optionalDependency), dependencySuccessCodes, String.valueOf(packageOptions.isSkipVcRedist()));
  }

  /**
   * Writes three files into path: install.bat, filled with the transporter folder; install.ps1,
   * which is the shared header followed by the install script; and install.reg. getBytes() uses
   * the platform default charset for all three.
   */
  private void createInstallationScript(String scriptHeader, String path, WindowsTransporterPackageOptions packageOptions) throws Exception {
    File batFile = new File(path + "/" + INSTALL_BAT);
    File powershellFile = new File(path + "/" + INSTALL_SCRIPT);
    File registryFile = new File(path + "/" + REGISTRY_FILE);

    try (OutputStream batOutputStream = Files.newOutputStream(batFile.toPath())) {
      String installBatTemplate = StreamUtils.readResourceAsString(INSTALL_BAT_RESOURCE);
      String installBat = MessageFormat.format(installBatTemplate, getTransporterFolder(packageOptions.getProductName()));
      batOutputStream.write(installBat.getBytes());
      batOutputStream.flush();
    }

    try (OutputStream powershellOutputStream = Files.newOutputStream(powershellFile.toPath())) {
      String installScript = StreamUtils.readResourceAsString(INSTALL_SCRIPT_RESOURCE);
      powershellOutputStream.write(scriptHeader.getBytes());
      powershellOutputStream.write(installScript.getBytes());
      powershellOutputStream.flush();
    }

    String productName = packageOptions.getProductName();
    String productUuid = packageOptions.getProductUuid();
    String productVersion = packageOptions.getVersion();
    String registryFileTemplate = StreamUtils.readResourceAsString(INSTALL_REGISTRY_RESOURCE);
    // The registry root joins the two encoded names with a backslash, giving /Installer/Hive\
    // followed by the encoded UUID.
    String regFileRoot = toJavaPrefsName("InstallerHive") + "\\" + toJavaPrefsName(productUuid);
    String installLocation = MessageFormat.format("C:\\Program Files\\{0}", productName);
    // Five positional arguments for the registry template: root, install type UUID, install
    // location, product name and version, each encoded by toJavaPrefsName.
    String registryFileContent = MessageFormat.format(registryFileTemplate, regFileRoot, toJavaPrefsName(packageOptions.getProductInstallTypeUuid()), toJavaPrefsName(installLocation), toJavaPrefsName(productName), toJavaPrefsName(productVersion));
    try (OutputStream outputStream = Files.newOutputStream(registryFile.toPath())) {
      outputStream.write(registryFileContent.getBytes());
      outputStream.flush();
    }

  }

  private static String toJavaPrefsName(String javaName) {
    StringBuilder windowsName = new StringBuilder();

    for(int i = 0; i < javaName.length(); ++i) {
      char ch = javaName.charAt(i);
      if (ch >= ' ' && ch <= 0x7f) {
        if (ch == '\\') {
          windowsName.append("//");
        } else if (ch == '/') {
          windowsName.append('\\');
        } else if (ch >= 'A' && ch <= 'Z') {
          windowsName.append('/').append(ch);
        } else {
          windowsName.append(ch);
        }
      } else {
        throw new FeatureNotSupportedException("unable to convert to Windows name");
      }
    }

    return windowsName.toString();
  }

  /**
   * Writes uninstall.bat and uninstall.ps1 the same way the install files are written, with the
   * same header in front of the PowerShell body; no registry file is produced here.
   */
  private void createUninstallationScript(String scriptHeader, String path, WindowsTransporterPackageOptions packageOptions) throws Exception {
    File batFile = new File(path + "/" + UNINSTALL_BAT);
    File powershellFile = new File(path + "/" + UNINSTALL_SCRIPT);

    try (OutputStream batOutputStream = Files.newOutputStream(batFile.toPath())) {
      String uninstallBatTemplate = StreamUtils.readResourceAsString(UNINSTALL_BAT_RESOURCE);
      String uninstallBat = MessageFormat.format(uninstallBatTemplate, getTransporterFolder(packageOptions.getProductName()));

      batOutputStream.write(uninstallBat.getBytes());
      batOutputStream.flush();
    }

    try (OutputStream powershellOutputStream = Files.newOutputStream(powershellFile.toPath())) {
      String uninstallScript = StreamUtils.readResourceAsString(UNINSTALL_SCRIPT_RESOURCE);
      powershellOutputStream.write(scriptHeader.getBytes());
      powershellOutputStream.write(uninstallScript.getBytes());
      powershellOutputStream.flush();
    }
  }

  /**
   * Copies the icon resource byte for byte into path as icon.ico; the header refers to it by that
   * name at position 18.
   */
  private void createIconFile(String path) throws Exception {
    File iconFile = new File(path + "/" + ICON_FILE);

    try (OutputStream iconFileOutputStream = Files.newOutputStream(iconFile.toPath())) {
      InputStream iconFileInputStream = StreamUtils.getResourceAsStream(ICON_FILE_RESOURCE);
      StreamUtils.copyStream(iconFileInputStream, iconFileOutputStream);
      iconFileOutputStream.flush();
    }
  }

  private static String getTransporterFolder(String productName) {
    String targetFolder = MessageFormat.format("C:\\Program Files\\{0}", productName);
    return targetFolder + "\\" + "transporter";
  }

  /**
   * Only the first dependency's success codes are used, each quoted and joined with ", ". For
   * example, [0, 3010] gives "0", "3010". With no dependencies the result is the bare string 0.
   */
  private String collectDependencySuccessCodes(WindowsTransporterPackageOptions packageOptions) {
    String successCodes = "0";
    List<Dependency> dependencies = packageOptions.getDependencies();
    if (dependencies != null && !dependencies.isEmpty()) {
      int[] successCodeArray = dependencies.get(0).getSuccessOn();
      successCodes = Arrays.stream(successCodeArray).mapToObj((s) -> "\"" + s + "\"").collect(Collectors.joining(", "));
    }

    return successCodes;
  }

  /**
   * Returns true when every dependency is optional, and also when the list is empty. It returns
   * false as soon as one required dependency is found.
   */
  private boolean isOptionalDependency(WindowsTransporterPackageOptions packageOptions) {
    boolean optionalDependency = true;

    List<Dependency> dependencies = packageOptions.getDependencies();
    for (Dependency dependency : dependencies) {
      if (!dependency.isOptional()) {
        optionalDependency = false;
        break;
      }
    }

    return optionalDependency;
  }
}
