package net.nornevo.reader.model.animation;

import java.io.Serializable;
import java.util.List;

/**
 * One playable source of an animation child: where it plays (url), from which site, in which
 * edition and mime type. animation is the id of the owning animation (-1 when unknown).
 */
public class Content implements Serializable {

	private static final long serialVersionUID = 1L;

	private int id;
	private ContentSource source;
	private Mimetype mimetype;
	private List<Image> images;
	private String title;
	private Edition edition;
	private float length;
	private int sid;
	private String url;
	private String file;
	private boolean enabled;
	private boolean deleted;
	private String dt_created;
	private String dt_updated;
	private int animation = -1;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public ContentSource getSource() {
		return source;
	}

	public void setSource(ContentSource source) {
		this.source = source;
	}

	public Mimetype getMimetype() {
		return mimetype;
	}

	public List<Image> getImages() {
		return images;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Edition getEdition() {
		return edition;
	}

	public void setEdition(Edition edition) {
		this.edition = edition;
	}

	public float getLength() {
		return length;
	}

	public void setLength(float length) {
		this.length = length;
	}

	public int getSid() {
		return sid;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getFile() {
		return file;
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

	public void setIs_deleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * A content can be played when it is enabled and not deleted.
	 */
	public boolean isValid() {
		return enabled && !deleted;
	}

	public String getDt_created() {
		return dt_created;
	}

	public String getDt_updated() {
		return dt_updated;
	}

	public int getAnimation() {
		return animation;
	}

	public void setAnimation(int animation) {
		this.animation = animation;
	}
}
