/*
 * Serializable pairing of a CommendAnimation with its BannerImage plus a returned flag; the
 * accessors carry an "m" prefix, so bean-style tools see properties named mCommendAnimation and
 * mBannerImage.
 */
package net.nornevo.reader.model.banner;

import java.io.Serializable;

import net.nornevo.reader.api.result.object.CommendAnimation;

public class CommendAnimationBanner implements Serializable {
	private static final long serialVersionUID = -343529342019219940L;
	/**
	 * Serializing this object also serializes both referenced objects, so each must be
	 * serializable at run time.
	 */
	private CommendAnimation commendAnimation;
	private BannerImage bannerImage;
	private boolean returned;
	public CommendAnimation getmCommendAnimation() {
		return commendAnimation;
	}
	public void setmCommendAnimation(CommendAnimation mCommendAnimation) {
		this.commendAnimation = mCommendAnimation;
	}
	public BannerImage getmBannerImage() {
		return bannerImage;
	}
	public void setmBannerImage(BannerImage mBannerImage) {
		this.bannerImage = mBannerImage;
	}
	public boolean isReturned() {
		return returned;
	}
	public void setReturned(boolean returned) {
		this.returned = returned;
	}
	@Override
	public String toString() {
		return "CommendAnimationBanner [mCommendAnimation=" + commendAnimation
				+ ", mBannerImage=" + bannerImage + ", returned=" + returned + "]";
	}
	
}
