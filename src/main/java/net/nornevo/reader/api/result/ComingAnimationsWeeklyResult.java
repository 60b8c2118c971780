package net.nornevo.reader.api.result;

import java.io.Serializable;

/**
 * An entry of one day of the week schedule.
 */
public class ComingAnimationsWeeklyResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private AnimationWeeklyResult animation;

	public AnimationWeeklyResult getAnimation() {
		return animation;
	}
}
