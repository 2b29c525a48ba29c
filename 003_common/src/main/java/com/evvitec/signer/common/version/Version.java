/*
 * Exposes the product name, vendor and version numbers, read once into a single shared instance
 * from a version-info.properties resource. The resource name is relative, so it is looked up in
 * this class's package, and any failure while reading it leaves the remaining fields at their
 * unknown or zero defaults.
 */
package com.evvitec.signer.common.version;

import java.io.InputStream;
import java.util.Properties;

public class Version {

    private static final String VERSION_RESOURCE = "version-info.properties";
    public static final Version INSTANCE = new Version();
    private final String productName;
    private final String vendor;
    private final String version;
    private final int major;
    private final int minor;
    private final int fixpack;
    private final String tag;

    private Version() {
        String productName = "Unknown product";
        String version = "Unknown version";
        String vendor = "Unknown vendor";
        int major = 0;
        int minor = 0;
        int fixpack = 0;
        String tag = "";
        // If the resource is missing, the stream is null and load throws, which the catch absorbs.
        // A bad number stops parsing midway: an invalid minor, for example, keeps the name,
        // vendor, version and major already read but leaves minor, fixpack and tag at their
        // defaults.
        try (InputStream in = getClass().getResourceAsStream(VERSION_RESOURCE)) {
            Properties props = new Properties();
            props.load(in);
            productName = props.getProperty("product.title", "Unknown product");
            vendor = props.getProperty("product.vendor", "Unknown vendor");
            version = props.getProperty("product.version.full", "Unknown version");
            major = Integer.parseInt(props.getProperty("product.version.major", "0"));
            minor = Integer.parseInt(props.getProperty("product.version.minor", "0"));
            fixpack = Integer.parseInt(props.getProperty("product.version.fixpack", "0"));
            tag = props.getProperty("product.version.tag", "");
        } catch (Exception e) {
            // We couldn't load the version info - leave default values.
        }
        // Values go through locals because each final field must be assigned exactly once, whether
        // loading succeeded or not.
        this.productName = productName;
        this.vendor = vendor;
        this.version = version;
        this.major = major;
        this.minor = minor;
        this.fixpack = fixpack;
        this.tag = tag;
    }

    public String getProductName() {
        return productName;
    }

    public String getVendor() {
        return vendor;
    }

    /**
     * With fixpack 0 this builds major.minor, for example 2.1, ignoring the full version property,
     * and when nothing loaded it returns 0.0.
     */
    public String getFullVersion() {
        if (fixpack == 0) {
            return major + "." + minor;
        } else {
            return version;
        }
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getFixpack() {
        return fixpack;
    }

    public String getTag() {
        return tag;
    }

}
