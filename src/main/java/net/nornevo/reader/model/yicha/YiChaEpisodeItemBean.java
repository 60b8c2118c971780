/*
 * Holder for one chapter entry, filled field by field by YiChaEpisodeParser.
 */
package net.nornevo.reader.model.yicha;

public class YiChaEpisodeItemBean {
    public String sourceKey;
    public String chapterCode;
    public String pageNo;
    public String chapterName;
}
