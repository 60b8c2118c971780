/*
 * Carries one animation record in two shapes: typed private fields with getters and setters, and
 * public String fields that hold the same lists as stored text. The list accessors use plural
 * names (getTitles for titleList, getStaff for staffList) that match the public String fields.
 * Nothing here converts one shape into the other or keeps them in step. Lists stay null until they
 * are set, and the getters hand back the stored list itself, so changing that list changes this
 * object.
 */
package net.nornevo.reader.model.animation;

import java.io.Serializable;
import java.util.List;

/**
 * An animation as the animation api sends it (Jackson binds the snake_case names). The public
 * String fields hold the list-like values as the local animation table stores them (JSON or
 * "|"-joined text), for rows read back from the database.
 */
public class Animation implements Serializable {

	/**
	 * Java serialization checks this value when a stored instance is read back, and a different
	 * value makes the read fail.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The id is a String here, while Child and Content hold int ids.
	 */
	private String id;
	private String title;
	private String subtitle;
	private String type;
	private String rate;
	private String description;
	private int length;
	private int sid;
	private int sets;
	private int parent;
	private int favorites;
	private int commends;
	private int views;
	/**
	 * Dates are kept as the strings received, and nothing here parses them.
	 */
	private String date_published;
	private String date_updated;
	private String date_next;
	private String dt_created;
	private String dt_updated;
	/**
	 * This flag is set through setIs_enabled and read through isEnabled, so the setter and the
	 * getter have different names.
	 */
	private boolean enabled;
	private boolean deleted;
	private List<String> titleList;
	private List<String> categoryList;
	private List<String> subjectList;
	private List<Staff> staffList;
	private List<String> characterList;
	private List<String> agentList;
	/**
	 * Keyword.getKeywordNames turns this list into plain names, skipping null entries.
	 */
	private List<Keyword> keywordList;
	private List<String> areaList;
	/**
	 * Image's natural order puts the widest first, so Collections.sort on this list leaves the
	 * widest image at index 0.
	 */
	private List<Image> imageList;
	private List<String> languageList;
	private List<String> tagList;
	private List<Rank> rankList;
	private List<Source> sourceList;
	/**
	 * Each child is held by its own id and sid.
	 */
	private List<Child> childList;

	public String agents;
	public String areas;
	public String categories;
	public String characters;
	public String children;
	public String images;
	public String keywords;
	public String languages;
	public String ranks;
	public String sources;
	public String staff;
	public String subjects;
	public String tags;
	public String titles;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getRate() {
		return rate;
	}

	public void setRate(String rate) {
		this.rate = rate;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getSid() {
		return sid;
	}

	public void setSid(int sid) {
		this.sid = sid;
	}

	public int getSets() {
		return sets;
	}

	public void setSets(int sets) {
		this.sets = sets;
	}

	public int getParent() {
		return parent;
	}

	public void setParent(int parent) {
		this.parent = parent;
	}

	public int getFavorites() {
		return favorites;
	}

	public void setFavorites(int favorites) {
		this.favorites = favorites;
	}

	public int getCommends() {
		return commends;
	}

	public void setCommends(int commends) {
		this.commends = commends;
	}

	public int getViews() {
		return views;
	}

	public void setViews(int views) {
		this.views = views;
	}

	public String getDate_published() {
		return date_published;
	}

	public void setDate_published(String date_published) {
		this.date_published = date_published;
	}

	public String getDate_updated() {
		return date_updated;
	}

	public void setDate_updated(String date_updated) {
		this.date_updated = date_updated;
	}

	public String getDate_next() {
		return date_next;
	}

	public void setDate_next(String date_next) {
		this.date_next = date_next;
	}

	public String getDt_created() {
		return dt_created;
	}

	public void setDt_created(String dt_created) {
		this.dt_created = dt_created;
	}

	public String getDt_updated() {
		return dt_updated;
	}

	public void setDt_updated(String dt_updated) {
		this.dt_updated = dt_updated;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setIs_enabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isDeleted() {
		return deleted;
	}

	/**
	 * FavoriteAnimation and HistoryAnimation add setIs_deleted(int) for their own record flag. A
	 * boolean argument sets this flag, and an int sets theirs.
	 */
	public void setIs_deleted(boolean deleted) {
		this.deleted = deleted;
	}

	public List<String> getTitles() {
		return titleList;
	}

	/**
	 * Stores the given list without copying it, so later edits by the caller show through
	 * getTitles; the other list setters work the same way.
	 */
	public void setTitles(List<String> titles) {
		this.titleList = titles;
	}

	public List<String> getCategories() {
		return categoryList;
	}

	public void setCategories(List<String> categories) {
		this.categoryList = categories;
	}

	public List<String> getSubjects() {
		return subjectList;
	}

	public void setSubjects(List<String> subjects) {
		this.subjectList = subjects;
	}

	public List<Staff> getStaff() {
		return staffList;
	}

	public void setStaff(List<Staff> staff) {
		this.staffList = staff;
	}

	public List<String> getCharacters() {
		return characterList;
	}

	public void setCharacters(List<String> characters) {
		this.characterList = characters;
	}

	public List<String> getAgents() {
		return agentList;
	}

	public void setAgents(List<String> agents) {
		this.agentList = agents;
	}

	public List<Keyword> getKeywords() {
		return keywordList;
	}

	public void setKeywords(List<Keyword> keywords) {
		this.keywordList = keywords;
	}

	public List<String> getAreas() {
		return areaList;
	}

	public void setAreas(List<String> areas) {
		this.areaList = areas;
	}

	public List<Image> getImages() {
		return imageList;
	}

	public void setImages(List<Image> images) {
		this.imageList = images;
	}

	public List<String> getLanguages() {
		return languageList;
	}

	public void setLanguages(List<String> languages) {
		this.languageList = languages;
	}

	public List<String> getTags() {
		return tagList;
	}

	public void setTags(List<String> tags) {
		this.tagList = tags;
	}

	public List<Rank> getRanks() {
		return rankList;
	}

	public void setRanks(List<Rank> ranks) {
		this.rankList = ranks;
	}

	public List<Source> getSources() {
		return sourceList;
	}

	public void setSources(List<Source> sources) {
		this.sourceList = sources;
	}

	public List<Child> getChildren() {
		return childList;
	}

	public void setChildren(List<Child> children) {
		this.childList = children;
	}
}
