/*
 * Extends Episode with paths, a cover, a display name and a timestamp for a local or uploaded
 * episode. Its sourceType field defaults to UPLOAD and is separate from the inherited
 * getSourceType method.
 */
package net.nornevo.reader.model;

/**
 * 本地漫画模型类
 */
public class LocalEpisode extends Episode {

    private static final long serialVersionUID = 7270855334117303372L;

    /**
     * 存储的文件路径名字
     */
    public String localPath2 = "";

    /**
     * 本地上传的压缩包文件路径名字
     */
    public String archivePath;

    /**
     * 当前部分的图片地址
     */
    public String coverPath = "";

    /**
     * 显示的名字
     */
    public String displayName;

    /**
     * 部分来源类型
     */
    public SourceType sourceType = SourceType.UPLOAD;

    /**
     * 时间戳
     */
    public String timestamp;

}
