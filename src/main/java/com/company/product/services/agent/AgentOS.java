/*
 * Parses an operating-system descriptor whose fields are separated by "::" (kernel, name, version,
 * architecture, pseudoname, release) into typed values and decides whether that system is
 * supported. The constructor fills the fields in that order and stops when the string runs out of
 * fields, so later fields keep their defaults of null or 0. Support is judged by NAME.isValidOs.
 * It requires a Linux kernel and then applies a per-distribution rule to the parsed major, minor,
 * architecture or pseudoname. Nothing changes an instance after construction.
 */
package com.company.product.services.agent;

import java.util.stream.Stream;

public class AgentOS {
    private static final String OS_NAME_UBUNTU = "ubuntu";
    private static final String OS_NAME_REDHAT = "redhat";
    private static final String OS_NAME_SUSE = "suse";
    private static final String OS_NAME_CENTOS = "centos";
    private static final String OS_NAME_DEBIAN = "debian";
    private static final String OS_NAME_ROCKY = "rocky";
    private static final String OS_NAME_ALMA = "almalinux";
    private static final String OS_NAME_CLOUD = "cloudlinux";
    private static final String OS_NAME_ORACLE = "Oracle Linux Server";
    private static final String OS_KERNEL_LINUX = "linux";

    /**
     * Always set by the constructor. It is LINUX only when the first field is exactly "linux",
     * matched case-sensitively.
     */
    private KERNEL kernel;
    /**
     * Null when the descriptor has fewer than two fields. Otherwise it holds a NAME constant, with
     * OTHER when no name matches.
     */
    private NAME name;
    /**
     * Both version parts stay 0 when the descriptor has fewer than three fields.
     */
    private int versionMajor;
    private int versionMinor;
    /**
     * Null when the descriptor has fewer than four fields, and rules that test architecture != X32
     * then pass.
     */
    private ARCH architecture;
    /**
     * The fifth and sixth fields are kept verbatim and are null when absent. Only SUSE reads the
     * pseudoname, and release appears only in toString.
     */
    private String pseudoname;
    private String release;

    public enum KERNEL {
        LINUX, OTHER;
    }

    public enum ARCH {
        NOT_DETECT,
        X32,
        X64
    }

    /**
     * Each distribution pairs the text matched against the name field with its own version rule.
     * Callers use isValidOs, which checks the kernel before running that rule.
     */
    public enum NAME {
        UBUNTU {
            @Override
            public String getOsName() {
                return OS_NAME_UBUNTU;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                int versionMajor = agentOS.getVersionMajor();
                return versionMajor >= 16 && versionMajor <= 24; // 16 - 24
            }
        },
        REDHAT {
            @Override
            public String getOsName() {
                return OS_NAME_REDHAT;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                int versionMajor = agentOS.getVersionMajor();
                int versionMinor = agentOS.getVersionMinor();
                return versionMajor == 7 || versionMajor == 8 || versionMajor == 9 || versionMajor == 10; // 7 - 10
            }
        },
        CENTOS {
            @Override
            public String getOsName() {
                return OS_NAME_CENTOS;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                int versionMajor = agentOS.getVersionMajor();
                int versionMinor = agentOS.getVersionMinor();
                ARCH architecture = agentOS.getArchitecture();
                // Unlike REDHAT, 32-bit systems fail here, while an undetected or missing
                // architecture still passes.
                return (versionMajor == 7 || versionMajor == 8 || versionMajor == 9 || versionMajor == 10) && architecture != ARCH.X32; // 7 - 10
            }
        },
        ORACLE {
            @Override
            public String getOsName() {
                return OS_NAME_ORACLE;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                int versionMajor = agentOS.getVersionMajor();
                int versionMinor = agentOS.getVersionMinor();
                return versionMajor == 7 || versionMajor == 8 || versionMajor == 9 || versionMajor == 10; // 7 - 10
            }
        },
        ROCKY {
            @Override
            public String getOsName() {
                return OS_NAME_ROCKY;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                int versionMajor = agentOS.getVersionMajor();
                agentOS.getVersionMinor();
                return versionMajor == 7 || versionMajor == 8 || versionMajor == 9 || versionMajor == 10; // 7 - 10
            }
        },
        ALMA {
            @Override
            public String getOsName() {
                return OS_NAME_ALMA;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                int versionMajor = agentOS.getVersionMajor();
                agentOS.getVersionMinor();
                return versionMajor == 8 || versionMajor == 9 || versionMajor == 10; // 8 - 10
            }
        },
        CLOUD {
            @Override
            public String getOsName() {
                return OS_NAME_CLOUD;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                int versionMajor = agentOS.getVersionMajor();
                int versionMinor = agentOS.getVersionMinor();
                return versionMajor == 8 || versionMajor == 9 || versionMajor == 10;
            }
        },
        SUSE {
            @Override
            public String getOsName() {
                return OS_NAME_SUSE;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                int versionMajor = agentOS.getVersionMajor();
                String pseudoName = agentOS.getPseudoname();
                // The service pack is found by substring in the pseudoname. Major 12 needs SP3 to
                // SP5, major 15 needs SP1 to SP6, and any other major fails. A descriptor with
                // fewer than five fields has no pseudoname and fails.
                return pseudoName != null && ((versionMajor == 12 && (pseudoName.contains("sp3") || pseudoName.contains("sp4") || pseudoName.contains("sp5"))) ||
                        (versionMajor == 15 && (pseudoName.contains("sp1") || pseudoName.contains("sp2") || pseudoName.contains("sp3") || pseudoName.contains("sp4") || pseudoName.contains("sp5") || pseudoName.contains("sp6"))));
            }
        },
        DEBIAN {
            @Override
            public String getOsName() {
                return OS_NAME_DEBIAN;
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                int versionMajor = agentOS.getVersionMajor();
                int versionMinor = agentOS.getVersionMinor();
                ARCH architecture = agentOS.getArchitecture();
                // Major 13 accepts any minor but rejects 32-bit systems. For example, 12.11 fails
                // while 13.5 on x86_64 passes.
                return (versionMajor == 10 && versionMinor >= 0 && versionMinor <= 13) || //10.0 - 10.13
                        (versionMajor == 11 && versionMinor >= 0 && versionMinor <= 7) || // 11.0 - 11.7
                        (versionMajor == 12 && versionMinor >= 0 && versionMinor <= 10) || //12.0 - 12.10
                        (versionMajor == 13 && architecture != ARCH.X32);
            }
        },
        OTHER {
            @Override
            public String getOsName() {
                return "";
            }

            @Override
            protected boolean isValidOsVersion(AgentOS agentOS) {
                // The fallback for unmatched names never passes, whatever the version is.
                return false;
            }
        };

        public abstract String getOsName();

        protected abstract boolean isValidOsVersion(AgentOS agentOS);

        /**
         * && short-circuits, so a non-Linux kernel is rejected before the version rule reads any
         * field.
         */
        public boolean isValidOs(AgentOS agentOS) {
            return isValidOsKernel(agentOS) && isValidOsVersion(agentOS);
        }

        private boolean isValidOsKernel(AgentOS agentOS) {
            return agentOS.getKernel() == KERNEL.LINUX;
        }
    }

    /**
     * Splits the descriptor on "::" and parses the fields by position, with n handing each parser
     * the next field. A NumberFormatException from parseVersion propagates out of the constructor.
     * Example: "linux::ubuntu::22.04::x86_64::jammy" gives LINUX, UBUNTU, 22, 4, X64, pseudoname
     * "jammy" and a null release.
     */
    public AgentOS(String value) {
        String[] osInfo = value.split("::");
        int n = 0;
        // String.split drops trailing empty fields, so "linux::ubuntu::" yields two fields and
        // leaves the version at 0.
        if (osInfo.length > 0) {
            parseKernel(osInfo[n++]);
        } else {
            this.kernel = KERNEL.OTHER;
        }
        if (osInfo.length > 1) {
            parseName(osInfo[n++]);
        }
        if (osInfo.length > 2) {
            parseVersion(osInfo[n++]);
        }
        if (osInfo.length > 3) {
            parseArchitecture(osInfo[n++]);
        }
        if (osInfo.length > 4) {
            this.pseudoname = osInfo[n++];
        }
        if (osInfo.length > 5) {
            this.release = osInfo[n];
        }
    }

    public KERNEL getKernel() {
        return kernel;
    }

    public NAME getName() {
        return name;
    }

    public int getVersionMajor() {
        return versionMajor;
    }

    public int getVersionMinor() {
        return versionMinor;
    }

    public ARCH getArchitecture() {
        return architecture;
    }

    public String getPseudoname() {
        return pseudoname;
    }

    private void parseKernel(String value) {
        if (OS_KERNEL_LINUX.equals(value)) {
            this.kernel = KERNEL.LINUX;
        } else {
            this.kernel = KERNEL.OTHER;
        }
    }

    private void parseName(String value) {
        // Compares case-insensitively against each constant's getOsName in declaration order.
        // "Oracle Linux Server" and "ORACLE LINUX SERVER" both give ORACLE, and an unknown name
        // gives OTHER rather than null.
        this.name = Stream.of(NAME.values())
                .filter(n -> n.getOsName().equalsIgnoreCase(value))
                .findFirst()
                .orElse(NAME.OTHER);
    }

    private void parseVersion(String value) {
        // Only the first two dot-separated parts are read, so "15.6.1" gives major 15 and minor 6.
        // A value with no dot sets the minor to 0.
        if (value.contains(".")) {
            // The dot is escaped because split takes a regular expression.
            String[] version = value.split("\\.");
            this.versionMajor = Integer.parseInt(version[0]);
            this.versionMinor = Integer.parseInt(version[1]);
        } else {
            this.versionMajor = Integer.parseInt(value);
            this.versionMinor = 0;
        }
    }

    private void parseArchitecture(String value) {
        // Matching is exact and case-sensitive, so any other value, such as "aarch64", becomes
        // NOT_DETECT.
        switch (value) {
            case "x86_64":
                this.architecture = ARCH.X64;
                break;
            case "i386":
            case "i686":
                this.architecture = ARCH.X32;
                break;
            default:
                this.architecture = ARCH.NOT_DETECT;
        }
    }

    @Override
    public String toString() {
        // Minors 1 to 9 get a leading zero, so 22.4 prints as 22.04, while 0 prints as 0 and 10
        // prints as 10.
        return "AgentOS{" +
                kernel +
                ' ' +
                name +
                ' ' +
                versionMajor +
                '.' +
                ((versionMinor > 0) && (versionMinor < 10) ? ("0" + versionMinor) : versionMinor) +
                ' ' +
                architecture +
                " '" + pseudoname + '\'' +
                ' ' +
                release +
                '}';
    }
}
