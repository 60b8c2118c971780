/*
 * A plain value holder for one archive's sizes, compression ratio, encryption flag and method
 * name, which toString prints as one comma-separated line.
 */
package com.seldarex.arcfilemanager.entity;

/**
 * Details of a whole archive, reported by the native side through P7Zip.arcInfoCallback.
 */
public class ArchiveDetails {
    public long uncompressedSize;
    public long compressedSize;
    /**
     * This is a whole percent, and toString appends the % sign after it.
     */
    public int compressionRatio;
    public int encrypted;
    public String method;

    public ArchiveDetails(long uncompressedSize, long compressedSize, int compressionRatio,
                          int encrypted, String method) {
        this.uncompressedSize = uncompressedSize;
        this.compressedSize = compressedSize;
        this.compressionRatio = compressionRatio;
        this.encrypted = encrypted;
        this.method = method;
    }

    @Override
    public String toString() {
        // For example, method LZMA, sizes 1000 and 400, ratio 40 and encrypted 0 print as LZMA,
        // 1000, 400, 40%, 0.
        return method + ", " + uncompressedSize + ", " + compressedSize + ", " + compressionRatio + "%, " + encrypted;
    }
}
