/*
 * Extends Animation with what a watch-history entry needs. It records which child and content were
 * played, their edition and source as plain strings, and the same sync fields and timestamp
 * ordering as a favorite. getDateTime parses the timestamp on each call, and compareTo sorts the
 * most recent entries ahead of older and undated ones.
 */
package net.nornevo.reader.model.animation;

import android.text.TextUtils;

import net.nornevo.reader.model.Comparable.TimeStampComp;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * An animation the user has watched: the child (episode) and content last played, with the record's sync fields.
 */
public class HistoryAnimation extends Animation implements TimeStampComp {

	private static final long serialVersionUID = 1L;

	/**
	 * childrenId is an int like Child's id, while contentId is a String even though Content's id
	 * is an int.
	 */
	private int childrenId;
	private String contentId;
	/**
	 * Edition and source are kept as Strings, where Content holds Edition and ContentSource
	 * objects.
	 */
	private String edition;
	private String source_name;
	private String source_url;
	private String timestamp;
	private String client_dt_created;
	private String client_dt_updated;
	private String people_id;
	private String server_id;
	private int is_deleted;
	private int is_dirty;

	public int getChildrenId() {
		return childrenId;
	}

	public void setChildrenId(int childrenId) {
		this.childrenId = childrenId;
	}

	public String getContentId() {
		return contentId;
	}

	public void setContentId(String contentId) {
		this.contentId = contentId;
	}

	/**
	 * Takes a String, unlike Content.setEdition, which takes an Edition.
	 */
	public void setEdition(String edition) {
		this.edition = edition;
	}

	public void setSource_name(String source_name) {
		this.source_name = source_name;
	}

	public void setSource_url(String source_url) {
		this.source_url = source_url;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getClient_dt_created() {
		return client_dt_created;
	}

	public void setClient_dt_created(String client_dt_created) {
		this.client_dt_created = client_dt_created;
	}

	public String getClient_dt_updated() {
		return client_dt_updated;
	}

	public void setClient_dt_updated(String client_dt_updated) {
		this.client_dt_updated = client_dt_updated;
	}

	public String getPeople_id() {
		return people_id;
	}

	public void setPeople_id(String people_id) {
		this.people_id = people_id;
	}

	public String getServer_id() {
		return server_id;
	}

	public void setServer_id(String server_id) {
		this.server_id = server_id;
	}

	/**
	 * The deleted flag of this record (1 deleted, 0 not), apart from the animation's own flag.
	 */
	public int getIs_deleted() {
		return is_deleted;
	}

	/**
	 * Overloads Animation's setIs_deleted(boolean): passing an int sets this record's flag, and
	 * passing a boolean sets the animation's flag.
	 */
	public void setIs_deleted(int is_deleted) {
		this.is_deleted = is_deleted;
	}

	public int getIs_dirty() {
		return is_dirty;
	}

	public void setIs_dirty(int is_dirty) {
		this.is_dirty = is_dirty;
	}

	/**
	 * The timestamp ("yyyy-MM-dd HH:mm:ss"), or null when it is empty or unparseable.
	 */
	@Override
	public DateTime getDateTime() {
		DateTime time = null;
		if (!TextUtils.isEmpty(timestamp)) {
			try {
				// A parse failure is caught and printed, and the method then returns null instead
				// of throwing.
				time = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").parseDateTime(timestamp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return time;
	}

	/**
	 * Newest first; records without a time go last.
	 */
	@Override
	public int compareTo(TimeStampComp another) {
		// A null argument keeps the starting -1, which places this entry before it.
		int result = -1;
		if (another != null) {
			DateTime dt1 = getDateTime();
			DateTime dt2 = another.getDateTime();
			if (dt1 == null) {
				// Two undated entries give 0, so a stable sort such as Collections.sort keeps
				// their existing order.
				result = dt2 == null ? 0 : 1;
			} else if (dt2 == null) {
				result = -1;
			} else if (dt1.isEqual(dt2)) {
				result = 0;
			} else if (dt1.isAfter(dt2)) {
				// A later time returns -1: an entry at 21:00 sorts before one at 20:30 on the same
				// day.
				result = -1;
			} else {
				result = 1;
			}
		}
		return result;
	}
}
