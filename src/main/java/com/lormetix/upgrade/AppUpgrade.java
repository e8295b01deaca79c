/*
 * Upgrade descriptor handed to UpgradeManagerMapping, which runs sqls, fetches files and, for
 * course upgrades, reads the mode from extra; a course upgrade writes under UpgradeProcessor's
 * course root rather than rootPath.
 */
package com.lormetix.upgrade;

import java.util.List;

/**
 * One upgrade: its SQL and files. typeCode "course" is a course upgrade, any other a common one.
 */
public class AppUpgrade {
    /**
     * Identifies the upgrade in its notices and, with typeCode, in the version file, where a
     * recorded id makes a later execute skip it.
     */
    private Integer id;

    private String typeCode;

    /**
     * 文件写入的根目录
     */
    private String rootPath;

    /**
     * 为true时，files中第一个文件是压缩包
     */
    private Boolean zip;

    /**
     * Each file is downloaded from its filePath; when zip is true the archive is unpacked under
     * the root and not kept there.
     */
    private List<AppUpgradeFile> files;

    private String sqls;

    /**
     * JSON, e.g. {"mode":"insert"}
     */
    private String extra;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getRootPath() {
        return rootPath;
    }

    public void setRootPath(String rootPath) {
        this.rootPath = rootPath;
    }

    public Boolean getZip() {
        return zip;
    }

    public void setZip(Boolean zip) {
        this.zip = zip;
    }

    public List<AppUpgradeFile> getFiles() {
        return files;
    }

    public void setFiles(List<AppUpgradeFile> files) {
        this.files = files;
    }

    public String getSqls() {
        return sqls;
    }

    public void setSqls(String sqls) {
        this.sqls = sqls;
    }

    public String getExtra() {
        return extra;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }
}
