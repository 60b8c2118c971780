package net.nornevo.reader.model.yicha;

import java.util.ArrayList;

/**
 * A comic's episode list as the third-party site sends it: the comic's details, its chapters and
 * its extra chapters (fchapters).
 */
public class YiChaEpisodeBean {
    public String cartoonId;
    public String cartoonName;
    public String cartoonAuthor;
    public String cartoonCate;
    public String cartoonArea;
    public String cartoonState;
    public String cartoonPopular;
    public String cartoonUpdateTime;
    public String cartoonCoverImg;
    public String cartoonNowChapNum;
    public String cartoonNowFchapNum;
    public String newestChapName;
    public String cartoonStar;
    public String cartoonDesc;
    public int hascr;
    public String cartoonLocal;
    public String updateTime;
    public String clientLocal;
    public String clientVer;
    public String key;
    public ArrayList<YiChaEpisodeItemBean> chapters;
    public ArrayList<YiChaEpisodeItemBean> fchapters;
}
